/*
 * Shows the user list kept for the logged-in account and handles adding, renaming, selecting and
 * deleting entries on it. The adapter reports each click as a type code and a position, and
 * onItemClickListener dispatches on that code. Add and rename go through a dialog and
 * HttpUtils.addUser; delete goes through HttpUtils.delUser, or straight to the local database when
 * no account is logged in. Every successful change ends in initUser, which reloads the list from
 * DatabaseUtil, appends the add-row placeholder and hands the new list and selected name to the
 * adapter.
 */
package com.xa.xyj.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xa.xyj.R;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.user.UserInfo;
import com.xa.xyj.ui.adapter.ActivityBle2UserAdapter;
import com.xa.xyj.ui.base.BaseActivity;
import com.xa.xyj.util.HttpUtils;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.SPUtils;
import com.xa.xyj.util.StringUtils;
import com.xa.xyj.util.XuiToastUtils;
import com.xa.xyj.util.time.TimeUtils;
import com.xa.xyj.view.AddUserDialog;

import java.util.ArrayList;
import java.util.List;

public class Ble2UserActivity extends BaseActivity {

    /**
     * Name of the selected user, read from preferences. Selection is compared by name everywhere,
     * so any row whose name equals this value counts as selected.
     */
    private String user_name = "";
    private ImageView titleBar_left;
    private TextView ble2UserName;
    private RecyclerView ble2UserRecyclerView;

