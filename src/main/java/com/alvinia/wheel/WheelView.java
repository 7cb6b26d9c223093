/*
 * Draws the adapter's items in rows of itemHeight, with the current one in black over a band, and
 * turns vertical drags into changes of currentItem. setCurrentItem is the only place currentItem
 * changes, so clamping and listener calls happen there for both code and touch.
 */
package com.alvinia.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：竖向拖动选择一项。当前项在中间，上下各显示两项；每拖过半行就换一项，并通知
 * OnWheelChangedListener。
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final TextPaint itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint();
	private int itemHeight;

	private float lastY;
	/** How far the items are dragged off their places, in pixels. */
	private float dragOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		itemPaint.setTextSize(textSize);
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(textSize);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setColor(0x2a0981f0);
		// Each row is twice the text height (18sp); onMeasure, onDraw and the drag steps all use
		// it.
		itemHeight = (int) (textSize * 2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps the current item within the new items.
		setCurrentItem(currentItem);
		// The measured width depends on the adapter's longest item, so layout has to run again.
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * The index is held within the adapter's items.
	 */
	public void setCurrentItem(int index) {
		int count = adapter != null ? adapter.getItemsCount() : 0;
		if (index >= count) {
			// With no adapter or no items, count is 0, so index becomes -1 and then 0.
			index = count - 1;
		}
		if (index < 0) {
			index = 0;
		}
		// Listeners hear only real changes; a call with the current index just redraws.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter != null ? adapter.getMaximumLength() : 0;
		// Room for the longest item plus two digit widths; four-digit years get six widths of "0".
		int width = (int) (valuePaint.measureText("0") * (length + 2));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, centerPaint);
		if (adapter == null) {
			return;
		}
		// Ascent is negative and descent positive, so this shifts the baseline to put the text's
		// middle on the row's center.
		float textOffset = -(valuePaint.ascent() + valuePaint.descent()) / 2f;
		// Runs i from -3 to 3, one row past the visible ones on each side, so a row sliding in
		// during a drag is drawn.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text != null) {
				canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight + dragOffset + textOffset,
						i == 0 ? valuePaint : itemPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down brings earlier items to the middle, dragging up later ones.
			while (dragOffset > itemHeight / 2f && currentItem > 0) {
				// With itemHeight 100, a 130 px downward drag moves to the previous item with 30
				// px of offset left; each step also calls the listeners.
				dragOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (dragOffset < -itemHeight / 2f && currentItem < adapter.getItemsCount() - 1) {
				dragOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// At the first or last item the loops stop, so this keeps the offset within half a
			// row.
			dragOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, dragOffset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The offset is dropped on release, so the wheel snaps to whichever item is current.
			dragOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
