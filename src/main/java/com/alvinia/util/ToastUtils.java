package com.alvinia.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	private  static Toast mToast=null;
	/**
	 * Cancels the previous toast so that quick repeated calls replace it instead of queueing. str
	 * takes precedence over strid, and the toast is a short one.
	 */
	public static void showToastMessage(Context context, String str,int strid ){
		if(mToast!=null){
			mToast.cancel();
			mToast=null;
		}
		if(context!=null){
			if(str!=null){
				mToast=Toast.makeText(context, str, Toast.LENGTH_SHORT);
			}else if(strid!=0){
				mToast=Toast.makeText(context, strid, Toast.LENGTH_SHORT);
			}
            if(mToast!=null){
            	 mToast.show();
            }
    
		}
		
	
		
	}
	/**
	 * Drops the reference without cancelling, so a toast already showing stays visible.
	 */
	public static void closeToastMessage(){
		mToast=null;
	}
	
	

}
