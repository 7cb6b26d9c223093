/*
 * Runs the registration form: phone, verification code, password and an agreement checkbox.
 * Requesting a code disables that button, starts a 60-second countdown that timeRunnable drives
 * through mHandler, and calls RegistApi.getVcode. The confirm button has isCheck() check the code,
 * the password and the agreement before it calls RegistApi.regist. mHandler toasts the server
 * message and closes the screen when status is 1. onDestroy removes any pending countdown tick.
 */
package com.alvinia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.api.RegistApi;
import com.alvinia.bean.LoginBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.StringUtil;
import com.alvinia.util.ToastUtils;

/**
 * @note 注册Activity
 * 
 */
public class RegistActivity extends Activity implements View.OnClickListener{
	
	//标题
    private ImageButton ibTitleLeft;
    /**
     * The title bar's right button, shown here as the confirm button.
     */
    private Button btnTitleRight;
    private TextView tvTitle;
    
    //获取验证码
    private TextView btnGetAuthCode;
    //用户协议勾选框
    private ImageView ivCheckBox;
    //是否阅读了用户协议
    private TextView tvHasRead;
    //手机号
    private EditText edRegistPhone;
    //验证码
    private EditText edRegistAuthCode;
    //密码
    private EditText edRegistPassword;
    
    //循环等待时间
    private int waitTime = 60;
    //循环等待时间是否到了0
    private boolean isTimeOut = false;
    //是否阅读了用户协议
    private boolean isCheck = false;
    
    /**
     * Set to the activity itself and passed to the APIs, toasts and the handler's callers.
     */
    private Context mContext;

    private String token = "";
    //手机号
    private String mobile = "";
    //输入的验证码
    private String inputAuthCode = "";
    //密码
    private String password = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_regist);
		mContext = this;
		init();
	}

	@Override
	protected void onDestroy() {
		// The countdown ends with the screen.
		mHandler.removeCallbacks(timeRunnable);
		super.onDestroy();
	}
	
	/**
	 * 功能：初始化控件
	 */
	private void init(){
        ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
        btnTitleRight = (Button) findViewById(R.id.btn_title_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("注 册");
        ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
        btnTitleRight.setText("确  定");
        btnTitleRight.setVisibility(View.VISIBLE);
        
        tvHasRead = (TextView) findViewById(R.id.tv_has_read);
        btnGetAuthCode = (TextView) findViewById(R.id.btn_get_auth_code);
        ivCheckBox = (ImageView) findViewById(R.id.iv_check_box);
        edRegistPhone = (EditText) findViewById(R.id.ed_regist_phone);
        edRegistAuthCode = (EditText) findViewById(R.id.ed_regist_auth_code);
        edRegistPassword = (EditText) findViewById(R.id.ed_regist_password);
        // Combines the has-read text with the agreement name, which is shown in a coloured font
        // between quotation marks, rendered through Html.fromHtml.
        tvHasRead.setText(Html.fromHtml(getResources().getString(R.string.has_read) + ("“<font color=#48ccdc>" + getResources().getString(R.string.user_agreement) + "</font>”")));
        
        ibTitleLeft.setOnClickListener(this);
        ivCheckBox.setOnClickListener(this);
        btnGetAuthCode.setOnClickListener(this);
        btnTitleRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == ibTitleLeft){
			finish();
		}else if(v == ivCheckBox){
			// Toggles isCheck and swaps the checkbox image so the two stay in step; isCheck()
			// reads the flag.
			if(isCheck){
				isCheck = false;
				ivCheckBox.setBackgroundResource(R.drawable.check_box_normal);
			}else{
				isCheck = true;
				ivCheckBox.setBackgroundResource(R.drawable.check_box_check);
			}
		}else if(v == btnGetAuthCode){
			//获取验证码
			mobile = edRegistPhone.getText().toString();
			// If StringUtil.isNullString rejects the phone text, only a toast appears: no
			// countdown starts and no request is sent.
			if(StringUtil.isNullString(mobile)){
				ToastUtils.showToastMessage(mContext, "请输入手机号", 0);
			}else{
				//开始60秒倒计时，倒计时结束前不能再次获取
				btnGetAuthCode.setEnabled(false);
				isTimeOut = false;
				// The counter is reset, so a new request restarts the countdown from 60.
				waitTime = 60;
				if(waitTime > 0){
					// The first tick runs one second later; every tick lowers waitTime by one.
					mHandler.postDelayed(timeRunnable, 1000);
				}
				
				// The code request is sent at the same moment the countdown starts.
				RegistApi.getVcode(mContext, mHandler, mobile);
			}
		}else if(v == btnTitleRight){
			
			//手机号
			mobile = edRegistPhone.getText().toString();
			//校验输入后注册
			isCheck();
		}
	}

	/**
	 * Checks in a fixed order: code, then password, then agreement. The first one that fails shows
	 * its toast and stops; the phone itself is not checked again.
	 */
	private void isCheck() {
		inputAuthCode = edRegistAuthCode.getText().toString();
		if(StringUtil.isNullString(inputAuthCode)){
			ToastUtils.showToastMessage(mContext, "请输入验证码", 0);
		}else{
			password = edRegistPassword.getText().toString();
			if(StringUtil.isNullString(password)){
				ToastUtils.showToastMessage(mContext, "密码不能为空", 0);
			}else{
				if(!isCheck){
					ToastUtils.showToastMessage(mContext, "您还没有阅读接受“用户协议”", 0);
				}else{
					// The phone was read in onClick just before this; the result comes back to
					// mHandler.
					RegistApi.regist(mContext, mHandler, mobile, password, inputAuthCode);
				}
			}
		}
	}
	
	/**
	 * 获取验证码倒计时
	 */
	Runnable timeRunnable = new Runnable(){
		// Traced from a click: waitTime is 60, and the first run makes it 59, shows "(59)" and
		// reposts. The label counts down to (1), and the run that reaches 0 re-enables the button,
		// so the wait lasts about 60 seconds.
		public void run() {
			waitTime -- ;
			if(waitTime > 0){
				btnGetAuthCode.setEnabled(false);
				mHandler.postDelayed(timeRunnable, 1000);
				btnGetAuthCode.setText("获取验证码" + "(" + waitTime + ")");
				btnGetAuthCode.setBackgroundColor(getResources().getColor(R.color.color_gray_font));
			}else{
				isTimeOut = true;
				// Clears any tick still queued, so the countdown stops here.
				mHandler.removeCallbacks(timeRunnable);
				btnGetAuthCode.setEnabled(true);
				btnGetAuthCode.setText("获取验证码");
				btnGetAuthCode.setBackgroundColor(getResources().getColor(R.color.file_management_bule_text));
			}
		}
	};
	
	/**
	 * Acts only on MSG_REGIST_SUCCESS; replies with other codes, such as one from the code
	 * request, are ignored.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case Constants.MSG_REGIST_SUCCESS:
				LoginBean loginBean = (LoginBean)msg.obj;
				if(loginBean != null && loginBean.message != null){
					ToastUtils.showToastMessage(mContext, loginBean.message, 0);
				}
				// Only status 1 closes the screen; any other status keeps the form so the user can
				// try again.
				if(loginBean != null && loginBean.status == 1){
					finish();
				}
				break;
			}
		}
		
	};

}
