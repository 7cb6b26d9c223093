/*
 * Lists health promotion articles as rows with a large picture, a title and a content text.
 * Pictures load through the shared Universal Image Loader instance and are sized from
 * GraphicsUtil's screen dimensions. Tapping a row opens HealthWebViewActivity with the article url
 * and the health_promotion string as its title. Rows are recycled through a tag-held holder, so
 * each bind rewrites the texts, the image and the click listener.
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
import com.alvinia.bean.HealthPromotionBean;
import com.alvinia.util.GraphicsUtil;
import com.alvinia.util.StringUtil;

import java.util.List;

public class HealthPromotionAdapter extends BaseAdapter {

	private Context mContext;
	private ImageView ivPhoto;
	/**
	 * The process-wide ImageLoader singleton, which must be initialised with a configuration
	 * before displayImage is called or it throws.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();;
	
	private List<HealthPromotionBean.HealthPromotionData> list;
	
	public HealthPromotionAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Stored by reference, and no refresh happens here.
	 */
	public void setList(List<HealthPromotionBean.HealthPromotionData> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		HelpNoticeHolder hnh = null;
		
		if (convertView == null) {
			hnh = new HelpNoticeHolder();
			// Child views are looked up only for newly inflated rows, then read back from the tag.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.health_promotion_item, null);

			hnh.relativeBg = (RelativeLayout) convertView.findViewById(R.id.relative_health_promotion_bg);
			hnh.relativeImage = (ImageView) convertView.findViewById(R.id.relative_image);
			hnh.tvHealthPromotionTitle = (TextView) convertView.findViewById(R.id.tv_health_promotion_title);
			hnh.tvHealthPromotionContent = (TextView) convertView.findViewById(R.id.tv_health_promotion_content);
			convertView.setTag(hnh);
		}else {
			hnh = (HelpNoticeHolder) convertView.getTag();
		}

		final HealthPromotionBean.HealthPromotionData bean = list.get(position);
		// Set without null checks, and TextView shows a null text as empty.
		hnh.tvHealthPromotionTitle.setText(bean.title);
		hnh.tvHealthPromotionContent.setText(bean.content);
		
		ViewGroup.LayoutParams para = hnh.relativeImage.getLayoutParams();
		// The picture is half the screen height by the full screen width. For example, a 1920 by
		// 1080 screen gives 960 by 1080 pixels, and the int cast drops any fraction.
		para.height = (int) GraphicsUtil.screenHeight / 2;
		para.width = (int) (GraphicsUtil.screenWidth);
		hnh.relativeImage.setLayoutParams(para);
		// When there is no picture the background shows; an empty uri clears a recycled row's
		// foreground image and cancels its pending load.
		if (StringUtil.isNullString(bean.pic)) {
			hnh.relativeImage.setBackgroundResource(R.drawable.advert_phone);
			mImageLoader.displayImage(null, hnh.relativeImage);
		} else {
			// Loads asynchronously into this recycled ImageView, and the loader cancels any
			// earlier request for the same view.
			mImageLoader.displayImage(bean.pic, hnh.relativeImage);
		}
		
		// Replaced on every bind, so the row opens the article it now shows, captured as the final
		// bean.
		hnh.relativeBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, HealthWebViewActivity.class);
				mIntent.putExtra("url", bean.url);
				mIntent.putExtra("title", mContext.getResources().getString(R.string.health_promotion));
				mContext.startActivity(mIntent);
			}
		});
		
		return convertView;
	}

	class HelpNoticeHolder {
		RelativeLayout relativeBg;
		ImageView relativeImage;
		TextView tvHealthPromotionTitle;
		TextView tvHealthPromotionContent;
	}
}
