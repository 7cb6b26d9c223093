package com.alvinia.wheel;

public interface OnWheelScrollListener {
    /**
     * 滚动时呼叫
     * 
     * @param wheel
     *            the wheel view.这个wheel view .
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 调用wheel滚动完成
     * 
     * @param wheel
     *             the wheel view.这个wheel view .
     */
    void onScrollingFinished(WheelView wheel);
}
