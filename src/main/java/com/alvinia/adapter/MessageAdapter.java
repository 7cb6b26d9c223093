/*
 * Binds a list of MessageData items to list rows showing a title and content, with the title
 * shaded by read state. The owner supplies data through setList. Each getView call either inflates
 * a new row and caches its child views in a HelpNoticeHolder stored as the row's tag, or reuses a
 * recycled row's holder. Tapping a row grays its title and opens HealthWebViewActivity with the
 * item's url and a fixed title string.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvinia.R;
import com.alvinia.activity.HealthWebViewActivity;
import com.alvinia.bean.MessageBean.MessageData;
import com.alvinia.util.GraphicsUtil;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private Context mContext;
	private List<MessageData> list;
	private ImageView ivPhoto;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	public MessageAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Only the reference is replaced; nothing here tells the list view to redraw, so the caller
	 * has to request a refresh after swapping data.
	 */
	public void setList(List<MessageData> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view never asks getView, which indexes list
		// without a check, for a row.
		return (list != null ? list.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (list != null ? list.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HelpNoticeHolder hnh = null;
		// With no recycled row, the layout is inflated and its four child views are looked up once
		// and kept in the tag; a recycled row reads them back from its tag instead.
		if (null == convertView) {
			hnh = new HelpNoticeHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.health_promotion_item, null);
			hnh.relativeBg = (RelativeLayout) convertView
					.findViewById(R.id.relative_health_promotion_bg);
			hnh.relativeImage = (ImageView) convertView
					.findViewById(R.id.relative_image);
			hnh.tvHealthPromotionTitle = (TextView) convertView
					.findViewById(R.id.tv_health_promotion_title);
			hnh.tvHealthPromotionContent = (TextView) convertView
					.findViewById(R.id.tv_health_promotion_content);
			convertView.setTag(hnh);
		} else {
			hnh = (HelpNoticeHolder) convertView.getTag();
		}
		MessageData bean = list.get(position);
		hnh.tvHealthPromotionTitle.setText(bean.title);
		hnh.tvHealthPromotionContent.setText(bean.content);
		// A value other than 1 or 0 leaves whatever title color the recycled row last had.
		if (bean.is_read == 1) {
			hnh.tvHealthPromotionTitle.setTextColor(mContext.getResources()
					.getColor(R.color.color_gray_font));
		} else if (bean.is_read == 0) {
			hnh.tvHealthPromotionTitle.setTextColor(mContext.getResources()
					.getColor(R.color.black));
		}

		android.view.ViewGroup.LayoutParams para = hnh.relativeImage
				.getLayoutParams();
		// The cast applies before the division, so a screen height of 1921 gives an integer height
		// of 960.
		para.height = (int) GraphicsUtil.screenHeight / 2;
		para.width = (int) GraphicsUtil.screenWidth;
		hnh.relativeImage.setLayoutParams(para);
		// The image is sized and then set to GONE, so it takes no space in the row.
		hnh.relativeImage.setVisibility(View.GONE);
		// A new listener is made on every bind so that it holds this position's bean and title
		// view, not those of an item the recycled row showed earlier.
		hnh.relativeBg.setOnClickListener(new OnItemClickListener(bean,
				hnh.tvHealthPromotionTitle));
		return convertView;
	}

	class HelpNoticeHolder {
		TextView tvHealthPromotionTitle;
		TextView tvHealthPromotionContent;
		RelativeLayout relativeBg;
		ImageView relativeImage;
	}

	class OnItemClickListener implements View.OnClickListener {
		MessageData bean;
		TextView textView;

		public OnItemClickListener(MessageData b, TextView tv) {
			bean = b;
			textView = tv;
		}

		@Override
		public void onClick(View v) {
			// Only the view's color changes; bean.is_read keeps its value, so a later rebind
			// recolors the title from is_read again.
			textView.setTextColor(mContext.getResources().getColor(
					R.color.color_gray_font));
			Intent mIntent = new Intent(mContext, HealthWebViewActivity.class);
			mIntent.putExtra("url", bean.url);
			mIntent.putExtra("title",
					mContext.getResources().getString(R.string.user_message));
			mContext.startActivity(mIntent);
		}
	}
}
