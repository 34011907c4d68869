/*
 * Application entry point: when Android creates it, it stores itself in the static instance, then
 * starts the XUI framework with debug logs and opens the database through DatabaseUtil.
 */
package com.xa.xyj;

import android.app.Application;

import com.xa.xyj.db.DatabaseUtil;
import com.xuexiang.xui.XUI;

public class BleApp extends Application {

    public static BleApp instance = null;

    public static BleApp getInstance() {
        if(instance==null){
            instance = new BleApp();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        XUI.init(this); //初始化UI框架
        XUI.debug(true);  //开启UI框架调试日志 生成环境最好关闭掉 ，
        DatabaseUtil.build().initDatabase(this);
    }
}