    /**
     * After initUser this always ends with the placeholder entry with id -100. Adapter positions
     * index straight into it.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();

    private ActivityBle2UserAdapter mAdapter;

    private void initBle2UserView() {
        // The key ends with the logged-in phone, so each account keeps its own selection; it
        // defaults to an empty string when nothing was stored.
        user_name = SPUtils.get("xa-xyj-user-name-" + MMKVUtil.phone, "");

        titleBar_left = findViewById(R.id.titleBar_left);
        ble2UserName = findViewById(R.id.ble2_user_name);
        ble2UserRecyclerView = findViewById(R.id.ble2_user_recyclerView);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_ble2_user_layout;
    }

    @Override
    public void initView() {
        initBle2UserView();

        titleBar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // The adapter is built before initUser runs, because initUser finishes by passing the
        // refreshed list to mAdapter.
        mAdapter = new ActivityBle2UserAdapter(Ble2UserActivity.this, userInfoList, user_name);
        ble2UserRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ble2UserRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(onItemClickListener);
        initUser();
    }

    // type: 0 add, 1 edit, 2 select, 3 delete
    private final ActivityBle2UserAdapter.OnItemClickListener onItemClickListener = new ActivityBle2UserAdapter.OnItemClickListener() {
        @Override
        public void onClick(int type, int position) {
            // This lookup runs for every type; for type 0 the position is the trailing
            // placeholder, which that branch does not use.
            UserInfo userInfo = userInfoList.get(position);


            if (type == 0 || type == 1) {

                AddUserDialog.Builder builder = new AddUserDialog.Builder(Ble2UserActivity.this);

                if (type == 1) {
                    builder.setNamePhone(userInfo.getName(), userInfo.getPhone());
                    builder.changePhoneEnabled();
                }

                builder.setOkButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = builder.getName();

                        // "无" is rejected because it is the text the header shows when no user is
                        // selected.
                        if (StringUtils.isEmpty(name) || "无".equals(name)) {
                            XuiToastUtils.warning("请输入姓名");
                            return;
                        }
                        String phone = builder.getPhone();
                        if (StringUtils.isEmpty(phone)) {
                            XuiToastUtils.warning("请输入手机号");
                            return;
                        }

                        if (type == 0) {
                            // The new entry records the owning account's name and phone, the
                            // entered name and phone, and the current time as "yyyy-MM-dd
                            // HH:mm:ss".
                            UserInfo userInfo = new UserInfo(
                                    MMKVUtil.name,
                                    MMKVUtil.phone,
                                    name,
                                    phone,
                                    TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"),
                                    "");
                            // A non-null lookup means the database already holds a matching user,
                            // so nothing is sent to the server.
                            if (DatabaseUtil.build().userInfo(userInfo) != null) {
                                XuiToastUtils.warning("用户已添加");
                                return;
                            }
                            HttpUtils.addUser(Ble2UserActivity.this, userInfo, new HttpUtils.RefreshData() {
                                @Override
                                public void refreshData() {
                                    // Dismissing, the toast and initUser are posted to the UI
                                    // thread, whichever thread HttpUtils uses to call back.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            XuiToastUtils.info("已添加");
                                            initUser();
                                        }
                                    });
                                }
                            });
                        }
                        if (type == 1) {
                            // If the name is unchanged, the dialog returns before anything is
                            // saved or sent.
                            if (name.equals(userInfo.getName())) {
                                XuiToastUtils.warning("用户名未修改");
                                return;
                            }

                            // If the renamed user is the selected one, both the stored preference
                            // and the field move to the new name; otherwise the selection would
                            // point at a name that no longer exists.
                            if (userInfo.getName().equals(user_name)) {

                                SPUtils.put("xa-xyj-user-name-" + MMKVUtil.phone, name);
                                user_name = name;
                            }

                            // The entry in userInfoList is changed in place and sent through
                            // addUser, the same call used for creation.
                            userInfo.setName(name);
                            userInfo.setTime(TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

                            HttpUtils.addUser(Ble2UserActivity.this, userInfo, new HttpUtils.RefreshData() {
                                @Override
                                public void refreshData() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            XuiToastUtils.info("已修改");
                                            initUser();
                                        }
                                    });
                                }
                            });
                        }

                    }
                }).setCancelButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();


            }
            if (type == 2) {
                // Choosing the user who is already selected does nothing.
                if (userInfo.getName().equals(user_name)) {
                    return;
                }


                user_name = userInfo.getName();

                // Name and phone are both stored under keys scoped to the account phone; initUser
                // then redraws the header and the select markers.
                SPUtils.put("xa-xyj-user-name-" + MMKVUtil.phone, userInfo.getName());
                SPUtils.put("xa-xyj-user-phone-" + MMKVUtil.phone, userInfo.getPhone());

                initUser();
            }
            if (type == 3) {
                // The selected user cannot be deleted; the click is ignored.
                if (userInfo.getName().equals(user_name)) {
                    return;
                }

                // With neither an account name nor an account phone, the entry is removed only
                // from the local database.
                if (StringUtils.isEmpty(MMKVUtil.name) && StringUtils.isEmpty(MMKVUtil.phone)) {
                    Log.i("DatabaseUtil", "用户未登录直接删除");
                    DatabaseUtil.build().delete(userInfo);
                    initUser();
                } else {
                    HttpUtils.delUser(Ble2UserActivity.this, userInfo, new HttpUtils.DelRefreshData() {
                        @Override
                        public void refreshData(boolean result, String message) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The local row is deleted only after the server reports
                                    // success; on failure the list stays as it was and the
                                    // server's message is shown as a warning.
                                    if (result) {
                                        XuiToastUtils.info(message);
                                        DatabaseUtil.build().delete(userInfo);

                                        initUser();
                                    } else {
                                        XuiToastUtils.warning(message);
                                    }
                                }
                            });
                        }
                    });


                }

            }
        }
    };

    /**
     * Refreshes the header and the list. It runs once from initView and again after each
     * successful change.
     */
    private void initUser() {
        ble2UserName.setText(StringUtils.isEmpty(user_name) ? "无" : user_name);

        // This empties the list the adapter still holds, and then the field is rebound to the list
        // the database returns for the account phone.
        userInfoList.clear();
        userInfoList = DatabaseUtil.build().userInfoList(MMKVUtil.phone);
        if (userInfoList == null) {
            userInfoList = new ArrayList<>();
        }
        // A null or empty result both become a fresh ArrayList, so the placeholder is always
        // appended to a non-null list.
        if (userInfoList.isEmpty()) {
            userInfoList = new ArrayList<>();
        }
        // trailing placeholder entry for the "add user" row
        UserInfo add = new UserInfo();
        add.setId(-100L);
        userInfoList.add(add);
        // For example, two stored users give three entries: users at positions 0 and 1 and the add
        // row at 2.
        mAdapter.changeList(userInfoList, user_name);
    }
}
