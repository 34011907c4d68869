package com.xa.xyj;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.qihoo360.replugin.RePlugin;

/**
 * The host app's part, and no more: it loads the plug-in (hands RePlugin its context) and answers
 * the plug-in's query for the logged-in user.
 */
public class Host {

    /**
     * RePlugin gets the app as host context before anything else. The receiver then answers only
     * broadcasts with action HAO_PENG2.
     */
    public static void load(Application app, String name, String phone) {
        RePlugin.attachHost(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other request types are ignored, and no reply is sent for them.
                if ("userData".equals(intent.getStringExtra("type"))) {
                    JsonObject user = new JsonObject();
                    user.addProperty("name", name);
                    user.addProperty("phone", phone);
                    // The reply goes to the action named in the "broadcast" extra, as a JSON
                    // string under "userJzPut". Its keys "name" and "phone" match YjUserInfo's
                    // serialized names.
                    context.sendBroadcast(new Intent(intent.getStringExtra("broadcast")).putExtra("userJzPut", user.toString()));
                }
            }
        }, new IntentFilter("HAO_PENG2"));
    }
}
