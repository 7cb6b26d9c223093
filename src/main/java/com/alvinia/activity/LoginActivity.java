/*
 * Runs the login screen. The login button shows a loading dialog and passes the typed name and
 * password, with mHandler, to LoginApi.login. The reply comes back as a Message to mHandler, which
 * closes the dialog and either shows a failure toast or hands the LoginBean to showLogin.
 * showLogin stores the api key, the login flag and the nickname in the "api_key" preferences, then
 * opens HomePageActivity. The forget-password and register links open their screens through
 * c_window.show_activity.
 */
package com.alvinia.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.api.LoginApi;
import com.alvinia.bean.LoginBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

/**
 * @note 登陆Activity
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener{
	
	//忘记密码
	private TextView tvForgetPassword;
	
	//注册
	private TextView tvRegist;
	
	//登录
	private Button btnLogin;
	
	//登录名称
	private EditText edLoginName;
	
	//登录密码
	private EditText edLoginPassword;
	
	/**
	 * Set to the activity itself in onCreate and passed to the API, the dialog, the preferences
	 * and the toasts.
	 */
	private Context mContext;
	
	/**
	 * The loading dialog currently shown, or null after closeDialog has dismissed it.
	 */
	private LoadingDialog ld;
	
	/**
	 * Preferences store named "api_key", created in onCreate; showLogin writes the login result
	 * into it.
	 */
	PreferensesUtil pfu = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so it acts on the window before the layout is inflated.
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_login);
		mContext = this;
		pfu = new PreferensesUtil(mContext, "api_key");
		// Must follow setContentView, because init looks up views from the activity_login layout.
		init();
	}
	
	/**
	 * 功能：初始化控件
	 */
	private void init(){
		tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
		tvRegist = (TextView) findViewById(R.id.tv_regist);
		btnLogin = (Button) findViewById(R.id.btn_login);
		edLoginName = (EditText) findViewById(R.id.ed_login_name);
		edLoginPassword = (EditText) findViewById(R.id.ed_login_password);
		
		btnLogin.setOnClickListener(this);
		tvForgetPassword.setOnClickListener(this);
		tvRegist.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = null;
		// Views are matched by identity against the fields that init filled.
		if(v == btnLogin){
			startDialog();
			// The input is not checked here; empty text is passed on as-is, and the outcome
			// arrives later through mHandler.
			LoginApi.login(mContext, mHandler, edLoginName.getText().toString(), edLoginPassword.getText().toString());
		}else if(v == tvForgetPassword){
			mIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
		}else if(v == tvRegist){
			mIntent = new Intent(LoginActivity.this, RegistActivity.class);
		}
		if(mIntent != null){
			// Passes false here, where showLogin passes true on its way to the home screen.
			c_window.show_activity(this,false, mIntent,
					R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	
    /**
     * Builds a new LoadingDialog showing the loading string and keeps it in ld, so closeDialog can
     * dismiss it.
     */
    private void startDialog(){
        if(ld!=null)
            ld = null;
        if(ld == null){
            ld = new LoadingDialog(mContext); 
			ld.setDialogTextResource(R.string.loading);
			ld.show();	
        }
    }
    
    private void closeDialog(){
    	if(ld!=null){
			ld.dismiss(); 
			ld = null;
		}
    }
	
	/**
	 * Built with no arguments, so it runs on the thread that creates the activity. Only MSG_ERROR
	 * and MSG_LOGIN_SUCCESS are acted on; any other what value is ignored.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case Constants.MSG_ERROR:
				closeDialog();
				ToastUtils.showToastMessage(mContext, "登录失败", 0);
				break;
			case Constants.MSG_LOGIN_SUCCESS:
	    		closeDialog();
				// msg.obj is cast without a check; a null bean goes on to showLogin, which ignores
				// it.
				LoginBean loginBean = (LoginBean)msg.obj;
				showLogin(loginBean);
				break;
			}
		}
		
	};
	
	/**
	 * The server message is toasted whatever the status is; only status 1 stores data and moves
	 * on.
	 */
	private void showLogin(LoginBean loginBean){
		if(loginBean != null){
			if(loginBean.message != null){
				ToastUtils.showToastMessage(mContext, loginBean.message, 0);
			}
			if(loginBean.status == 1){
				// If data or api_key is missing, HomePageActivity still opens, but nothing is
				// stored.
				if(loginBean.data != null && loginBean.data.api_key != null){
					ContentValues contentValues = new ContentValues();
					contentValues.put("user_key", loginBean.data.api_key);
					contentValues.put("is_login", true);
					pfu.write(contentValues);
					
					// The nickname goes to the same "api_key" store through a second
					// PreferensesUtil instance.
					new PreferensesUtil(mContext, "api_key").saveString("nickname",loginBean.data.nickname);
				}
				Intent mIntent = new Intent(LoginActivity.this, HomePageActivity.class);
				c_window.show_activity(this,true, mIntent,
						R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}
	}
	
}
