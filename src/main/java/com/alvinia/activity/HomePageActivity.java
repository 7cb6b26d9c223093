/*
 * Builds the home screen as a SlidingMenu whose content is the home layout and whose menu is the
 * menu_frame layout, each filled by a fragment. onCreate must assign mSlidingMenu before
 * setBehindContentView, since every overload of it hands its view to mSlidingMenu. It must also
 * call setContentView before the fragment transaction and init, because both look up views inside
 * that content. The SlidingActivityBase methods forward to the menu; the title's left button
 * toggles it and the right one opens the family member list.
 */
package com.alvinia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.residemenu.ContentFragment;
import com.alvinia.residemenu.MenuFragment;
import com.alvinia.residemenu.SlidingActivityBase;
import com.alvinia.residemenu.SlidingMenu;
import com.alvinia.setting.c_window;

/**
 * @note 首页：主界面在上，左滑菜单在下
 * 
 */
public class HomePageActivity extends FragmentActivity implements SlidingActivityBase, View.OnClickListener {

	private SlidingMenu mSlidingMenu;

	private ContentFragment content;
	private MenuFragment menu;

	//标题
	private ImageButton ibTitleLeft;
	private ImageButton ibTitleRight;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		mSlidingMenu = (SlidingMenu) LayoutInflater.from(this).inflate(R.layout.slidingmenumain, null);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// With attachToRoot false the inflater only gives the view the sliding menu's layout
		// params, so setContent does the single addView.
		mSlidingMenu.setContent(LayoutInflater.from(this).inflate(R.layout.activity_home_page, mSlidingMenu, false));
		setBehindContentView(R.layout.menu_frame);
		setContentView(mSlidingMenu);

		content = new ContentFragment();
		menu = new MenuFragment();
		// Fills the two containers the layouts inflated above provide; run before they are in the
		// window, the lookups would find nothing.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, content)
				.replace(R.id.menu_frame, menu).commit();
		init();
	}

	/**
	 * 功能：初始化控件
	 */
	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		ibTitleRight = (ImageButton) findViewById(R.id.ib_title_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.app_name));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_menu);
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTitleRight.setBackgroundResource(R.drawable.btn_add_user);

		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			// Slides the content right to uncover the menu, or back to cover it.
			toggle();
		} else if (v == ibTitleRight) {
			//家庭成员
			Intent mIntent = new Intent(this, FamilyListActivity.class);
			c_window.show_activity(this, false, mIntent, R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		// setMenu puts the view beneath the content and keeps it invisible until the menu is
		// shown.
		mSlidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(int id) {
		// Inflated against the sliding menu without attaching, so setMenu stays the one place the
		// view is added.
		setBehindContentView(LayoutInflater.from(this).inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * There is only the one menu.
	 */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * The window has no action bar, so there is nothing to slide with the content.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}
}
