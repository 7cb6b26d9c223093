package com.alvinia.residemenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * An activity that hosts a SlidingMenu implements this. It sets the view shown behind the main
 * content and opens or closes the menu. The three setBehindContentView overloads take a view with
 * layout params, a layout resource ID, or a bare view. The show and toggle calls move the menu
 * between its open and closed states.
 */
public interface SlidingActivityBase {

	/**
	 * Set the above behind view.
	 * 
	 * @param view
	 *            The above behind view.
	 * @param layoutParams
	 *            The layout parameters for the view.
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Set the Above view content from a layout resource. The resource will be
	 * inflated, adding all top-level views to the activity.
	 * 
	 * @param id
	 *            Resource ID to be inflated.
	 */
	public void setBehindContentView(int id);

	/**
	 * Set the above behind view content to an explicit view. This view is
	 * placed directly into the activity's view hierarchy. It can itself be a
	 * complex view hierarhcy.
	 * 
	 * @param view
	 *            The desired content to display.
	 */
	public void setBehindContentView(View view);

	/**
	 * @return The {@link SlidingMenu} view.
	 */
	SlidingMenu getSlidingMenu();

	/**
	 * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
	 */
	void toggle();

	/**
	 * Close the SlidingMenu and show the content view.
	 */
	void showContent();

	/**
	 * Open the SlidingMenu and show the menu view.
	 */
	void showMenu();

	/**
	 * Open the SlidingMenu and show the secondary (right) menu view. Will
	 * default to the regular menu if there is only one.
	 */
	void showSecondaryMenu();

	/**
	 * Control whether the ActionBar slides with the above view when using the
	 * {@link SlidingMenu#SLIDING_CONTENT} slide style. Disable if you have
	 * visual issues.
	 * 
	 * @param b
	 *            true if you want the ActionBar to slide, false if it should
	 *            remain still.
	 */
	void setSlidingActionBarEnabled(boolean b);
}
