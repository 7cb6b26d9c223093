/*
 * Menu screen that sends each of three rows to its own activity and closes on the back button.
 * init wires the views after setContentView. onClick matches the clicked view against the stored
 * fields by identity and starts the chosen Intent from one place.
 */
package com.alvinia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;

public class SmartCallActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton ibTitleLeft;
	private TextView tvTitle;

	private RelativeLayout relativeFamilyNumber;
	private RelativeLayout relativeHelpInform;
	private RelativeLayout relativeHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_call);
		init();
	}

	@Override
	public void onClick(View v) {
		// This stays null for the back button, so only the three row branches start an activity.
		Intent mIntent = null;
		if (v == ibTitleLeft) {
			finish();
		} else if (v == relativeFamilyNumber) {
			mIntent = new Intent(this, FamilyNumberActivity.class);
		} else if (v == relativeHelpInform) {
			mIntent = new Intent(this, HelpNoticeListActivity.class);
		} else if (v == relativeHistory) {
			mIntent = new Intent(this, HelpHistoryActivity.class);
		}

		if (mIntent != null) {
			this.startActivity(mIntent);
		}
	}

	/**
	 * Must run after setContentView, because findViewById searches the layout that call inflated.
	 */
	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.text_smart_call));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);

		relativeFamilyNumber = (RelativeLayout) findViewById(R.id.relative_family_number);
		relativeHelpInform = (RelativeLayout) findViewById(R.id.relative_help_inform);
		relativeHistory = (RelativeLayout) findViewById(R.id.relative_history);

		ibTitleLeft.setOnClickListener(this);
		relativeFamilyNumber.setOnClickListener(this);
		relativeHelpInform.setOnClickListener(this);
		relativeHistory.setOnClickListener(this);
	}
}
