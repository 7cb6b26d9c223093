package com.alvinia.residemenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.activity.MessageActivity;
import com.alvinia.activity.SetEquipmentActivity;
import com.alvinia.activity.UserEquipmentActivity;
import com.alvinia.api.MessageApi;
import com.alvinia.bean.MessageReadBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.DownloadImgUtils;
import com.alvinia.util.ImageLoader;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.widget.CircleImageView;

import java.io.File;

/**
 * @Description 左滑菜单Fragment
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * These codes pick the one menu row that setBg highlights.
	 */
	private static final int USER_EQUIPMENT = 0;
	private static final int MESSAGE = 1;
	private static final int SET_EQUIPMENT = 2;
	private static final int EXIT = 3;

	private Context mContext;

	private RelativeLayout relativeUserEquipment, relativeMessage,
			relativeSetEquipment, relativeExit;
	private ImageView ivMenuRedIcon;
	private TextView tvNickName;
	private CircleImageView ivUserIcon;
	private View rootView;
	private RelativeLayout relativeMenu;

	private PopupWindow popupWindow;

	private Bitmap bt, head;// 头像Bitmap
	
	private ImageLoader mImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The loader is fetched with 3 and LIFO each time the view is created.
		mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO); 
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_menu, null);
			relativeUserEquipment = (RelativeLayout) rootView
					.findViewById(R.id.relative_user_equipment);
			relativeMessage = (RelativeLayout) rootView
					.findViewById(R.id.relative_message);
			relativeSetEquipment = (RelativeLayout) rootView
					.findViewById(R.id.relative_set_equipment);
			relativeExit = (RelativeLayout) rootView
					.findViewById(R.id.relative_exit);
			relativeMenu = (RelativeLayout) rootView
			.findViewById(R.id.relative_menu);
			ivMenuRedIcon = (ImageView) rootView
					.findViewById(R.id.iv_menu_red_icon);
			tvNickName = (TextView) rootView.findViewById(R.id.tv_nick_name);
			ivUserIcon = (CircleImageView) rootView.findViewById(R.id.iv_user_icon);
			// 获取本地是否有头像
			bt = BitmapFactory.decodeFile(Constants.PATH + Constants.IMAGE_NAME);
		}
		
		// A cached rootView may still have its old parent; it must be detached before it is
		// returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// Without a saved avatar the layout's default image stays.
		if (bt != null) {
			// 设置已有头像
			Drawable drawable = new BitmapDrawable(bt);
			ivUserIcon.setImageDrawable(drawable);
		}
		relativeUserEquipment.setOnClickListener(this);
		relativeMessage.setOnClickListener(this);
		relativeSetEquipment.setOnClickListener(this);
		relativeExit.setOnClickListener(this);
		ivUserIcon.setOnClickListener(this);
		// 设置昵称
		PreferensesUtil preferensesUtil = new PreferensesUtil(mContext,"api_key");
		tvNickName.setText(preferensesUtil.getString("nickname"));
		// 设置是否未读消息
		MessageApi.messageUnread(mContext, mHandler);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Exit and the avatar start no activity, so mIntent stays null for them.
		Intent mIntent = null;
		if (v == relativeUserEquipment) {
			setBg(USER_EQUIPMENT);
			mIntent = new Intent(mContext, UserEquipmentActivity.class);
		} else if (v == relativeMessage) {
			mIntent = new Intent(mContext, MessageActivity.class);
			setBg(MESSAGE);
		} else if (v == relativeSetEquipment) {
			setBg(SET_EQUIPMENT);
			mIntent = new Intent(getActivity(), SetEquipmentActivity.class);
		} else if (v == relativeExit) {
			setBg(EXIT);
		} else if (v == ivUserIcon) {
			getPopupWindow();
			popupWindow.showAtLocation(relativeMenu, Gravity.CENTER, 0,0);
		}
		if (mIntent != null) {
			c_window
					.show_activity(getActivity(), false, mIntent,
							R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	/**
	 * Each case highlights one row and makes the other three transparent, so exactly one row is
	 * highlighted after any known type.
	 */
	private void setBg(int type) {
		switch (type) {
		case USER_EQUIPMENT:
			relativeUserEquipment.setBackgroundColor(getResources().getColor(
					R.color.color_menu_text_check));
			relativeMessage.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeSetEquipment.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeExit.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			break;
		case MESSAGE:
			relativeUserEquipment.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeMessage.setBackgroundColor(getResources().getColor(
					R.color.color_menu_text_check));
			relativeSetEquipment.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeExit.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			break;
		case SET_EQUIPMENT:
			relativeUserEquipment.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeMessage.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeSetEquipment.setBackgroundColor(getResources().getColor(
					R.color.color_menu_text_check));
			relativeExit.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			break;
		case EXIT:
			relativeUserEquipment.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeMessage.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeSetEquipment.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			relativeExit.setBackgroundColor(getResources().getColor(
					R.color.color_menu_text_check));
			// 退出登陆
			showDalog();
			break;

		default:
			break;
		}
	}

	public void showDalog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("您确定要退出登录么？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logging out only deletes "is_login" from the "api_key" preferences and finishes
				// the host activity; other stored values such as the nickname remain.
				PreferensesUtil preferensesUtil = new PreferensesUtil(getActivity(),"api_key");
				preferensesUtil.deleteKey("is_login");
				getActivity().finish();
			}
		});
		builder.show();
	}
	
	/**
	 * The handler is created on the thread that builds the fragment and updates the badge view, so
	 * replies must be delivered to that thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_MESSAGE_UNREAD_SUCCESS:
				// 是否有未读消息
				MessageReadBean bean = (MessageReadBean) msg.obj;
				// The badge is shown only when a bean with data reports a count above 0; a null
				// bean or null data hides it.
				if (bean != null && bean.data != null && bean.data.count > 0) {
					ivMenuRedIcon.setVisibility(View.VISIBLE);
				}else {
					ivMenuRedIcon.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	
	/**
	 * The window is built on the first tap only. Later taps just call dismiss on it, so the
	 * showAtLocation call that follows reuses the same window.
	 */
	private void getPopupWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		} else {
			showPhotoWindows();
		}
	}
	
	private void showPhotoWindows() {
		// 利用layoutInflater获得View
		View view = View.inflate(getActivity(), R.layout.item_popupwindows,
				null);

		view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_ins));

		LinearLayout ll_popup = (LinearLayout) view
				.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_bottom_in_2));

		// The height of 400 given here is replaced by MATCH_PARENT below, so the popup fills the
		// screen both ways.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 400);
		popupWindow.setFocusable(true);
		// 设置外部是否能被点击
		popupWindow.setOutsideTouchable(true);
		// 设置背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置菜单宽度
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置菜单高度
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		View cameraItem = view.findViewById(R.id.item_popupwindows_camera);
		View photoItem = view.findViewById(R.id.item_popupwindows_Photo);

		cameraItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera writes its photo to IMAGE_NAME at the external storage root; request
				// 2 reads the same path back.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 下面这句指定调用相机拍照后的照片存储的路径
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(Environment
								.getExternalStorageDirectory(),
								Constants.IMAGE_NAME)));
				// Request codes: 1 for the gallery pick, 2 for the camera, 3 for the crop result.
				startActivityForResult(cameraIntent, 2);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		photoItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
				pickIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(pickIntent, 1);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if(resultCode == getActivity().RESULT_OK){
				//调用相册
				cropPhoto(data.getData());
			}
			break;
		case 2:
			if(resultCode == getActivity().RESULT_OK){
				//调用相机
				File temp  = new File(Environment.getExternalStorageDirectory()
						+ "/" + Constants.IMAGE_NAME);
				//裁剪拍好的照片
				cropPhoto(Uri.fromFile(temp));
			}
			break;
		case 3:
			// The crop result is not checked against RESULT_OK; it is used only when data carries
			// extras.
			if(data!=null&&data.getExtras()!=null){
				Bundle extras = data.getExtras();
				head = extras.getParcelable("data");
				if(head!=null){
					// The cropped bitmap is written under Constants.PATH and kept in bt, so a
					// later onCreateView on this instance shows it.
					DownloadImgUtils.setPicToView(head,Constants.PATH);//保存在SD卡中
					ivUserIcon.setImageBitmap(head);//用ImageView显示出来
					bt = head;
				}
			}
			break;
		default:
			break;
		}
	}
	
	 /**
	  * 调用系统剪切图片方法
	  * @param uri
	  */
	 public void cropPhoto(Uri uri){
			// The crop requests a 1:1 aspect ratio at 150x150 pixels. With return-data set to
			// true, the bitmap comes back in the "data" extra, which case 3 reads.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			//发送裁剪信息
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		}

}
