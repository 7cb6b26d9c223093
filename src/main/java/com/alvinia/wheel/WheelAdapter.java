/*
 * Lets a wheel read item text by index, the item count and a maximum length.
 */
package com.alvinia.wheel;

public interface WheelAdapter {
	public String getItem(int index);

	public int getItemsCount();

	public int getMaximumLength();

}
