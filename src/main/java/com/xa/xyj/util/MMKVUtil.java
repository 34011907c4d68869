/*
 * Keeps app-wide login and device state in static fields and wraps a multi-process MMKV store with
 * typed put and get. The store opens lazily on the first put or get, using the RePlugin host
 * context when one exists. initHostUser reloads the saved login name and phone from SPUtils, reads
 * device info, starts speech, registers YunJingBroadcastReceiver and, 300 ms later, broadcasts a
 * request for user data. initLoginNameAndPhone updates and persists the login pair, and
 * unregisterReceiver undoes the speech and receiver setup.
 */
package com.xa.xyj.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.qihoo360.replugin.RePlugin;
import com.tencent.mmkv.MMKV;
import com.xa.xyj.BleApp;
import com.xa.xyj.receiver.YunJingBroadcastReceiver;

public class MMKVUtil {

    public static final String TAG = "MMKVUtil";

    public static YunJingBroadcastReceiver receiver;

    public static boolean isPlugin = true;

    public static MMKV mv;

    public static String name = "";

    public static String phone = "";

    public static String androidId;

    public static String androidName;

    public static String VER = "V:1.0.10";

    public static int androidCode;


    public static String model;

    /**
     * Only the first call initializes MMKV and opens the store; later calls find mv set and return
     * at once. The RePlugin host context is preferred, and BleApp's instance is used when there is
     * no host.
     */
    public static void init() {
        if (mv == null) {
            if (RePlugin.getHostContext() == null) {
                MMKV.initialize(BleApp.getInstance());
            } else {
                MMKV.initialize(RePlugin.getHostContext());
            }
            // MULTI_PROCESS_MODE lets other processes that open the "xa-xyj-data" store see each
            // other's writes.
            mv = MMKV.mmkvWithID("xa-xyj-data", MMKV.MULTI_PROCESS_MODE);
        }
    }

    /**
     * The encode overload is picked from the runtime type of t. A null value or any other type
     * writes nothing and leaves the key unchanged.
     */
    public static <T> void put(String key, T t) {
        init();
        if (t instanceof String) {
            mv.encode(key, t.toString());
            return;
        }
        if (t instanceof Integer) {
            mv.encode(key, (Integer) t);
            return;
        }
        if (t instanceof Long) {
            mv.encode(key, (Long) t);
            return;
        }
        if (t instanceof Boolean) {
            mv.encode(key, (Boolean) t);
            return;
        }
        if (t instanceof Float) {
            mv.encode(key, (Float) t);
            return;
        }
        if (t instanceof Double) {
            mv.encode(key, (Double) t);
        }
    }

    /**
     * The default's runtime type selects the decoder, so get(k, 0) reads an int and get(k, 0L)
     * reads a long. A null or unsupported default returns null without reading.
     */
    public static <T> T get(String key, T t) {
        init();
        if (t instanceof String) {
            return (T) mv.decodeString(key, t.toString());
        }
        if (t instanceof Integer) {
            return (T) (Integer) mv.decodeInt(key, (Integer) t);
        }
        if (t instanceof Long) {
            return (T) (Long) mv.decodeLong(key, (Long) t);
        }
        if (t instanceof Boolean) {
            return (T) (Boolean) mv.decodeBool(key, (Boolean) t);
        }
        if (t instanceof Float) {
            return (T) (Float) mv.decodeFloat(key, (Float) t);
        }
        if (t instanceof Double) {
            return (T) (Double) mv.decodeDouble(key, (Double) t);
        }
        return null;
    }


    /**
     * The pair goes through SPUtils rather than the MMKV store, so initHostUser can read it back
     * on the next start.
     */
    public static void initLoginNameAndPhone(String name, String phone) {
        MMKVUtil.name = name;
        MMKVUtil.phone = phone;

        SPUtils.put("yj-login-name", MMKVUtil.name);
        SPUtils.put("yj-login-phone", MMKVUtil.phone);

        Log.i(TAG, "登录用户刷新 name: " + MMKVUtil.name + " phone: " + MMKVUtil.phone);
    }

    public static void initHostUser(Activity activity) {
        try {
            // 语音初始化
            SpeakUtils.build().initTTS();

            name = SPUtils.get("yj-login-name", "");
            phone = SPUtils.get("yj-login-phone", "");

            Log.i(TAG, "历史登录用户刷新 name: " + name + " phone: " + phone);

            androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            androidName = Build.VERSION.RELEASE;
            androidCode = Build.VERSION.SDK_INT;
            model = Build.MODEL;

            // Each call creates a new receiver and replaces the static one, and that receiver is
            // the one unregisterReceiver removes.
            receiver = new YunJingBroadcastReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.xinan.police.userJzPut");
            // Android 13 起仅接收本应用(宿主进程)发出的用户信息广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            Log.i(TAG, "--------------------------> 注册用户信息接收广播");

            // new Handler() binds to the calling thread's Looper, so this method needs such a
            // thread. The query is posted after registration, so a reply on the registered action
            // can arrive.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("HAO_PENG2");
                    intent.putExtra("type", "userData");
                    // This extra carries the same action string the receiver was registered for.
                    intent.putExtra("broadcast", "com.xinan.police.userJzPut");
                    activity.sendBroadcast(intent);
                    Log.i(TAG, "--------------------------> 发送广播查询用户信息");
                }
            }, 300);


        } catch (Exception e) {
            // A failure in any earlier step is only printed, and the steps after it in the try
            // block are skipped.
            e.printStackTrace();
        }

    }


    /**
     * Reverses initHostUser. Speech is stopped first, then the receiver is unregistered if one was
     * created.
     */
    public static void unregisterReceiver(Activity activity) {
        // 语音销毁
        SpeakUtils.build().shutdown();
        if (receiver != null) {
            Log.i(TAG, "--------------------------> 注销用户信息接收广播");
            activity.unregisterReceiver(receiver);
        }
    }


}
