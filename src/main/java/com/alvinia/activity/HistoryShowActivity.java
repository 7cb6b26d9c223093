/*
 * Replays a device's recorded track for a date range on an AMap map. onCreate reads the beginDate
 * and endDate extras, and init asks UserLocationApi for the track, with the reply going to
 * mHandler. The reply fills latlngList, and setUpMap then draws the route with start and end
 * markers. Replay runs as a loop: the replay button posts runnable on timer, and runnable sends
 * what 1 to mHandler. Each such message moves a car marker one point, advances processbar and
 * reposts runnable, until progress reaches the point count.
 */
package com.alvinia.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.alvinia.R;
import com.alvinia.api.UserLocationApi;
import com.alvinia.bean.HistoryLocationBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.StringUtil;
import com.alvinia.util.TimeUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;

public class HistoryShowActivity extends FragmentActivity implements View.OnClickListener{
	
	Context context;
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private LoadingDialog ld;
	private AMap aMap;
	private Marker marker = null;
	private SeekBar processbar;
	public Handler timer = new Handler();
	private Button replayButton;
	public Runnable runnable = null;
	private ArrayList<LatLng> latlngList = new ArrayList<LatLng>(); //轨迹点列表，存储接收到的路线点坐标
	private String beginDate;
	private String endDate;
    
    /**
     * Handles both the tracking reply and the replay ticks (what 1) on the thread that created the
     * activity, so all map and seek bar changes happen there.
     */
    private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.URL_GET_USER_TRACKING_SUCCESS:
				//关闭进度窗
				closeDialog();
				HistoryLocationBean responeBase_location = (HistoryLocationBean)msg.obj;
				// The server's message shows either way; no points leave latlngList empty, so
				// setUpMap is never called and the replay button does nothing.
				if (responeBase_location!=null) {
					
					if (responeBase_location.message != null) {
						ToastUtils.showToastMessage(context, responeBase_location.message, 0);
					}
					
					if (responeBase_location.status == 1&&responeBase_location.data!=null&&responeBase_location.data.size()>=1) {
						for(int i = 0;i<responeBase_location.data.size();i++){
							// Points keep the server's order, which sets both the polyline's
							// drawing order and the replay order; a lat or lng that is not numeric
							// makes Double.valueOf throw.
							latlngList.add(new LatLng(Double.valueOf(responeBase_location.data.get(i).lat), Double.valueOf(responeBase_location.data.get(i).lng)));
						}
						setUpMap();
					}
				}
				break;
			
