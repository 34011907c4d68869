/*
 * Keeps blood pressure and heart rate readings (XYInfo) and the people they were taken for
 * (UserInfo) in step between the local database and an HTTP record server. Each request is sent
 * asynchronously with OkHttp. Most server responses are written through DatabaseUtil with an
 * offline flag, which marks rows the server has not yet accepted. initOnlineData later walks both
 * tables and re-sends every offline row, one request at a time, using the static cursor and list
 * snapshots. The login identity comes from MMKVUtil.name and MMKVUtil.phone, and RefreshData
 * callbacks tell callers that a step has finished.
 */
package com.xa.xyj.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xa.xyj.bean.InitMeasureResponseData;
import com.xa.xyj.bean.InitResponseData;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.user.UserInfo;
import com.xa.xyj.db.xy.XYInfo;
import com.xa.xyj.util.time.TimeUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {

    private static final String TAG = "HttpUtils";
    /**
     * Index into userInfoList during the user phase of a replay, then into xyInfoList during the
     * measurement phase. It is reset to 0 between the phases and by initOnlineData.
     */
    private static int position;
    /**
     * Snapshot of every stored user row, taken once by initOnlineData. The replay reads and
     * mutates these objects rather than querying again.
     */
    private static List<UserInfo> userInfoList;
    /**
     * Snapshot of every stored measurement row, walked after the user phase finishes.
     */
    private static List<XYInfo> xyInfoList;

    /**
     * Returns true when there is no active network or it is not connected. Each public request
     * method checks this first, so an offline device never builds a request.
     */
    private static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();
    }

    /**
     * 绑定蓝牙
     *
     * @param context
     * @param btMac
     */
    public static void bindBt(Context context, String btMac) {
        // The request goes out only when at least one of name or phone is set, a MAC is given and
        // the network is up. Each early exit only logs and changes no state.
        if (StringUtils.isEmpty(MMKVUtil.name) && StringUtils.isEmpty(MMKVUtil.phone)) {
            Log.e(TAG, "离线用户,无需绑定");
            return;
        }

        if (StringUtils.isEmpty(btMac)) {
            Log.e(TAG, "蓝牙未连接,无需绑定");
            return;
        }

        if (isNetworkUnavailable(context)) {
            Log.e(TAG, "网络连接异常");
            return;
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("name", MMKVUtil.name);
        builder.add("phone", MMKVUtil.phone);
        // token, umtoken and factory are always sent as empty strings.
        builder.add("token", "");
        builder.add("umtoken", "");
        builder.add("factory", "");
        builder.add("mac", btMac);

        Log.e(TAG, "绑定 name: " + MMKVUtil.name + " phone: " + MMKVUtil.phone + " btMac: " + btMac);

        FormBody body = builder.build();

        // Fire-and-forget: nothing is stored locally and the result is only logged.
        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/bind").post(body).build());
        // OkHttp runs these callbacks on its own worker thread, not on the thread that called this
        // method.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "绑定异常: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e(TAG, "绑定结果: " + response.toString());
                // The body is never read, so closing the response releases the connection.
                response.close();
            }
        });
    }

    /**
     * Downloads the login user's recent records and stores them as online rows, then always
     * continues into initUserData. refreshData is therefore fired directly only on the no-network
     * and failure paths; otherwise initUserData fires it.
     */
    public static void initBtData(Context context, RefreshData refreshData) {
        if (isNetworkUnavailable(context)) {
            Log.e(TAG, "网络连接异常");
            if (refreshData != null) {
                refreshData.refreshData();
            }
            return;
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("phone", MMKVUtil.phone);
        Log.e(TAG, "请求人: " + MMKVUtil.phone);

        FormBody body = builder.build();

        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/queryByUserPhone").post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "请求异常: " + e.getMessage());
                if (refreshData != null) {
                    refreshData.refreshData();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // If the status is not successful or the body is null, nothing is parsed, but
                    // the flow still reaches initUserData.
                    String result = "";
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            result = responseBody.string();
                            Log.e(TAG, "请求结果: " + result);

                            // Gson returns null for an empty body, which the null check below
                            // absorbs.
                            InitResponseData initResponseData = new Gson().fromJson(result, InitResponseData.class);
                            if (initResponseData != null && initResponseData.getCode() == 200) {
                                List<InitResponseData.Data> dataList = initResponseData.getDataList();

                                if (dataList != null && dataList.size() > 0) {
                                    // The outer list groups records; only each group's recent
                                    // records become measurement rows.
                                    for (InitResponseData.Data data : dataList) {
                                        Log.e(TAG, "请求 data: " + new Gson().toJson(data));

                                        List<InitResponseData.RecentRecord> recentRecordList = data.getRecentRecords();
                                        if (recentRecordList != null && recentRecordList.size() > 0) {
                                            for (InitResponseData.RecentRecord recentRecord : recentRecordList) {
                                                Log.e(TAG, "请求 recentRecord: " + new Gson().toJson(recentRecord));
                                                // The login identity and device fields come from
                                                // MMKVUtil, not from the server. The three pressure
                                                // and rate strings are parsed into ints.
                                                XYInfo xyInfo = new XYInfo(
                                                        MMKVUtil.name,
                                                        MMKVUtil.phone,
                                                        recentRecord.getName(),
                                                        recentRecord.getPhone(),
                                                        recentRecord.getMacAddress(),
                                                        Integer.parseInt(recentRecord.getHighPressure()),
                                                        Integer.parseInt(recentRecord.getLowPressure()),
                                                        Integer.parseInt(recentRecord.getHeartRate()),
                                                        recentRecord.getClTime(),
                                                        MMKVUtil.androidId,
                                                        MMKVUtil.model,
                                                        String.valueOf(MMKVUtil.androidCode),
                                                        "");
                                                // A record that came from the server is already
                                                // uploaded, so it is saved as online. Passing a null
                                                // callback avoids one refresh per row.
                                                xyInfo.setOffline(false);
                                                saveOfflineXyInfo(xyInfo, null);
                                            }
                                        }
                                    }
                                }

                                // After import, the user name and phone of the record DatabaseUtil
                                // returns for the login phone are cached in SPUtils. For phone
                                // "123" the keys are "xa-xyj-user-name-123" and
                                // "xa-xyj-user-phone-123".
                                XYInfo xyInfo = DatabaseUtil.build().xyInfo(MMKVUtil.phone);
                                if (xyInfo != null) {
                                    SPUtils.put("xa-xyj-user-name-" + MMKVUtil.phone, xyInfo.getUser_name());
                                    SPUtils.put("xa-xyj-user-phone-" + MMKVUtil.phone, xyInfo.getUser_phone());
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs for successful, unsuccessful and unparsable responses alike, so the user
                // list is always fetched after the records.
                initUserData(context, refreshData);
            }
        });
    }

    /**
     * Fetches every measurement taken for the login phone. For each result it stores both the
     * measured person and the reading as online rows, then fires refreshData once.
     */
    public static void initMeasureData(Context context, RefreshData refreshData) {
        if (isNetworkUnavailable(context)) {
            Log.e(TAG, "网络连接异常");
            if (refreshData != null) {
                refreshData.refreshData();
            }
            return;
        }

        // Stops only when both name and phone are empty; one of them being set is enough to
        // continue.
        if (StringUtils.isEmpty(MMKVUtil.name) && StringUtils.isEmpty(MMKVUtil.phone)) {
            Log.e(TAG, "用户未登录");
            if (refreshData != null) {
                refreshData.refreshData();
            }
            return;
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("clPersonPhone", MMKVUtil.phone);
        Log.e(TAG, "测量人: " + MMKVUtil.phone);

        FormBody body = builder.build();

        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/queryClRecords").post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "测量结果查询异常: " + e.getMessage());
                if (refreshData != null) {
                    refreshData.refreshData();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String result = "";
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            result = responseBody.string();
                            Log.e(TAG, "测量结果查询: " + result);

                            InitMeasureResponseData initMeasureResponseData = new Gson().fromJson(result, InitMeasureResponseData.class);
                            if (initMeasureResponseData != null && initMeasureResponseData.getCode() == 200) {
                                List<InitMeasureResponseData.Data> dataList = initMeasureResponseData.getDataList();

                                if (dataList != null && dataList.size() > 0) {
                                    for (InitMeasureResponseData.Data data : dataList) {
                                        Log.e(TAG, "测量结果 data: " + new Gson().toJson(data));
                                        // The person row is stamped with the current time in
                                        // "yyyy-MM-dd HH:mm:ss". If a matching row already exists,
                                        // saveOfflineUserInfo copies only the name and offline
                                        // flag, so the stored time is kept.
                                        UserInfo userInfo = new UserInfo(
                                                MMKVUtil.name,
                                                MMKVUtil.phone,
                                                data.getName(),
                                                data.getPhone(),
                                                TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"),
                                                "");
                                        userInfo.setOffline(false);
                                        saveOfflineUserInfo(userInfo, null);

                                        // The same response entry also becomes a reading. It is
                                        // keyed by its MAC and measurement time, so fetching the
                                        // same result twice updates the row instead of duplicating
                                        // it.
                                        XYInfo xyInfo = new XYInfo(
                                                MMKVUtil.name,
                                                MMKVUtil.phone,
                                                data.getName(),
                                                data.getPhone(),
                                                data.getMacAddress(),
                                                Integer.parseInt(data.getHighPressure()),
                                                Integer.parseInt(data.getLowPressure()),
                                                Integer.parseInt(data.getHeartRate()),
                                                data.getClTime(),
                                                MMKVUtil.androidId,
                                                MMKVUtil.model,
                                                String.valueOf(MMKVUtil.androidCode),
                                                "");
                                        xyInfo.setOffline(false);
                                        saveOfflineXyInfo(xyInfo, null);
                                    }
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Fired after all rows are saved, and also when the status was unsuccessful or
                // parsing failed.
                if (refreshData != null) {
                    refreshData.refreshData();
                }
            }
        });
    }

    /**
     * 上传蓝牙测量结果
     *
     * @param context
     * @param xyInfo
     * @param refreshData
     */
    public static void sendBtMeasure(Context context, XYInfo xyInfo, RefreshData refreshData) {
        // Without a network the reading is kept as offline. saveOfflineXyInfo still fires
        // refreshData, so a replay waiting on this call moves on.
        if (isNetworkUnavailable(context)) {
            Log.e(TAG, "网络连接异常");
            xyInfo.setOffline(true);
            saveOfflineXyInfo(xyInfo, refreshData);
            return;
        }

        if (StringUtils.isEmpty(MMKVUtil.name) && StringUtils.isEmpty(MMKVUtil.phone)) {
            Log.e(TAG, "用户未登录");
            xyInfo.setOffline(true);
            saveOfflineXyInfo(xyInfo, refreshData);
            return;
        }

        // The owner is filled only when both fields are empty, so a reading recorded under an
        // earlier login keeps that owner. These fields are not in the form and only affect the
        // saved row.
        if (StringUtils.isEmpty(xyInfo.getLogin_name()) && StringUtils.isEmpty(xyInfo.getLogin_phone())) {
            xyInfo.setLogin_name(MMKVUtil.name);
            xyInfo.setLogin_phone(MMKVUtil.phone);
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        // The form carries the measured person's name and phone, the three values, the time, the
        // device MAC and the phone's id, model and SDK code.
        builder.add("name", xyInfo.getUser_name());
        builder.add("phone", xyInfo.getUser_phone());
        builder.add("high", String.valueOf(xyInfo.getGy()));
        builder.add("low", String.valueOf(xyInfo.getDy()));
        builder.add("rate", String.valueOf(xyInfo.getXl()));
        builder.add("clTime", xyInfo.getTime());
        builder.add("mac", xyInfo.getBtMac());
        builder.add("androidId", xyInfo.getAndroid_id());
        builder.add("model", xyInfo.getAndroid_model());
        builder.add("sdk", xyInfo.getAndroid_code());

        Log.e(TAG, "请求: " + xyInfo.toString());

        FormBody body = builder.build();

        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/add").post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "请求异常: " + e.getMessage());
                xyInfo.setOffline(true);
                // A failed request stores the reading as offline, so the next initOnlineData sends
                // it again.
                saveOfflineXyInfo(xyInfo, refreshData);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "上传: " + response.toString());
                // A non-2xx status keeps the row offline for a later retry, and a 2xx status marks
                // it online. Both outcomes are saved and refreshData fires.
                xyInfo.setOffline(!response.isSuccessful());
                // Closed before saving, because the body is never read.
                response.close();
                saveOfflineXyInfo(xyInfo, refreshData);
            }
        });
    }

    /**
     * Looks up a stored reading by MAC and measurement time and inserts the new one when none
     * matches. Otherwise it copies only the offline flag and a missing owner onto the stored row;
     * the stored values are not replaced. Example: stored offline, new online gives an online row;
     * stored online, new offline gives an offline row; both offline changes nothing.
     */
    private static void saveOfflineXyInfo(XYInfo xyInfo, RefreshData refreshData) {
        XYInfo storedXyInfo = DatabaseUtil.build().xyInfo(xyInfo.getBtMac(), xyInfo.getTime());
        if (storedXyInfo != null) {
            // Already stored as offline and still offline: nothing to store, but the caller still goes on
            if (!(storedXyInfo.isOffline() && xyInfo.isOffline())) {
                if (StringUtils.isEmpty(storedXyInfo.getLogin_name()) && StringUtils.isEmpty(storedXyInfo.getLogin_phone())) {
                    storedXyInfo.setLogin_name(MMKVUtil.name);
                    storedXyInfo.setLogin_phone(MMKVUtil.phone);
                }
                storedXyInfo.setOffline(xyInfo.isOffline());
                DatabaseUtil.build().update(storedXyInfo);
            }
        } else {
            DatabaseUtil.build().insert(xyInfo);
        }
        // Fired on every branch, including the no-change case; the replay relies on this to
        // advance.
        if (refreshData != null) {
            refreshData.refreshData();
        }
    }

    /**
     * 获取用户列表
     *
     * @param context
     */
    public static void initUserData(Context context, RefreshData refreshData) {
        // Fetches the people measured under the login phone and stores each one as an online row,
        // then fires refreshData once. Like initMeasureData, it returns early on a missing network
        // or login and still fires refreshData.
        if (isNetworkUnavailable(context)) {
            Log.e(TAG, "网络连接异常");
            if (refreshData != null) {
                refreshData.refreshData();
            }
            return;
        }

        if (StringUtils.isEmpty(MMKVUtil.name) && StringUtils.isEmpty(MMKVUtil.phone)) {
            Log.e(TAG, "用户未登录");
            if (refreshData != null) {
                refreshData.refreshData();
            }
            return;
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("phone", MMKVUtil.phone);
        Log.e(TAG, "查询人: " + MMKVUtil.phone);

        FormBody body = builder.build();

        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/queryClPersonList").post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "查询异常: " + e.getMessage());
                if (refreshData != null) {
                    refreshData.refreshData();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String result = "";
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            result = responseBody.string();
                            Log.e(TAG, "查询结果: " + result);

                            InitResponseData initResponseData = new Gson().fromJson(result, InitResponseData.class);
                            if (initResponseData != null && initResponseData.getCode() == 200) {
                                List<InitResponseData.Data> dataList = initResponseData.getDataList();

                                if (dataList != null && dataList.size() > 0) {
                                    for (InitResponseData.Data data : dataList) {
                                        Log.e(TAG, "查询 data: " + new Gson().toJson(data));
                                        // Here the person's name and phone come from clName and
                                        // clPhone, not from name and phone as in the record
                                        // download.
                                        UserInfo userInfo = new UserInfo(
                                                MMKVUtil.name,
                                                MMKVUtil.phone,
                                                data.getClName(),
                                                data.getClPhone(),
                                                TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"),
                                                "");
                                        userInfo.setOffline(false);
                                        // With a null callback each row is saved silently; the
                                        // single refresh comes at the end.
                                        saveOfflineUserInfo(userInfo, null);
                                    }
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (refreshData != null) {
                    refreshData.refreshData();
                }
            }
        });
    }

    /**
     * Uploads one measured person and stores the result locally with the offline flag set from the
     * outcome. refreshData fires on every path through saveOfflineUserInfo.
     */
    public static void addUser(Context context, UserInfo userInfo, RefreshData refreshData) {
        if (isNetworkUnavailable(context)) {
            Log.e(TAG, "网络连接异常");
            userInfo.setOffline(true);
            saveOfflineUserInfo(userInfo, refreshData);
            return;
        }

        if (StringUtils.isEmpty(MMKVUtil.name) && StringUtils.isEmpty(MMKVUtil.phone)) {
            Log.e(TAG, "用户未登录");
            userInfo.setOffline(true);
            saveOfflineUserInfo(userInfo, refreshData);
            return;
        }

        // Fills the owner before the form is built, because addName and addPhone are sent from
        // these fields.
        if (StringUtils.isEmpty(userInfo.getLogin_name()) && StringUtils.isEmpty(userInfo.getLogin_phone())) {
            userInfo.setLogin_name(MMKVUtil.name);
            userInfo.setLogin_phone(MMKVUtil.phone);
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("addName", userInfo.getLogin_name());
        builder.add("addPhone", userInfo.getLogin_phone());
        builder.add("clName", userInfo.getName());
        builder.add("clPhone", userInfo.getPhone());

        Log.e(TAG, "添加用户: " + userInfo.toString());

        FormBody body = builder.build();

        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/addClPerson").post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "添加用户异常: " + e.getMessage());
                userInfo.setOffline(true);
                saveOfflineUserInfo(userInfo, refreshData);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e(TAG, "添加用户结果: " + response.toString());
                // A non-2xx status keeps the person offline so the replay tries again, and a 2xx
                // status marks it online.
                userInfo.setOffline(!response.isSuccessful());
                response.close();
                saveOfflineUserInfo(userInfo, refreshData);
            }
        });
    }

    /**
     * Asks the server to remove a measured person from the login phone's list. The local database
     * is not changed here; the outcome reaches the caller only as a success flag and a message.
     */
    public static void delUser(Context context, UserInfo userInfo, DelRefreshData delRefreshData) {
        if (isNetworkUnavailable(context)) {
            if (delRefreshData != null) {
                // Without a network the caller gets false with a retry message and no request is
                // sent.
                delRefreshData.refreshData(false,"网络连接异常,请重试");
            }
            return;
        }

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("addPhone", MMKVUtil.phone);
        builder.add("clPhone", userInfo.getPhone());

        Log.e(TAG, "用户: " + MMKVUtil.phone + " 删除: " + userInfo.getPhone());

        FormBody body = builder.build();

        Call call = client.newCall(new Request.Builder().url("http://records.example:18066/record/delClPerson").post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (delRefreshData != null) {
                    delRefreshData.refreshData(false,"删除用户异常,请重试");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (delRefreshData != null) {
                    // The success flag is the HTTP status alone; the body is not inspected.
                    delRefreshData.refreshData(response.isSuccessful(),response.isSuccessful() ? "删除用户成功" : "删除失败,请重试");
                }
                response.close();
            }
        });
    }

    private static void saveOfflineUserInfo(UserInfo userInfo, RefreshData refreshData) {
        // When DatabaseUtil finds a stored row for this entry, the update below runs even when
        // both rows are offline.
        UserInfo storedUserInfo = DatabaseUtil.build().userInfo(userInfo);
        if (storedUserInfo != null) {
            // The stored row takes the new name (a rename) and offline state, and the caller goes on
            storedUserInfo.setName(userInfo.getName());
            storedUserInfo.setOffline(userInfo.isOffline());
            DatabaseUtil.build().update(storedUserInfo);
        } else {
            // A row kept offline before any login has no login phone: it is taken over by this login
            storedUserInfo = DatabaseUtil.build().userInfo("", userInfo.getPhone());
            // Only a row with both owner fields empty is taken over. A row already owned by
            // another login falls through to insert.
            if (storedUserInfo != null
                    && StringUtils.isEmpty(storedUserInfo.getLogin_name())
                    && StringUtils.isEmpty(storedUserInfo.getLogin_phone())) {
                // Both still offline: nothing to store, but the caller still goes on
                if (!(storedUserInfo.isOffline() && userInfo.isOffline())) {
                    storedUserInfo.setLogin_name(userInfo.getLogin_name());
                    storedUserInfo.setLogin_phone(userInfo.getLogin_phone());
                    storedUserInfo.setName(userInfo.getName());
                    storedUserInfo.setOffline(userInfo.isOffline());
                    DatabaseUtil.build().update(storedUserInfo);
                }
            } else {
                // Reached when neither lookup matches or the fallback row already has an owner, so
                // a new row is added.
                DatabaseUtil.build().insert(userInfo);
            }
        }

        // Fired on every branch; the replay in sendOnlineUserInfoData advances only through this
        // call.
        if (refreshData != null) {
            refreshData.refreshData();
        }
    }

    /**
     * Replays offline rows: users first, then readings. Example: users [online, offline] and
     * readings [offline]. User 0 is skipped and position becomes 1. User 1 goes through addUser,
     * and its callback sees the last index, resets position to 0 and starts readings. Reading 0
     * goes through sendBtMeasure, and its callback sees the last index and fires refreshData once.
     */
    public static void initOnlineData(Context context, RefreshData refreshData) {
        position = 0;
        userInfoList = DatabaseUtil.build().userInfoList();
        xyInfoList = DatabaseUtil.build().xyInfoList();
        // Both lists are snapshotted before the walk starts, so rows saved during the walk are not
        // visited in this pass.
        sendOnlineUserInfoData(context, refreshData);
    }

    private static void sendOnlineUserInfoData(Context context, RefreshData refreshData) {
        if (userInfoList != null && userInfoList.size() > 0) {
            // Reads the row at the shared cursor. The list is non-empty here, and position stays
            // within 0..size-1 because it only grows while below the last index.
            UserInfo userInfo = userInfoList.get(position);

            // Sets the owner on the snapshot object before addUser builds its form.
            if (StringUtils.isEmpty(userInfo.getLogin_name()) && StringUtils.isEmpty(userInfo.getLogin_phone())) {
                userInfo.setLogin_name(MMKVUtil.name);
                userInfo.setLogin_phone(MMKVUtil.phone);
            }

            // Online rows need no upload, so the walk moves on synchronously by recursion.
            if (!userInfo.isOffline()) {
                if (position == userInfoList.size() - 1) {
                    position = 0;
                    sendOnlineXyInfoData(context, refreshData);
                } else {
                    position++;
                    sendOnlineUserInfoData(context, refreshData);
                }
            } else {
                // The cursor advances inside the callback, and addUser fires it on success,
                // failure and every early exit. A failed row stays offline and the walk still goes
                // on.
                addUser(context, userInfo, new RefreshData() {
                    @Override
                    public void refreshData() {
                        if (position == userInfoList.size() - 1) {
                            position = 0;
                            sendOnlineXyInfoData(context, refreshData);
                        } else {
                            position++;
                            sendOnlineUserInfoData(context, refreshData);
                        }
                    }
                });
            }
        } else {
            // A null or empty user list goes straight to the reading phase.
            position = 0;
            sendOnlineXyInfoData(context, refreshData);
        }
    }

    /**
     * Same walk over readings. Reaching the last index ends the replay by firing the caller's
     * refreshData once.
     */
    private static void sendOnlineXyInfoData(Context context, RefreshData refreshData) {
        if (xyInfoList != null && xyInfoList.size() > 0) {
            XYInfo xyInfo = xyInfoList.get(position);

            // Sets the owner on the snapshot object before the reading goes to sendBtMeasure.
            if (StringUtils.isEmpty(xyInfo.getLogin_name()) && StringUtils.isEmpty(xyInfo.getLogin_phone())) {
                xyInfo.setLogin_name(MMKVUtil.name);
                xyInfo.setLogin_phone(MMKVUtil.phone);
            }

            if (!xyInfo.isOffline()) {
                if (position == xyInfoList.size() - 1) {
                    if (refreshData != null) {
                        refreshData.refreshData();
                    }
                } else {
                    position++;
                    sendOnlineXyInfoData(context, refreshData);
                }
            } else {
                // The advance waits for sendBtMeasure's callback, so readings are sent strictly
                // one after another.
                sendBtMeasure(context, xyInfo, new RefreshData() {
                    @Override
                    public void refreshData() {
                        if (position == xyInfoList.size() - 1) {
                            if (refreshData != null) {
                                refreshData.refreshData();
                            }
                        } else {
                            position++;
                            sendOnlineXyInfoData(context, refreshData);
                        }
                    }
                });
            }
        } else {
            // With no readings the replay ends here, still firing the completion callback.
            if (refreshData != null) {
                refreshData.refreshData();
            }
        }
    }

    /**
     * Completion signal with no result. It may run on an OkHttp worker thread, or on the caller's
     * thread when a request ends at an early check.
     */
    public interface RefreshData {
        void refreshData();
    }

    /**
     * Reports a deletion result: the flag is true only for a successful HTTP status, and msg is a
     * user-facing text.
     */
    public interface DelRefreshData {
        void refreshData(boolean result,String msg);
    }

}
