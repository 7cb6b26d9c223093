/*
 * Hosts the video browsing screen. onCreate inflates a layout whose title back icon finishes the
 * activity, adds a FragmentList2 as the first fragment, and then reads the server address and
 * password from ConfigManager. Fragments can get the credentials through the getters and move
 * forward with pushFragment. When the activity is destroyed, it logs out of the server through the
 * application's shared SDK object.
 */
package com.alvinia.video;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinia.MyApplication;
import com.alvinia.R;
import com.alvinia.setting.c_window;

public class RealPlayVideo extends FragmentActivity {

	private final static String TAG = "RealPlayVideo";

	VMSNetSDKUnitTest unitTestObj;
	private String mServAddr;
	private String mPassword;
	private String mUserName;
	private TextView titleName;
	private ImageView titleImg;
	private ImageButton tilteImgBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		// Sets mUserName before initLoginData logs it and before any fragment reads it through
		// getUserName.
		initData();
		setContentView(R.layout.layout_video);
		initView();

		FragmentList2 firstFragment = new FragmentList2(0);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, firstFragment).commit();

		// commit only schedules the transaction, so these fields are filled before the fragment is
		// attached.
		initLoginData();
	}



	void initView() {
		titleName = (TextView) findViewById(R.id.tv_title);
		titleImg = (ImageView) findViewById(R.id.iv_title_red_icon);
		tilteImgBtn = (ImageButton) findViewById(R.id.ib_title_left);

		titleName.setText(getResources().getString(R.string.video_title_name));
		titleImg.setVisibility(View.VISIBLE);
		titleImg.setImageResource(R.drawable.btn_title_back);
		// The left image button is hidden, and the back action is given to titleImg just below.
		tilteImgBtn.setVisibility(View.GONE);

		titleImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		mUserName = "demo_user";

	}

	private void initLoginData() {
		mServAddr = ConfigManager.getInstance(this).mConfigItem.video_addr;
		mPassword = ConfigManager.getInstance(this).mConfigItem.video_pwd;
		Log.e("", "doInBackground-----mUserName = " + mUserName);
	}

    public String getServAddr() {
        return mServAddr;
    }
    

    public String getPassWord() {
        return mPassword;
    }

    public String getUserName() {
        return mUserName;
    }
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The transaction goes on the back stack, so Back brings back the previous fragment instead of
	 * finishing the activity.
	 */
	public void pushFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause 0---------------------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy 0---------------------");
		// Uses the mServAddr read in initLoginData to log out of the same server.
		MyApplication.getInstance().unitTest.loginOut(mServAddr);
	}

	/**
	 * Runs the SDK checks one after another on a new thread, starting with the server version, the
	 * line test and the login and ending with the real-play URL, which keeps the network calls off
	 * the UI thread.
	 */
	private void test() {
		unitTestObj = new VMSNetSDKUnitTest();

		new Thread(new Runnable() {

			@Override
			public void run() {

				unitTestObj.getServerVersion(mServAddr);
				unitTestObj.getLineTest(mServAddr, mUserName, mPassword);
				unitTestObj.loginTest(mServAddr, mUserName, mPassword);
				unitTestObj.getControlUnitListTest(mServAddr, mUserName,
						mPassword);

				unitTestObj.getRegionListTest(mServAddr, mUserName, mPassword);

				unitTestObj.getCameraListTest(mServAddr, mUserName, mPassword);
				unitTestObj.getRealPlayURLTest(mServAddr, mUserName, mPassword);
			}
		}).start();
	}

}
