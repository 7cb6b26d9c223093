/*
 * Builds a year, month and day picker: onCreate fills the three WheelViews from the values given
 * to the constructor, and any turn of the year or month wheel rebuilds the day wheel so it holds
 * the right number of days. Confirm reads the wheel indexes back as texts and passes them to the
 * listener, with the hour and minute handed in unchanged; both buttons close the dialog.
 */
package com.alvinia.wheel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvinia.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 日期选择对话框：年、月、日三个滚轮，确定后把选中的日期交给 PriorityListener。
 * 年份从 START_YEAR 到给定的年份；日的个数随年、月变化。月、日、时、分都补成两位。
 */
public class BirthDateDialog extends Dialog implements View.OnClickListener {

	/**
	 * Year wheel index i stands for year 1900 + i, so index 124 is 2024.
	 */
	private static final int START_YEAR = 1900;

	public interface PriorityListener {
		void refreshPriorityUI(String year, String month, String day, String hours, String mins);
	}

	private PriorityListener listener;
	/**
	 * Hour and minute have no wheel; they only pass through to refreshPriorityUI.
	 */
	private int curYear, curMonth, curDay, curHour, curMinute;
	private int width;
	private String title;

	private WheelView wvYear, wvMonth, wvDay;

	/**
	 * month runs from 1 to 12. The second and the height are not used; the dialog is as wide as
	 * width and as high as its wheels.
	 */
	public BirthDateDialog(Context context, PriorityListener listener, int year, int month, int day,
			int hour, int minute, int second, int width, int height, String title) {
		super(context);
		this.listener = listener;
		this.curYear = year;
		this.curMonth = month;
		this.curDay = day;
		this.curHour = hour;
		this.curMinute = minute;
		this.width = width;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_select_wheel);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		getWindow().setAttributes(lp);

		((TextView) findViewById(R.id.diaolog_title_tv)).setText(title);
		wvYear = (WheelView) findViewById(R.id.year);
		wvMonth = (WheelView) findViewById(R.id.month);
		wvDay = (WheelView) findViewById(R.id.day);

		// The year range ends at the given year and never below 1900; a year before 1900 leaves a
		// single item, and setCurrentItem clamps the negative index to 0.
		wvYear.setAdapter(new NumericAdapter(START_YEAR, Math.max(curYear, START_YEAR)));
		wvYear.setCurrentItem(curYear - START_YEAR);
		wvMonth.setAdapter(new NumericAdapter(1, 12));
		wvMonth.setCurrentItem(curMonth - 1);
		// The day wheel needs its adapter before setCurrentItem, or the index is clamped against
		// zero items to 0.
		updateDays();
		wvDay.setCurrentItem(curDay - 1);

		OnWheelChangedListener changedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// Only year and month change how many days there are, so the day wheel needs no listener.
		wvYear.addChangingListener(changedListener);
		wvMonth.addChangingListener(changedListener);

		findViewById(R.id.confirm_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	/**
	 * 根据年、月设置日的个数
	 */
	private void updateDays() {
		// Calendar months start at 0, as the month wheel's index does, so index 1 is February; in
		// 2024 that gives 29 days.
		Calendar calendar = new GregorianCalendar(START_YEAR + wvYear.getCurrentItem(),
				wvMonth.getCurrentItem(), 1);
		wvDay.setAdapter(new NumericAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	@Override
	public void onClick(View v) {
		// Cancel, or a null listener, only closes the dialog.
		if (v.getId() == R.id.confirm_btn && listener != null) {
			listener.refreshPriorityUI(String.valueOf(START_YEAR + wvYear.getCurrentItem()),
					twoDigits(wvMonth.getCurrentItem() + 1), twoDigits(wvDay.getCurrentItem() + 1),
					twoDigits(curHour), twoDigits(curMinute));
		}
		dismiss();
	}

	private static String twoDigits(int value) {
		return String.format("%02d", value);
	}

	/**
	 * The numbers from min to max, months and days with two digits.
	 */
	private static class NumericAdapter implements WheelAdapter {

		private final int min;
		private final int max;

		NumericAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public String getItem(int index) {
			return index >= 0 && index < getItemsCount() ? twoDigits(min + index) : null;
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public int getMaximumLength() {
			return Math.max(String.valueOf(max).length(), 2);
		}
	}
}
