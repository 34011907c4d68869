/*
 * Listens for one broadcast action that carries user data as JSON in the "userJzPut" extra, and
 * ignores every other action. The text is parsed with Gson into YjUserInfo. If it has a phone
 * number, that phone and a name are handed to MMKVUtil.initLoginNameAndPhone, which records who is
 * logged in.
 */
package com.xa.xyj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.xa.xyj.bean.YjUserInfo;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.StringUtils;

public class YunJingBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "YunJingBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 以json格式传输的用户信息
        if ("com.xinan.police.userJzPut".equals(intent.getAction())) {
            // 从Intent中获取用户信息
            String value = intent.getStringExtra("userJzPut");
            // A missing or empty extra is skipped before Gson is called, so nothing is parsed or
            // stored.
            if (StringUtils.isNotEmpty(value)) {
                Log.i(TAG, "value: " + value);
                Gson gson = new Gson();
                YjUserInfo userInfo = gson.fromJson(value, YjUserInfo.class);
                if (StringUtils.isNotEmpty(userInfo.getPhone())) {
                    String name = userInfo.getName();
                    // When the name is empty, the phone number is used in its place, so the stored
                    // login name is never empty.
                    if (StringUtils.isEmpty(name)) {
                        name = userInfo.getPhone();
                    }

                    // ************************************** 初始化登录人名字与手机号码 **************************************
                    MMKVUtil.initLoginNameAndPhone(name, userInfo.getPhone());
                }
            }
        }
    }


}
