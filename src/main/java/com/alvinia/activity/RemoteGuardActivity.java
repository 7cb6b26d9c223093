/*
 * A menu screen with a back button and three rows. Each row opens its own screen with a plain
 * startActivity: health information, warning settings or health promotion. init binds the views
 * and registers the activity as the click listener for all four.
 */
package com.alvinia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;

/**
 * @note 远程监护界面
 * 
 */
public class RemoteGuardActivity extends BaseActivity implements View.OnClickListener{
	
	//标题
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	
	//健康信息
	private RelativeLayout relativeHealthInformation;
	//报警设置
	private RelativeLayout relativeWarningSet;
	
	//健康宣传
	private RelativeLayout relativeHealthPromotion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_guard);
		init();
	}

	@Override
	public void onClick(View v) {
		// Stays null for the back button, which finishes the screen instead of opening another.
		Intent mIntent = null;
		if(v == ibTitleLeft){
			finish();
		}else if(v == relativeHealthInformation){
			mIntent = new Intent(RemoteGuardActivity.this, HealthInformationActivity.class);
		}else if(v == relativeWarningSet){
			mIntent = new Intent(RemoteGuardActivity.this, WarningSetActivity.class);
		}else if(v == relativeHealthPromotion){
			mIntent = new Intent(RemoteGuardActivity.this, HealthPromotionActivity.class);
		}
		
		// Only a row click sets an intent; no transition animation is applied.
		if(mIntent != null){
			startActivity(mIntent);
		}
	}

	/**
	 * 功能：初始化控件
	 */
	private void init(){
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// The title text comes from a string resource.
		tvTitle.setText(getResources().getString(R.string.text_remote_guard));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		relativeHealthInformation = (RelativeLayout) findViewById(R.id.relative_health_information);
		relativeWarningSet = (RelativeLayout) findViewById(R.id.relative_warning_set);
		relativeHealthPromotion = (RelativeLayout) findViewById(R.id.relative_health_promotion);
		
		ibTitleLeft.setOnClickListener(this);
		relativeHealthInformation.setOnClickListener(this);
		relativeWarningSet.setOnClickListener(this);
		relativeHealthPromotion.setOnClickListener(this);
		
	}
	
}
