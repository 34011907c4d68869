/*
 * Static shortcuts for showing XUI XToast messages in five styles: normal, success, info, warning
 * and error. Each style takes either text or a string resource id, with an optional duration.
 * Every call uses XUI.getContext(), so XUI must be initialized before any toast is shown.
 */
package com.xa.xyj.util;

import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.toast.XToast;

/**
 * <pre>
 *     desc   : 临时吐司工具类
 * </pre>
 */

public final class XuiToastUtils {

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private XuiToastUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void toast(CharSequence message) {
        XToast.normal(XUI.getContext(), message).show();
    }

    public static void toast(int msgId) {
        XToast.normal(XUI.getContext(), msgId).show();
    }

    /**
     * The duration is passed to XToast unchanged.
     */
    public static void toast(CharSequence message, int duration) {
        XToast.normal(XUI.getContext(), message, duration).show();
    }

    public static void toast(int msgId, int duration) {
        XToast.normal(XUI.getContext(), msgId, duration).show();
    }

    public static void success(CharSequence message) {
        XToast.success(XUI.getContext(), message).show();
    }

    public static void success(int msgId) {
        XToast.success(XUI.getContext(), msgId).show();
    }

    public static void success(CharSequence message, int duration) {
        XToast.success(XUI.getContext(), message, duration).show();
    }

    public static void success(int msgId, int duration) {
        XToast.success(XUI.getContext(), msgId, duration).show();
    }

    public static void info(CharSequence message) {
        XToast.info(XUI.getContext(), message).show();
    }

    public static void info(int msgId) {
        XToast.info(XUI.getContext(), msgId).show();
    }

    public static void info(CharSequence message, int duration) {
        XToast.info(XUI.getContext(), message, duration).show();
    }

    public static void info(int msgId, int duration) {
        XToast.info(XUI.getContext(), msgId, duration).show();
    }

    public static void warning(CharSequence message) {
        XToast.warning(XUI.getContext(), message).show();
    }

    public static void warning(int msgId) {
        XToast.warning(XUI.getContext(), msgId).show();
    }

    public static void warning(CharSequence message, int duration) {
        XToast.warning(XUI.getContext(), message, duration).show();
    }

    public static void warning(int msgId, int duration) {
        XToast.warning(XUI.getContext(), msgId, duration).show();
    }

    public static void error(CharSequence message) {
        XToast.error(XUI.getContext(), message).show();
    }

    /**
     * Shows the exception's message text, which can be null for an exception created without one.
     */
    public static void error(Exception exception) {
        XToast.error(XUI.getContext(), exception.getMessage()).show();
    }

    public static void error(int msgId) {
        XToast.error(XUI.getContext(), msgId).show();
    }

    public static void error(CharSequence message, int duration) {
        XToast.error(XUI.getContext(), message, duration).show();
    }

    public static void error(int msgId, int duration) {
        XToast.error(XUI.getContext(), msgId, duration).show();
    }

}
