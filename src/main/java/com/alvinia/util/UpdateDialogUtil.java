/*
 * Shows a version-update dialog built from an UpdateVersionBean. When the user accepts, it sets
 * Constants.IS_DOWNING and hands the update URL to CheckVersionUtil. Nothing is shown when the
 * bean or its data is null.
 */
package com.alvinia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.alvinia.bean.UpdateVersionBean;

public class UpdateDialogUtil {
	
	private Context mContext;
	
	public UpdateDialogUtil(Context context){
		
		this.mContext = context;
	}
	
	public void showDownLoad(UpdateVersionBean bean){
		
		if(bean != null && bean.data != null){
			
			String content = "";
			
			// A null content becomes "", so Html.fromHtml receives a string and the dialog shows
			// an empty message.
			if(bean.data.content != null ){
				
				content = bean.data.content;
			}
			
			// A missing update_url is passed on as an empty string.
			final String versionUrl = (bean.data.update_url != null) ? (bean.data.update_url) : ( "");
			
			 new AlertDialog.Builder(mContext)
		     .setTitle("软件版本更新")
		     .setMessage(Html.fromHtml(content))
		     .setPositiveButton("立即下载", new DialogInterface.OnClickListener() { 
		   
		     @Override 
		     public void onClick(DialogInterface dialog, int which) { 
		    	        dialog.dismiss();
		    	        // The shared flag is set before updateVersion is called, so it is already
		    	        // true when the download starts.
		    	        Constants.IS_DOWNING = true;
		    	        updateVersion(versionUrl);
		     } 
		     })
		     .setNegativeButton("暂不更新",new DialogInterface.OnClickListener() { 

		     @Override
		     public void onClick(DialogInterface dialog, int which) {
		     dialog.dismiss(); 
		     } 
		     }).show();
		}
	}
	
	private void updateVersion(final String versionUrl) {

		// run() is invoked directly, so CheckVersionUtil and its Handler are built on the thread
		// that clicked the button; DownLoad then reads the file on a thread of its own.
		new Thread(new Runnable() {

			@Override
			public void run() {

				new CheckVersionUtil(mContext).DownLoad(versionUrl,"");
			}
		}).run();
	}
}
