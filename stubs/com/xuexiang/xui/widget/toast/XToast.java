/*
 * Stand-in for XUI's styled toasts (not served by the registries): each kind is shown as a
 * platform Toast with the given message and duration.
 */
package com.xuexiang.xui.widget.toast;

import android.content.Context;
import android.widget.Toast;

public class XToast {

    public static Toast normal(Context context, CharSequence message) {
        return normal(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, int msgId) {
        return normal(context, context.getText(msgId), Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, int msgId, int duration) {
        return normal(context, context.getText(msgId), duration);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * Gives the same plain toast as normal, as do info, warning and error, so the colour and icon
     * that XUI gives each of these kinds are dropped.
     */
    public static Toast success(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast success(Context context, int msgId) {
        return normal(context, msgId);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return normal(context, message, duration);
    }

    public static Toast success(Context context, int msgId, int duration) {
        return normal(context, msgId, duration);
    }

    public static Toast info(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast info(Context context, int msgId) {
        return normal(context, msgId);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return normal(context, message, duration);
    }

    public static Toast info(Context context, int msgId, int duration) {
        return normal(context, msgId, duration);
    }

    public static Toast warning(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast warning(Context context, int msgId) {
        return normal(context, msgId);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return normal(context, message, duration);
    }

    public static Toast warning(Context context, int msgId, int duration) {
        return normal(context, msgId, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast error(Context context, int msgId) {
        return normal(context, msgId);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return normal(context, message, duration);
    }

    public static Toast error(Context context, int msgId, int duration) {
        return normal(context, msgId, duration);
    }
}
