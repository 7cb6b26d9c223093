/*
 * Shows live video for one camera. onCreate reads the camera's identifiers from the launching
 * Intent and the server address from the config. Each onResume then runs GetControlUnitList2,
 * which fetches the device info and a real-play URL on a worker thread and switches the screen to
 * its loading state. Player events reach onMessageCallback, are wrapped into Messages by
 * sendMessage, and are dispatched by the Handler, which toggles the progress bar and the empty
 * text. mStartThread and mStopThread are shared by startVideo and stopVideo, each of whose threads
 * joins the other before going on.
 */
package com.alvinia.video;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.vmsnetsdk.DeviceInfo;
import com.alvinia.MyApplication;
import com.alvinia.R;
import com.alvinia.setting.c_window;

public class LiveActivity extends Activity implements View.OnClickListener,
MediaPlayerMessageCallback, SurfaceHolder.Callback {

	private static final String LOG_TAG = "LiveActivity";
	private static final int NUM = 4;

	private SurfaceView mVideoSurface;
	private LinearLayout mVideoActionLayout;

	/**
	 * Copied from the launching Intent in onCreate; a missing string extra leaves the field null,
	 * and a missing camara_type gives 0.
	 */
	private String mCaremaDeviceId;
	private String mCaremaId;
	private int mCaremaType;
	private String mServAddr;
	/**
	 * Filled on the AsyncTask's worker thread from mServAddr and the camera fields.
	 */
	private String mUrl;
	private DeviceInfo mDeviceInfo;
	/**
	 * Shared by startVideo and stopVideo so that each new thread can join the one started by the
	 * other method.
	 */
	private Thread mStartThread;
	private Thread mStopThread;
	/**
	 * Set by initOther in onCreate; sendMessage also creates one if it is still null.
	 */
	private Handler mHandler = null;
	/**
	 * Mirrors the visibility last given to the action bar by setVideoActionVisibility, and is
	 * false until the first tap on the surface.
	 */
	private boolean mIsShow = false;

	private ProgressBar mProgressBar;
	private TextView mEmptyText;

	private Live mLivePlayer;

	// for message handler
	protected static final int START_THREAD_FAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		c_window.activity_titile_remove_no_fullscreen(this);

		setContentView(R.layout.real_play_activity);
		Intent in = getIntent();
		mCaremaDeviceId = in.getStringExtra("camara_device_id");
		mCaremaId = in.getStringExtra("camara_id");
		mCaremaType = in.getIntExtra("camara_type", 0);
		// init must run here, before onResume starts the background task, because the task reads
		// mServAddr. initOther creates the Handler on the UI thread, so handleMessage can safely
		// touch views.
		init();
		findViews();
		initOther();
	}

	private void init() {
		// mServAddr is passed to both SDK calls in the background task.
		mServAddr = ConfigManager.getInstance(this).mConfigItem.video_addr;
	}

	private void findViews() {
		mVideoSurface = (SurfaceView) findViewById(R.id.video_surface_1);
		mVideoSurface.setOnClickListener(this);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		mEmptyText = (TextView)findViewById(R.id.empty_view);
		mVideoSurface.getHolder().addCallback(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mVideoActionLayout = (LinearLayout) findViewById(R.id.video_action_bar);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // An AsyncTask instance can run only once, so a new one is built on every resume, and each
        // return to the activity fetches again.
        new GetControlUnitList2().execute();
	}

	private void initOther() {
		mHandler = createMessageHandler();
	}

	/**
	 * Flips the bar on each call: the first tap shows it, the second hides it, the third shows it
	 * again.
	 */
	private void setVideoActionVisibility() {

		if (!mIsShow) {
			mVideoActionLayout.setVisibility(View.VISIBLE); 
			mIsShow = true;
		} else {
			mVideoActionLayout.setVisibility(View.GONE);
			mIsShow = false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.video_surface_1:
			setVideoActionVisibility();
			break;
		default:
			break;
		}
	}

	/**
	 * The progress bar stays visible until the Handler gets a display-success, stop-success or
	 * thread-failure message.
	 */
	private void onPlayBtn(int channel) {
		mProgressBar.setVisibility(View.VISIBLE);
		mEmptyText.setVisibility(View.GONE);
	}

	/**
	 * The thread blocks until the latest stop thread has ended; if it is interrupted while
	 * waiting, it posts START_THREAD_FAIL for the channel, which takes the UI out of the loading
	 * state.
	 */
	private void startVideo(final int channel) {
		mStartThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (mStopThread != null) {
						mStopThread.join();
					}
				} catch (InterruptedException e1) {
					sendMessage(START_THREAD_FAIL, channel, 0);
					e1.printStackTrace();
				}
			}
		}, "StartThread" + channel);
		mStartThread.start();
	}

	/**
	 * The thread waits for mStartThread to end and reports START_THREAD_FAIL for the channel if it
	 * is interrupted.
	 */
	private void stopVideo(final int channel) {
		mStopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mStopThread != null) {
						mStartThread.join();
					}
				} catch (InterruptedException e1) {
					sendMessage(START_THREAD_FAIL, channel, 0);
					e1.printStackTrace();
				}

			}
		}, "StopThread" + channel);
		mStopThread.start();
	}


	@Override
	public void onMessageCallback(int message, int useId, int useData) {
		// Forwarding through sendMessage moves handling from the player's calling thread to the
		// Handler's thread.
		sendMessage(message, useId, useData);
	}

	private void sendMessage(int msg, int arg1, int arg2) {
		if (mHandler == null) {
			mHandler = createMessageHandler();
		}
		// Message.obtain takes a Message from the shared pool instead of allocating a new one.
		Message smsg = Message.obtain();
		smsg.what = msg;
		smsg.arg1 = arg1;
		smsg.arg2 = arg2;
		mHandler.sendMessage(smsg);
	}

	/**
	 * Maps each player code and START_THREAD_FAIL to view updates and passes arg1 on as the
	 * channel; unknown codes fall to default and are ignored.
	 */
	private Handler createMessageHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MediaPlayer.PLAY_RTSP_SUCCESS:
					handleRtspSuccess(msg.arg1);
					break;
				case MediaPlayer.START_OPEN_FAILED:
					handleDisplayFail(msg.arg1);
					break;
				case MediaPlayer.PLAY_DISPLAY_SUCCESS:
					handleDisPlaySuccess(msg.arg1);
					break;
				case MediaPlayer.STOP_SUCCESS:
					handleStopSuccess(msg.arg1);
					break;
				case START_THREAD_FAIL:
					handleStartThreadFail(msg.arg1);
					break;
				default:
					break;
				}
			}

			private void handleRtspSuccess(int arg1) {
			}

			private void handleStartThreadFail(int channel) {
				mProgressBar.setVisibility(View.GONE);
				mEmptyText.setVisibility(View.VISIBLE);

			}

			// Shows the empty text but leaves the progress bar as it is, and stops the stop thread
			// if one was started.
			private void handleDisplayFail(int channel) {
				mEmptyText.setVisibility(View.VISIBLE);
				if (mStopThread != null) {
					mStopThread.stop();
				}

			}

			private void handleStopSuccess(int channel) {
				mProgressBar.setVisibility(View.GONE);
				mEmptyText
						.setVisibility(View.GONE);

			}

			private void handleDisPlaySuccess(int channel) {
				mProgressBar.setVisibility(View.GONE);
				mEmptyText
						.setVisibility(View.GONE);
				
			}
		};
	}


	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	
	/**
	 * Loads the device info and the real-play URL in the background,
	 * then shows the loading state.
	 */
	private class GetControlUnitList2 extends AsyncTask<Void, Void, Void> {


	    /**
	     * Both SDK calls block, so they run here off the UI thread, using the fields that onCreate
	     * set before onResume started the task.
	     */
	    @Override
	    protected Void doInBackground(Void... params) {
	        mDeviceInfo = MyApplication.getInstance().unitTest.getDeviceInfo(
	        		mServAddr, mCaremaDeviceId);
			mUrl = MyApplication.getInstance().unitTest
					.getRealPlayURL(mServAddr, mCaremaDeviceId, mCaremaId, mCaremaType);
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
			onPlayBtn(0);
		}
	}

	@Override
	protected void onPause() {		
		super.onPause();
		Log.e(LOG_TAG, "onPause -------------------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(LOG_TAG, "onDestroy -------------------");
	}
}
