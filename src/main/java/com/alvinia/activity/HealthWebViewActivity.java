/*
 * Opens a web page whose address and title arrive as the intent extras "url" and "title". init
 * sets the title bar, loads the page, prefers cached content over the network, and keeps followed
 * links inside this same WebView. The back button closes the screen.
 */
package com.alvinia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinia.R;

/**
 * 加载传入的URL
 */
public class HealthWebViewActivity extends BaseActivity {

	private WebView wvHealth;
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private String url;
	private String title;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_webview);
		// Either extra may be null when the caller omits it; both are used as they are.
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title"); 
		init();
	}
 
	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		wvHealth = (WebView) findViewById(R.id.wv_health);
		wvHealth.loadUrl(url);

		/**优先使用缓存，无缓存时再请求网络*/
        WebSettings ws = wvHealth.getSettings();
        // Cached copies are used even when stale, and the network is only used when nothing is
        // cached.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		/** 设置web视图客户端 */
		wvHealth.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		}); 
		ibTitleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
 
}
