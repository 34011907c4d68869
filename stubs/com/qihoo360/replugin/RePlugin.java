/*
 * Stand-in for the RePlugin plug-in framework (not served by the registries): the host that loads
 * this app hands it its context; the app running on its own has none.
 */
package com.qihoo360.replugin;

import android.content.Context;

public class RePlugin {

    private static Context hostContext;

    /**
     * The host's part: called by the host once it has loaded the plug-in.
     */
    public static void attachHost(Context context) {
        hostContext = context;
    }

    public static Context getHostContext() {
        return hostContext;
    }
}
