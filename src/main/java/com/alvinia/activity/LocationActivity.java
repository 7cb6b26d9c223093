/*
 * Shows a device's current location on an AMap map, its SOS history in a list, and a time range
 * chooser that opens HistoryShowActivity. Three tab labels switch which of the map, the history
 * panel and the SOS list is visible, and setCheckBg marks the chosen tab. init shows one loading
 * dialog and sends the location and SOS requests; both reply to mHandler, which closes the dialog
 * on either reply. The chooser list is backed by timeList and curPosition. btnShow turns the
 * selected row into beginDate and endDate extras, and the custom row gets its date from a
 * BirthDateDialog.
 */
package com.alvinia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.alvinia.R;
import com.alvinia.adapter.HelpNoticeAdapter;
import com.alvinia.api.HistorySosApi;
import com.alvinia.api.UserLocationApi;
import com.alvinia.bean.HistorySosBean;
import com.alvinia.bean.LocationBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.LogUtil;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.TimeUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.wheel.BirthDateDialog;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationActivity extends FragmentActivity implements View.OnClickListener {
	
	Context context;
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private LoadingDialog ld;
	private TextView tvNowWay,tvHistoryShow,tvHelpHistory;//用来显示当前地址和历史轨迹和求救记录的一栏
	private RelativeLayout relativeHistoryShow;//历史轨迹的布局文件
	private RelativeLayout relativeMap;//地图所在的布局文件
	private Button btnShow;//集合轨迹显示界面的时间选择按钮
	private AMap aMap;
	private HelpNoticeAdapter adapter;//求救记录的适配器
	private ListView lvHelpNotice;//求救记录
	private ListView lvSetTime;//集合轨迹显示界面的时间选择的列表
	/**
	 * SOS records from every reply are appended here, and this list is handed to the adapter.
	 */
	private List<HistorySosBean.HistorySosData> data = new ArrayList<HistorySosBean.HistorySosData>();
	private SetTimeAdapter setTimeAdapter;//时间选择的带选择的适配器
	/**
	 * Index 2 is both the custom row's label and, once a date is picked, the date text itself;
	 * btnShow tells the two apart by comparing the entry with the label.
	 */
	private String[] timeList = {"当天","过去三天","自定义"};//时间选择的列表
	/**
	 * Selected chooser row; it stays 0 (today) until the user taps another row.
	 */
	private int curPosition = 0;//时间选择时候选中的选项位置
	
	/**
	 * Each success case calls closeDialog, so the first reply closes the shared dialog and the
	 * second finds ld already null.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_GET_LOCATION_SUCCESS:
				//关闭进度窗
				closeDialog();
				LocationBean responeBase_location = (LocationBean)msg.obj;
				if (responeBase_location!=null&&responeBase_location.data!=null) {
					
					if (responeBase_location.message != null) {
						ToastUtils.showToastMessage(context, responeBase_location.message, 0);
					}
					
					// A marker is placed only when status is 1 and both coordinates are present; a
					// missing address becomes "" so that spilt always gets a non-null string.
					if (responeBase_location.status == 1&&responeBase_location.data.lat!=null&&responeBase_location.data.lng!=null) {
						String address = "";
						if(responeBase_location.data.address != null)
							address = responeBase_location.data.address;
						//定位图标
						aMap.setMyLocationType(2);
						// The title is the address split over two lines, and showInfoWindow opens
						// it at once, without a tap.
						aMap.addMarker(new MarkerOptions()
								.position(new LatLng(Double.valueOf(responeBase_location.data.lat), Double.valueOf(responeBase_location.data.lng)))
								.title(spilt(address))
								.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
									getResources(),
							        R.drawable.weizhi)))
						).showInfoWindow();
						
						aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(responeBase_location.data.lat), Double.valueOf(responeBase_location.data.lng)), 18));
					}
				}
				break;
			
			// After showHistorySos, this case runs on into default, which only breaks.
			case Constants.MSG_SOS_LIST_SUCCESS:
				//关闭进度窗
				closeDialog();
				HistorySosBean bean = (HistorySosBean)msg.obj;
				showHistorySos(bean);
				
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_location);
		context = this;
		init();
	}
	
	/**
	 * 初始化控件、加载数据、注册监听事件
	 */
	private void init(){
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);	
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.text_location));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		tvNowWay = (TextView) findViewById(R.id.tv_now_way);
		tvHistoryShow = (TextView) findViewById(R.id.tv_history_show);
		tvHelpHistory = (TextView) findViewById(R.id.tv_help_history);
		relativeHistoryShow = (RelativeLayout) findViewById(R.id.relative_history_show);
		relativeMap = (RelativeLayout) findViewById(R.id.relative_map);
		btnShow = (Button) findViewById(R.id.btn_show);
		
		lvHelpNotice = (ListView) findViewById(R.id.lv_help_notice);
		adapter = new HelpNoticeAdapter(context);
		lvHelpNotice.setAdapter(adapter);
		
		lvSetTime = (ListView) findViewById(R.id.lv_set_time);
		setTimeAdapter = new SetTimeAdapter();
		lvSetTime.setAdapter(setTimeAdapter);
		
		ibTitleLeft.setOnClickListener(this);
		tvNowWay.setOnClickListener(this);
		tvHistoryShow.setOnClickListener(this);
		tvHelpHistory.setOnClickListener(this);
		btnShow.setOnClickListener(this);
		
		// One dialog covers both requests below.
		startDialog();
		
		UserLocationApi.getLocation(context, mHandler, new PreferensesUtil(context, "api_key").getString("device_sn"));
		HistorySosApi.getSosList(context, mHandler);
		
		if (aMap==null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
		}
	}
	
	/**
	 * 开启进度窗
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
	 * 关闭进度窗
	 */
	private void closeDialog(){
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == ibTitleLeft) {
			finish();
		}
		//当前位置的按钮选择
		else if(view == tvNowWay)
		{
			relativeMap.setVisibility(View.VISIBLE);
			relativeHistoryShow.setVisibility(View.GONE);
			lvHelpNotice.setVisibility(View.GONE);
			setCheckBg(0);
		}
		//历史轨迹的按钮选择
		else if(view == tvHistoryShow)
		{
			relativeMap.setVisibility(View.GONE);
			lvHelpNotice.setVisibility(View.GONE);
			relativeHistoryShow.setVisibility(View.VISIBLE);
			setCheckBg(1);
		}
		//历史求救记录的按钮选择
		else if(view == tvHelpHistory)
		{
			setCheckBg(2);
			relativeMap.setVisibility(View.GONE);
			lvHelpNotice.setVisibility(View.VISIBLE);
			relativeHistoryShow.setVisibility(View.GONE);
		}
		else if(view == btnShow)
		{
			// Both dates start empty and the case picked by curPosition fills them;
			// HistoryShowActivity passes an empty endDate on as is.
			String beginDate = "";
			String endDate = "";
			switch(curPosition)
			{
			//当天
			case 0:
				beginDate = TimeUtil.getDateFromDate("yyyy-MM-dd", new Date());
				endDate = "";
				break;
			//过去三天
			case 1:
				// Past three days: from TimeUtil.getDateBefore(now, 3) through today.
				beginDate = TimeUtil.getDateBefore(new Date(), 3);
				endDate = TimeUtil.getDateFromDate("yyyy-MM-dd", new Date());
				break;
			//自定义
			case 2:
				// timeList[2] holds the label until the dialog sets a date, so with no date picked
				// the dialog opens instead; endDate stays "".
				if (timeList[2].equals("自定义")) {
					getDate();
					return;
				}
				beginDate = timeList[2];
				break;
			}
			Intent mIntent = new Intent(context, HistoryShowActivity.class);
			mIntent.putExtra("beginDate", beginDate);
			mIntent.putExtra("endDate", endDate);
			startActivity(mIntent);
		}
	}
	/**
	 * 选中的项显示选中图标
	 * @param type ： 选择的项 0：当前位置，1：历史轨迹，2：历史求救记录
	 */
	@SuppressLint("NewApi")
	private void setCheckBg(int type)
	{
		// Each call reloads all three default drawables, so only the tab given by type gets its
		// selected image and the other two return to normal; a type outside 0 to 2 leaves all
		// three normal.
		Drawable drawableNowWay = getResources().getDrawable(R.drawable.location_now_selector);
		Drawable drawableHistoryShow = getResources().getDrawable(R.drawable.history_location_selector);
		Drawable drawableHelpHistory = getResources().getDrawable(R.drawable.history_help_selector);
		switch (type) {
		//选中当前位置
		case 0:
			drawableNowWay = getResources().getDrawable(R.drawable.location_now_select);
			break;
		//历史轨迹
		case 1:
			drawableHistoryShow = getResources().getDrawable(R.drawable.history_location_select);
			break;
		//历史求救记录
		case 2:
			drawableHelpHistory = getResources().getDrawable(R.drawable.history_help_select);
			break;

		default:
			break;
		}
		// 锁定其宽高
		drawableNowWay.setBounds(0, 0, drawableNowWay.getMinimumWidth(), drawableNowWay.getMinimumHeight());
		// The drawable goes in the top slot, above the label text.
		tvNowWay.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawableNowWay, null, null);
		
		// 锁定其宽高
		drawableHistoryShow.setBounds(0, 0, drawableHistoryShow.getMinimumWidth(), drawableHistoryShow.getMinimumHeight());
		tvHistoryShow.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawableHistoryShow, null, null);
		
		// 锁定其宽高
		drawableHelpHistory.setBounds(0, 0, drawableHelpHistory.getMinimumWidth(), drawableHelpHistory.getMinimumHeight());
		tvHelpHistory.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawableHelpHistory, null, null);
	}
	
	/**
	 * 将地址串从中间分成两行
	 * @return 分割后的地址串
	 */
	public String spilt(String address){
		// Splits the address into two halves, with the extra character in the first: "abcde" has
		// length 5 and size 3, giving "abc\nde", while "abcd" gives "ab\ncd". A one-character
		// address gives that character and a trailing newline. The address must not be null; the
		// caller passes "" instead.
		if(!address.equals("")){
			int length = address.length();
			int size = length % 2 == 0 ? length/2 : length/2 + 1;
			int from = 0;
			int to = 0;
			StringBuilder builder=new StringBuilder();
			for(int i = 0;i < 2;i++)
			{
				from = to;
				to += size;
				// The clamp keeps the second slice from running past the end when the first half
				// took the extra character.
				to = to > length ? length : to;
				if(i == 0)
					builder.append(address.subSequence(from,to)).append("\n");
				else
					builder.append(address.subSequence(from,to));
			}
			return builder.toString();
		}
		return "";
	}
	
	/**
	 * 显示历史求救记录
	 * @param bean
	 */
	private void showHistorySos(HistorySosBean bean)
	{
		// A null or empty reply leaves the list unchanged; a non-empty one is added after any
		// records already shown.
		if (bean!=null&&bean.data!=null&&bean.data.size()>=1) {
			data.addAll(bean.data);
			adapter.setList(data);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 以当前的日期和时间为初值弹出日期选择框
	 */
    public void getDate(){ 
    	/**
		 * 程序中如果要获取分辨率相关，则需要借助于DisplayMetrics
		 */
		DisplayMetrics dm = new DisplayMetrics();
		// The screen size goes to the dialog together with the current date and time as its start
		// values.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		String nowDate = TimeUtil.getDateFromDate("yyyy-MM-dd HH:mm:ss", new Date());
		// nowDate has one space between date and time, so both halves exist; the date is then
		// split on "-" and the time on ":", each into three parts.
		String curDate = getDate(nowDate, " ");
		String curTime = getTime(nowDate, " ");
		//yyyy-MM-dd
		String[] date = getYMDArray(curDate, "-");
		String[] time = getYMDArray(curTime, ":");
		
        // Integer.valueOf turns the zero-padded parts into numbers, so "09" becomes 9. The
        // callback ignores hours and mins and keeps only year, month and day.
        BirthDateDialog birthDiolog = new BirthDateDialog(this,
                new BirthDateDialog.PriorityListener() {
                    @Override
                    public void refreshPriorityUI(String year, String month,
                            String day, String hours, String mins) {
                    	
                    	// Joins the picked parts with "-" and redraws the chooser so that the
                    	// custom row shows the date; btnShow later sends this text as beginDate.
                    	timeList[2] = year +"-"+ month +"-"+ day;
                    	setTimeAdapter.notifyDataSetChanged();
                    }
                }, Integer.valueOf(date[0]), Integer.valueOf(date[1]), Integer.valueOf(date[2]),Integer.valueOf(time[0]),Integer.valueOf(time[1]),Integer.valueOf(time[2]), width,
                height,"");
        
        LogUtil.E("TAG", "nowDate=="+nowDate);
        Window window = birthDiolog.getWindow();
        // The dialog sits at the bottom of the screen, animates with mypopwindow_anim_style and
        // can be dismissed with back.
        window.setGravity(Gravity.BOTTOM); 
        window.setWindowAnimations(R.style.mypopwindow_anim_style);
        birthDiolog.setCancelable(true);
        birthDiolog.show();
    }
    
    /** 
     * @param time 
     * @param sign 
     * @return time 按 sign 分割后的第一段，sign=" "时 2012-12-24
     */ 
    private  String getDate(String time, String sign) { 
        // Returns null when time is null, empty or lacks sign. split treats sign as a regular
        // expression, and " ", "-" and ":" each match only themselves.
        String date = null; 
        if (time != null && !time.equals("") && time.contains(sign)) { 
          date = time.split(sign)[0]; 
        }
        return date; 
    } 
    
    /** 
     * @param time 
     * @param sign
     * @return time 按 sign 分割后的第二段，sign=" "时 11:12:14 
     */ 
    private  String getTime(String time, String sign) { 
        // Follows the same null rules as getDate and returns the part after the first sign.
        String date = null; 
        if (time != null && !time.equals("") && time.contains(sign)) { 
          date = time.split(sign)[1]; 
        }
        return date; 
    } 
    
    /** 
     * @param time 
     * @param sign
     * @return sign="-"时 {2012, 09, 24}
     */ 
    private  String[] getYMDArray(String time, String sign) { 
        // Returns every part split by sign, or null under the same conditions as getDate;
        // getDate() reads indexes 0 to 2 of each result.
        String[] spitTime = null; 
        if (time != null && !time.equals("") && time.contains(sign)) { 
        	spitTime = time.split(sign); 
        }
        return spitTime; 
    } 
	
	/**
	 * Renders timeList as a single-choice list, ticking the row at curPosition; every tap updates
	 * curPosition and redraws all rows.
	 */
	class SetTimeAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return timeList.length;
		}

		@Override
		public Object getItem(int position) {
			return timeList[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used, so every row reports 0.
			return 0;
		}

		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder vh;

	        // Each row view is inflated once and then reused; the holder caches its three child
	        // views so that rebinding skips findViewById.
	        if (convertView == null) 
	        {  
	            convertView = LayoutInflater.from(context).inflate(R.layout.time_list_item, null);
	            vh = new ViewHolder();
	            vh.ivTimeSelect = (ImageView) convertView.findViewById(R.id.iv_time_select);
	            vh.tvTimeShow = (TextView) convertView.findViewById(R.id.tv_time_show);
	            vh.linearItem = (LinearLayout) convertView.findViewById(R.id.linear_item);
	            convertView.setTag(vh);
	        } else 
	        {
	            vh = (ViewHolder) convertView.getTag();
	        }
	        
	        vh.tvTimeShow.setText(timeList[position]);

	        if (curPosition == position)
	        {
	            vh.ivTimeSelect.setBackgroundResource(R.drawable.select_true);
	        } 
	        else
	        {
	            vh.ivTimeSelect.setBackgroundResource(R.drawable.select_false);
	        }

	        // Listeners are set on every bind, so a reused view captures its current position.
	        // Tapping the text only selects the row, while tapping the rest of the row also opens
	        // the date dialog for the custom row.
	        vh.tvTimeShow.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
	                curPosition = position;
	                notifyDataSetChanged();
	            }
	        });
	        vh.linearItem.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
	                curPosition = position;
	                notifyDataSetChanged();
	                //自定义
	    			if(position == 2)
	    			{
	    				// Opens the picker on every tap of the custom row, even after a date is
	    				// chosen, so the date can be changed.
	    				getDate();
	    			}
	            }
	        });
	        return convertView;
	    }

	    /**
	     * The holder is stored as the row view's tag.
	     */
	    class ViewHolder {
	        ImageView ivTimeSelect;
	        TextView tvTimeShow;
	        LinearLayout linearItem;
	    }

	}

}
