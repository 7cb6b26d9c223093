/*
 * Shows a cancelable progress dialog with its own layout and one text line. The string, string
 * resource and color can be set before the dialog is created, and onCreate applies them.
 * setDialogText also posts a message to a Handler built on the thread that created the dialog, so
 * later string changes reach the view once onCreate has looked it up.
 */
package com.alvinia.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvinia.R;

public class LoadingDialog extends ProgressDialog {

	private static final String TAG = "PrimaryDialog";

	private String dialogText = null;
	private Integer dialogTextResource = null;
	/**
	 * -1 marks that no color was set, and onCreate then leaves the layout's color in place.
	 */
	private int textColor = -1;

	private static final int MSG_UPDATE_TEXT  = 1;

	private TextView dialogTextView;

	public LoadingDialog(Context context) {
		super(context);
	}

	public String getDilogText() {
		return dialogText;
	}

	public void setDialogText(String text) {
		this.dialogText = text;

		mHandler.obtainMessage(MSG_UPDATE_TEXT).sendToTarget();
	}

	/**
	 * Only onCreate reads this value. When both a string and a resource are set, the resource is
	 * applied last, so its text is what shows.
	 */
	public void setDialogTextResource(Integer ref) {
		this.dialogTextResource = ref;
	}

	public void setDialogTextColor(int color) {
		this.textColor = color;
	}

	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_TEXT:

				Log.d(TAG,"dialogText=="+dialogText);
				// Before onCreate there is no text view yet; onCreate then shows dialogText.
				if (dialogTextView == null) {
					break;
				}
				// Text that arrives through setDialogText is set to size 20 here. Text applied in
				// onCreate keeps the size from the layout.
				dialogTextView.setTextSize(20);
				dialogTextView.setText(dialogText);

				break;
			default:
				break;
			}
		};
	};

	@Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_dialog);
		dialogTextView = (TextView) this.findViewById(R.id.progressbar_text);

		if (dialogText != null) {
			dialogTextView.setText(dialogText);
		}

		if (dialogTextResource != null) {
			dialogTextView.setText(dialogTextResource);
		}

		if (textColor != -1) {
			dialogTextView.setTextColor(textColor);
		}

		//不限定进度
		setIndeterminate(false);
		//可以按回退键取消
		setCancelable(true);

		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// A dim amount of 0 leaves the screen behind the dialog undimmed.
		lp.dimAmount = 0f;
		getWindow().setAttributes(lp);
  }
}
