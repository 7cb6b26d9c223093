package com.alvinia.residemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the content above and the menu behind it. Showing the menu slides the content to the right
 * until only the behind offset of it is left on screen, uncovering the menu on the left; showing
 * the content slides it back and hides the menu.
 */
public class SlidingMenu extends ViewGroup {

	private static final int SLIDE_DURATION = 250;

	private View mContent;
	private View mMenu;
	private int mBehindOffset;
	private boolean mMenuShowing;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置上层的内容
	 */
	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(mContent);
	}

	/**
	 * 设置下层的菜单
	 */
	public void setMenu(View view) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		// Added first, so it lies below the content.
		addView(mMenu, 0);
		// Kept invisible unless the menu is showing, so it is neither drawn nor touched behind the
		// content.
		mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The width of the content that stays on screen while the menu shows.
	 */
	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resID);
		// The offset sets the menu's width, so the menu must be measured again.
		requestLayout();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		mMenuShowing = true;
		// Made visible before the slide so it is uncovered as the content moves.
		if (mMenu != null) {
			mMenu.setVisibility(View.VISIBLE);
		}
		slide();
	}

	public void showContent() {
		mMenuShowing = false;
		slide();
	}

	private int getMenuWidth() {
		// A 1080 px view with a 120 px offset gives a 960 px menu. The width is never negative.
		return Math.max(getWidth() - mBehindOffset, 0);
	}

	private void slide() {
		if (mContent == null) {
			return;
		}
		// Cancelled first so that a toggle during a slide starts from where the content is now.
		mContent.animate().cancel();
		mContent.animate().translationX(mMenuShowing ? getMenuWidth() : 0)
				.setDuration(SLIDE_DURATION).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Checked when the slide ends, since a showMenu during the slide back sets
						// the flag again and the menu must stay visible.
						if (!mMenuShowing && mMenu != null) {
							mMenu.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
		if (mMenu != null) {
			// As wide as the slide distance, so it fills exactly the part the content uncovers.
			mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(width - mBehindOffset, 0),
					MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mMenu != null) {
			mMenu.layout(0, 0, mMenu.getMeasuredWidth(), b - t);
		}
		if (mContent != null) {
			// Always laid out full width at 0. Only translationX reflects whether the menu shows.
			mContent.layout(0, 0, r - l, b - t);
			// A new size moves the content straight to where the current state puts it.
			if (changed) {
				mContent.animate().cancel();
				mContent.setTranslationX(mMenuShowing ? getMenuWidth() : 0);
			}
		}
	}
}
