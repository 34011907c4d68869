/*
 * Stand-in for the XUI UI framework (not served by the registries): keeps the application context
 * that the toasts are shown with.
 */
package com.xuexiang.xui;

import android.app.Application;
import android.content.Context;

public class XUI {

    private static Application sContext;
    private static boolean sDebug;

    public static void init(Application context) {
        sContext = context;
    }

    public static void debug(boolean isDebug) {
        sDebug = isDebug;
    }

    public static Context getContext() {
        // This gives null before init, while XUI throws.
        return sContext;
    }
}
