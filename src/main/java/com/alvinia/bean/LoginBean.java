/*
 * Login and register reply: the user's API key and nickname.
 */
package com.alvinia.bean;

/**
 * 登录/注册返回
 */
public class LoginBean extends ResponeBase {

	public LoginData data;

	public static class LoginData {
		public String api_key;
		public String nickname;
	}
}