			// One replay tick, where progress doubles as the index of the next point: with 3
			// points max is 3, ticks at progress 0, 1 and 2 show points 0, 1 and 2, and the tick
			// at 3 ends the loop.
			case 1:
				int curpro = processbar.getProgress();  
                if(curpro != processbar.getMax()){  
                    LatLng replayGeoPoint = latlngList.get(curpro);  
                    // Only one car marker exists at a time; the previous one is removed before the
                    // next is added.
                    if(marker != null)  
                        marker.destroy();
        			MarkerOptions markerOptions = new MarkerOptions();
            
        			//每走一个点重绘一次轨迹
        			processbar.setProgress(curpro+1);
                    
        			markerOptions.position(replayGeoPoint).title("轨迹")
        			.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.car))).anchor(0.5f, 0.5f); 
        			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(curpro), 18));  
        			marker = aMap.addMarker( markerOptions );  
        			// Schedules the next tick; the loop continues until progress equals max or
        			// onClick removes the runnable.
        			timer.postDelayed(runnable, 500);  
        		}  
                else  
                {	
                    // Resets the label so that the next click passes the trimmed "回放" check in
                    // onClick and starts again.
                    Button btn = (Button)findViewById(R.id.btn_replay);  
                    btn.setText(" 回放 ");                	
                }
				break;
			default:
				break;
			}
		}
    };
	
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_history_show);
		context = this;
		beginDate = getIntent().getStringExtra("beginDate");
		endDate = getIntent().getStringExtra("endDate");
		// When StringUtil.isNullString reports beginDate, it falls back to today's date in
		// yyyy-MM-dd; a missing endDate becomes an empty string before both go to the request.
		if (StringUtil.isNullString(beginDate)) {
			beginDate = TimeUtil.getDateFromDate("yyyy-MM-dd", new Date());
		}
		if (StringUtil.isNullString(endDate)) {
			endDate = "";
		}
		
		init();
	}
	
	private void init(){
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);	
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.text_location));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		
		// The dialog opens before the request, and the tracking case in mHandler closes it.
		startDialog();
		
		replayButton = (Button) findViewById(R.id.btn_replay);
		processbar = (SeekBar)findViewById(R.id.process_bar);
		// No points yet, so no step to drag to; setUpMap gives one step per point.
		processbar.setMax(latlngList.size());
		processbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
		     
            public void onStartTrackingTouch(SeekBar seekBar) { 
            } 
            public void onProgressChanged(SeekBar seekBar, int progress, 
                      boolean fromUser) { 
            } 
            public void onStopTrackingTouch(SeekBar seekBar) { 
            	
            	// Dragging maps progress k to point k-1, so progress 0 shows no marker and
            	// progress max shows the last point; unlike a replay tick, this does not move the
            	// camera.
            	int curpro = processbar.getProgress();  
            	if(curpro != 0){
            	
            			LatLng replayGeoPoint = latlngList.get(curpro-1);  
                    	if(marker != null)  
                            marker.destroy();
            			
            			MarkerOptions markerOptions = new MarkerOptions();
                        
            			markerOptions.position(replayGeoPoint).title("起点").snippet(" ")
            			.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.car))).anchor(0.5f, 0.5f); 
            			marker = aMap.addMarker( markerOptions );  
            	}
            } 
              }); 
        
        // runnable only forwards to mHandler, so the actual step runs inside handleMessage.
        runnable = new Runnable() {  
            public void run() {  
            	mHandler.sendMessage(Message.obtain(mHandler, 1));  
            }  
        }; 
		
		// The device serial comes from the "api_key" preferences; the reply arrives at mHandler as
		// URL_GET_USER_TRACKING_SUCCESS.
		UserLocationApi.getTricking(context, mHandler, new PreferensesUtil(context, "api_key").getString("device_sn"), beginDate, endDate);
		
		if (aMap==null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
		}
		
		ibTitleLeft.setOnClickListener(this);
		replayButton.setOnClickListener(this);
	}
	
	
	/**
	 * Precondition: latlngList is non-empty, as the handler checks, because the start marker and
	 * the camera use get(0); with one point the start and end markers share a position.
	 */
	private void setUpMap() {
        // Max equals the point count, so a full replay takes one 500 ms tick per point.
        processbar.setMax(latlngList.size());
        PolylineOptions polylineOptions = new PolylineOptions()
									        .addAll(latlngList)
									        .color(Color.rgb(9,129,240))
									        .width(6f);
        
        aMap.addPolyline(polylineOptions);
        aMap.addMarker(new MarkerOptions()
						.position(latlngList.get(0))
						.title("起点")
						.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
							this.getResources(),
					        R.drawable.nav_route_result_start_point)))
				);
		   aMap.addMarker(new MarkerOptions()
							.position(latlngList.get(latlngList.size()-1))
							.title("终点")
							.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
									.decodeResource(this.getResources(),
									R.drawable.nav_route_result_end_point)))
				);
		   
		   aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(0), 18));
   }
	
	/**
	 * Builds and shows a new loading dialog each time, keeping it in ld for closeDialog.
	 */
	private void startDialog(){
		if(ld != null)
			ld = null;
		if(ld == null){
			ld = new LoadingDialog(this);
			ld.setDialogTextResource(R.string.loading);
        	ld.show();
		}
	}
	
	/**
	 * Dismisses and clears ld; a second call with ld null does nothing.
	 */
	private void closeDialog(){
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

	public void onClick(View view) {
		if (view==ibTitleLeft) {
			finish();
		}
		else if (view==replayButton) {
			//回放按钮
           	if(replayButton.getText().toString().trim().equals("回放")){  
           		// Does nothing until a track with points has loaded. A replay that ran to the end
           		// restarts from the first point; otherwise it resumes from the current progress,
           		// including a position set by dragging.
           		if (latlngList.size() > 0) {
           			 //重头回放，则从runnable起始位置开始
                    if(processbar.getProgress() == processbar.getMax())  
                    	processbar.setProgress(0);   
                        
                    replayButton.setText(" 停止 ");  
                
                    // The first tick comes after 10 ms; later ticks are 500 ms apart.
                    timer.postDelayed(runnable, 10);
				}
            }
            else //停止回放按钮
            {  
                // Stops the loop by removing the pending runnable; progress stays where it is, so
                // the next start resumes there.
                timer.removeCallbacks(runnable);  
                replayButton.setText(" 回放 ");  
            } 			
		}
	}

	@Override
	protected void onDestroy() {
		// A running replay stops with the screen.
		timer.removeCallbacks(runnable);
		// Also drops a tick message that the runnable has already queued but mHandler has not yet
		// handled.
		mHandler.removeMessages(1);
		super.onDestroy();
	}
	
}
