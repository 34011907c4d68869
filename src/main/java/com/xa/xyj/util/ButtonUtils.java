/*
 * Filters repeated taps using process-wide static state that remembers only the last button id and
 * the time it was accepted.
 */
package com.xa.xyj.util;

/**
 * 防止按钮快速重复点击
 */
public class ButtonUtils {

    private static final long DIFF = 1000;
    private static long lastClickTime = 0;
    private static int lastButtonId = -1;

    /**
     * 同一按钮在 DIFF 毫秒内再次点击视为重复点击
     */
    public static boolean isFastDoubleClick(int buttonId) {
        long time = System.currentTimeMillis();
        // With id 5 accepted at 0 ms, another tap on 5 at 999 ms is a repeat, and one at 1000 ms
        // passes. A repeat leaves lastClickTime alone, so taps at 0, 600 and 1100 ms let the last
        // one through.
        if (lastButtonId == buttonId && time - lastClickTime < DIFF) {
            return true;
        }
        lastClickTime = time;
        lastButtonId = buttonId;
        return false;
    }
}
