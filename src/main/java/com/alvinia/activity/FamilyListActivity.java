/*
 * Lists the family members bound to the account; a tap chooses the active member and a long press
 * deletes one. onCreate clears Constants.ADD_USER_SUCCESS and calls init, which binds the title
 * bar and list and then starts the load through AddUserApi.getUserList, with replies coming back
 * on mHandler. A tap stores the chosen member in Constants.PERSON_ID and in the "api_key"
 * preferences, then finishes. A long press asks for confirmation and then sends
 * DeviceListApi.memberDel. The add button opens AddUserActivity, and onResume reloads the list
 * when that screen set the success flag.
 */
package com.alvinia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinia.R;
import com.alvinia.adapter.FamilyListAdapter;
import com.alvinia.api.AddUserApi;
import com.alvinia.api.DeviceListApi;
import com.alvinia.bean.AddUserListBean;
import com.alvinia.bean.AddUserListBean.DeviceUserInfo;
import com.alvinia.bean.ResponeBase;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/*
 * 
 * 家庭成员
 * 
 */
public class FamilyListActivity extends BaseActivity implements View.OnClickListener{

	private ImageButton ibTitleLeft;
	private ImageButton ibTitleRight;
	private TextView tvTitle;
	private EditText edDeviceNameShow;
	private ListView lvContactList;
	private LinearLayout LinearContactList;
	
	private LoadingDialog ld;
	private Context mContext;
	private FamilyListAdapter adapter;
	private AddUserListBean userListBean=null;
	/**
	 * Index of the row awaiting deletion, set when the user confirms; it is -1 until then.
	 */
	private int curPosition = -1;
	
	public List<DeviceUserInfo> familyDataList = new ArrayList<DeviceUserInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_number);
		
		mContext = this;
		
		Constants.ADD_USER_SUCCESS=false;
		
		init();
	}
	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.IS_ADD_USER_LIST_SUCCESS:
				//用户列表返回
				userListBean = (AddUserListBean) msg.obj;
				closeDialog();
				// An empty or missing list leaves the previous rows on screen.
				if(userListBean!=null&&userListBean.data!=null&&userListBean.data.size()>=1 ){
					showData();
				}
				break;
			case Constants.MSG_ERROR:
				closeDialog();
				ToastUtils.showToastMessage(mContext, "数据加载失败！", 0);
				break;

			case Constants.MEMBER_DEL_SUCCESS:
				//删除用户返回
				Object reply = msg.obj;
				if(reply!=null){
					ResponeBase body = (ResponeBase) reply;
					if(body!=null){
						if(body.message!=null){
							ToastUtils.showToastMessage(mContext, body.message, 0);
						}
						
						if(body.status==1){
							// Removes the confirmed row from the shared list and rebuilds the
							// adapter from it, so the view matches the data.
							familyDataList.remove(curPosition);
							
							adapter = new FamilyListAdapter(mContext);
							adapter.setList(familyDataList);
							lvContactList.setAdapter(adapter);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// True only after AddUserActivity saved a member. onCreate and onClick reset it, so the
		// first resume after creation does not load the list twice.
		if(Constants.ADD_USER_SUCCESS){
			init();
		}
	}

	private void startDialog(){
		if (ld != null) {
			ld = null;
		}
		if (ld == null) {
			ld = new LoadingDialog(mContext);
			ld.setDialogTextResource(R.string.loading);
			ld.show();
		}
	}
	
	private void closeDialog(){
		if(ld!=null){
			ld.dismiss();
			ld=null;
		}
	}

	
	/**
	 * The dialog started here is closed by either the list reply or an error message.
	 */
	private void initDate(){
		//加载列表
		startDialog();
		AddUserApi.getUserList(mContext, mHandler);

	}
	
	//展示用户列表
	private void showData(){
		if(userListBean.data!=null){
			if(familyDataList!=null){
				familyDataList.clear();
			}
			// Takes the received list itself rather than a copy, so from here on familyDataList
			// and userListBean.data are one object and a removal on delete shows in both.
			familyDataList = userListBean.data;
			adapter = new FamilyListAdapter(this);
			adapter.setList(familyDataList);
			lvContactList.setAdapter(adapter);
			
			lvContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					// Reads the bean straight from userListBean.data, so the tapped row index maps
					// directly to the member shown.
					if(position<userListBean.data.size()){
						Constants.PERSON_ID = userListBean.data.get(position).person_id;
						
						c_window.showToast(FamilyListActivity.this, "您已选择"+userListBean.data.get(position).person_name+"为当绑定用户", Toast.LENGTH_LONG);
						
						// Four PreferensesUtil instances on the same "api_key" name store the
						// chosen member's person id, device serial, video name and video password.
						new PreferensesUtil(mContext, "api_key").saveInt("person_id_key",Constants.PERSON_ID);
						new PreferensesUtil(mContext, "api_key").saveString("device_sn",userListBean.data.get(position).device_sn);
						new PreferensesUtil(mContext, "api_key").saveString("video_name",userListBean.data.get(position).video_name);
						new PreferensesUtil(mContext, "api_key").saveString("video_pwd",userListBean.data.get(position).video_pwd);
						finish();
					}
					
					
				}
			});
			
			lvContactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					if(position<=familyDataList.size()){
						final DeviceUserInfo bean = familyDataList.get(position);
						if(bean!=null&&bean.relationship!=null){
							final String person_id = String.valueOf(bean.person_id);
							new AlertDialog.Builder(mContext)
							.setTitle("删除用户")
							.setMessage("是否把"+bean.relationship+"的用户中删除！")
							.setPositiveButton("确定删除",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											// Recorded only on confirm, so cancelling leaves any
											// earlier index untouched.
											curPosition=position;
											dialog.dismiss();
											//删除用户
											DeviceListApi.memberDel(mContext, mHandler,person_id);
										}
									})
							.setNegativeButton("放弃删除",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											
										}
									}).create().show();
						}
					}
					// Returning true consumes the long press, so the item click does not fire as
					// well.
					return true;
				}

			});
			
		}
		
		
		

	}
	/**
	 * findViewById
	 */
	private void init() {
		// titlebar
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		ibTitleRight = (ImageButton) findViewById(R.id.ib_title_right);
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("家庭成员");
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ibTitleRight.setBackgroundResource(R.drawable.btn_add);
		//listview 列表
		lvContactList  = (ListView) findViewById(R.id.lv_contact_list);
		LinearContactList = (LinearLayout) findViewById(R.id.Linear_contact_list);

		edDeviceNameShow = (EditText) findViewById(R.id.ed_device_name_show);
		
		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);

		//加载成员列表
		initDate();
	}
	
	
	@Override
	public void onClick(View v) {
		// Cleared on every title click, so only a save made in the AddUserActivity opened from
		// here triggers the reload in onResume.
		Constants.ADD_USER_SUCCESS=false;
		if(v==ibTitleLeft){
			finish();
		}else if(v==ibTitleRight){
			//添加成员
			 	Intent mIntent = new Intent(this,AddUserActivity.class);
				c_window.show_activity(FamilyListActivity.this, false, mIntent,R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}


}
