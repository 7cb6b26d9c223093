package com.alvinia.wheel;

/**
 * Listeners get both values, so they can act on the step taken without keeping their own copy of
 * the last value.
 */
public interface OnWheelChangedListener {
    /**
     * 返回选定新值的通知。在WheelView 变化时调用这个
     * @param wheel 
     *            这个WheelView
     * @param oldValue
     *            the old value of current item
     * @param newValue
     *            the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
