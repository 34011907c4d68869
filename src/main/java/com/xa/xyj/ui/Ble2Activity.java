/*
 * Runs a single-screen blood-pressure measurement flow. It collects runtime permissions, sets up
 * or loads the current user, connects to a Bluetooth cuff through BloodPressureManager, and turns
 * the cuff's notification packets into on-screen values, spoken prompts and uploads. Startup goes
 * initView, then initBleData (storage and phone-state permissions), then initData, which creates
 * bpManager after a one-second delay and fetches online data before calling initBle. initBle has
 * two phases keyed on isCreateActivity: the first collects a user or loads device data and then
 * calls itself, and the second shows the latest stored reading for the user saved in SPUtils. The
 * top button either starts scan-and-connect while isBleOffLine is set or toggles measurement, and
 * topClean, topLoading and topStart switch the top area between its disconnected, ready and
 * measuring looks.
 */
package com.xa.xyj.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.qihoo360.replugin.RePlugin;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xa.xyj.BleApp;
import com.xa.xyj.R;
import com.xa.xyj.ble2.BloodPressureManager;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.user.UserInfo;
import com.xa.xyj.db.xy.XYInfo;
import com.xa.xyj.ui.base.BaseActivity;
import com.xa.xyj.util.ButtonUtils;
import com.xa.xyj.util.HttpUtils;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.SPUtils;
import com.xa.xyj.util.SpeakUtils;
import com.xa.xyj.util.StringUtils;
import com.xa.xyj.util.XuiToastUtils;
import com.xa.xyj.util.time.TimeUtils;
import com.xa.xyj.view.AddUserDialog;
import com.xa.xyj.view.Ble2BottomView;
import com.xa.xyj.view.MessageDialog;
import com.xa.xyj.view.TipsDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class Ble2Activity extends BaseActivity {
    private static final String TAG = "Ble2Activity";
    /**
     * Request code sent with the enable-Bluetooth intent and matched in onActivityResult, which
     * re-enters openState.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private TextView txtTime;
    private ImageView xyjCenterSpeak;
    private TextView xyjCenterTxt;
    /**
     * The top area uses two layouts that topClean, topLoading and topStart show and hide. The
     * loading layout acts as the connect or start button, and the start layout shows live pressure
     * while measuring. Both share the same click listener.
     */
    private LinearLayout topLoadingLayout;
    private TextView topLoadingTxt;
    private ImageView topLoadingImage;
    private LinearLayout topStartLayout;
    private TextView topStartTxt;
    private ImageView topStartImage;

    /**
     * Bottom tiles. The blood and heart tiles show values from the latest reading, the user tile
     * shows the current user's name, and each tile opens its own screen on click.
     */
    private Ble2BottomView bottomViewBlood;
    private Ble2BottomView bottomViewHeart;
    private Ble2BottomView bottomViewUser;
    private Ble2BottomView bottomViewTips;

    /**
     * Location permission that must be granted before scanning. The top-button click checks it and
     * requestPermissions asks for it.
     */
    private final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private RxPermissions rxPermissions;
    /**
     * Stays 0 until the storage and phone-state permissions are found or granted, then becomes 2.
     * While it is 0, onRestart re-checks the permissions instead of refreshing the display.
     */
    private int changeType = 0;
    /**
     * All three must be held before initData runs. initBleData checks them together and
     * requestDataPermissions asks for them as one combined request.
     */
    private final String[] dataPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Created one second into initData, so it is null until then. While it is null, openState
     * returns silently and scanAndConnect shows a warning.
     */
    private BloodPressureManager bpManager;
    /**
     * Identity of the connected cuff: set on connect success and cleared on disconnect. btMac is
     * included in each uploaded measurement.
     */
    private String btName;
    private String btMac;
    /**
     * Speaker toggle persisted under xa-xyj-speak with default true. This class stores it and
     * flips the speaker icon to match.
     */
    private Boolean isSpeak;
    /**
     * Selected user's name and phone, loaded from SPUtils in initBle's display phase and attached
     * to uploaded measurements.
     */
    private String user_name;
    private String user_phone;
    /**
     * Pulse animation started by startImage; stopImage cancels it and clears this reference.
     */
    private Animator mRunningAnimator;

    /**
     * Stays false while initBle is in its setup phase. It turns true once a user has been entered
     * or device data has loaded. After that, initBle only refreshes the display and onRestart
     * calls it on every return.
     */
    private boolean isCreateActivity = false;
    /**
     * True while no cuff is connected. The top button then starts a scan instead of toggling
     * measurement.
     */
    private boolean isBleOffLine = true;
    /**
     * Records whether the last top-button press started a measurement. topLoading clears it, so
     * after a failed start or any result the next press starts again.
     */
    private boolean isStartMeasurement = false;

    /**
     * One listener serves all six clickable views. ButtonUtils.isFastDoubleClick is keyed by view
     * id and drops rapid repeat taps on the same view.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (view.getId() == R.id.top_loading_layout || view.getId() == R.id.top_start_layout) {
            if (!ButtonUtils.isFastDoubleClick(view.getId())) {
                // Offline: connecting needs fine location. If it is granted, go straight to
                // openState. Otherwise explain in a dialog and request the permission only if the
                // user presses OK.
                if (isBleOffLine) {
                    // Created lazily here as well as in initBleData, so the first user of the
                    // field builds it.
                    if (rxPermissions == null)
                        rxPermissions = new RxPermissions(Ble2Activity.this);
                    boolean isGranted = rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (isGranted) {
                        openState();
                    } else {
                        MessageDialog.Builder builder = new MessageDialog.Builder(Ble2Activity.this);
                        builder.setTittle("温馨提示").setMessage("此功能需要使用到定位权限才能正常运行,此权限用来血压计设备的正常连接使用!");
                        builder.setOkButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermissions();
                            }
                        });
                        builder.setCancelButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                } else {
                    // Online: the same button alternates between stop and start. The flag flips
                    // before the write result arrives, and topLoading clears it again if starting
                    // fails.
                    if (isStartMeasurement) {
                        isStartMeasurement = false;
                        SpeakUtils.build().play("停止测量");
                        stopMeasurement();
                    } else {
                        isStartMeasurement = true;
                        SpeakUtils.build().play("开始测量");
                        startMeasurement();
                    }
                }
            }
        } else if (view.getId() == R.id.bottomView_blood) {
            if (!ButtonUtils.isFastDoubleClick(view.getId())) {
                // The blood and heart tiles both open the same data screen.
                startActivity(new Intent(Ble2Activity.this, Ble2DataActivity.class));
            }
        } else if (view.getId() == R.id.bottomView_heart) {
            if (!ButtonUtils.isFastDoubleClick(view.getId())) {
                startActivity(new Intent(Ble2Activity.this, Ble2DataActivity.class));
            }
        } else if (view.getId() == R.id.bottomView_user) {
            if (!ButtonUtils.isFastDoubleClick(view.getId())) {
                // The user tile opens the user screen. When this activity restarts afterwards,
                // onRestart's initBle reloads the chosen user from SPUtils.
                startActivity(new Intent(Ble2Activity.this, Ble2UserActivity.class));
            }
        } else if (view.getId() == R.id.bottomView_tips) {
            if (!ButtonUtils.isFastDoubleClick(view.getId())) {
                startActivity(new Intent(Ble2Activity.this, Ble2TipsActivity.class));
            }
        }
    };

    private void requestPermissions() {
        // requestEachCombined merges the results for the whole array into one Permission, so
        // onNext handles a single outcome per request.
        rxPermissions.requestEachCombined(permissions).subscribe(new Observer<Permission>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                Log.i(TAG, "开启申请权限授权");
            }

            @Override
            public void onNext(Permission permission) {
                if (permission.granted) {
                    // 用户已同意该权限
                    Log.i(TAG, "权限已授权: " + permission.name);
                    // Granted: continue to the Bluetooth checks and scanning.
                    openState();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // 用户拒绝了该权限，但没有选择"不再询问"
                    Log.w(TAG, "权限被拒绝, 显示理由: " + permission.name);
                    // 可以在这里显示一个对话框解释为什么需要该权限
                    MessageDialog.Builder builder = new MessageDialog.Builder(Ble2Activity.this);
                    // Denied without "don't ask again". OK calls requestPermissions again, so the
                    // cycle repeats until the permission is granted, permanently denied or the
                    // dialog is cancelled.
                    builder.setMessage("请您允许定位权限，以便程序运行");
                    builder.setOkButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestPermissions();
                        }
                    });
                    builder.setCancelButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    // 用户拒绝了该权限并选择了"不再询问"
                    Log.e(TAG, "权限永久拒绝: " + permission.name);
                    // 可以在这里引导用户到应用设置中手动开启权限
                    MessageDialog.Builder builder = new MessageDialog.Builder(Ble2Activity.this);
                    // Permanently denied, so the system will not prompt again. OK opens this app's
                    // details page in system settings, where the user can grant the permission by
                    // hand.
                    builder.setMessage("软件缺少必要运行权限，请点击确定前往设置");
                    builder.setOkButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 可以跳转到应用设置页面
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", Ble2Activity.this.getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    builder.setCancelButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "请求权限时出错", e);
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "所有权限请求完成");
            }
        });
    }

    /**
     * Checks the adapter and asks to turn Bluetooth on when it is off. Once the adapter is enabled
     * and bpManager exists, starts scanning with an 8000 ms timeout. It is public and is
     * re-entered from onActivityResult after the user enables Bluetooth.
     */
    public void openState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so only a warning is shown.
        if (mBluetoothAdapter == null) {
            XuiToastUtils.warning("该手机不支持蓝牙,请更换手机");
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back through onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                //用来开启扫描
                if (bpManager == null)
                    return;
                scanAndConnect();
                // The prompt is set after the scan starts; onStartConnect later replaces it with
                // the connecting text.
                topLoadingTxt.setText("设备检索中");
                SpeakUtils.build().play("设备检索中");
                // If no connection has started within 8 seconds, scanTimeout resets the top area
                // and announces that no device was found. onStartConnect removes this callback, so
                // the timeout only fires while scanning.
                handler.postDelayed(scanTimeout, 8000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means Bluetooth was turned on, so openState now reaches the scanning branch.
        // Any other result only shows a warning and leaves the top area as it was.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                //用来开启扫描
                openState();
            } else {
                XuiToastUtils.warning("蓝牙未开启,设备无法正常使用");
            }
        }
    }

    /**
     * Gate for initData. It runs initData at once when phone-state and both storage permissions
     * are held, and otherwise explains them and requests them. It is called from initView and from
     * onRestart while changeType is still 0.
     */
    public void initBleData() {
        if (rxPermissions == null)
            rxPermissions = new RxPermissions(this);
        boolean isGrantedUser = rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE);
        boolean isGrantedExtStorage = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isGrantedStorage = rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isGrantedUser && isGrantedExtStorage && isGrantedStorage) {
            // Marks the permissions as settled so onRestart stops re-checking them.
            changeType = 2;
            initData();
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setTittle("温馨提示").setMessage("请打开设备存储和手机状态权限,以上权限用来保存测量数据使用!");
            builder.setOkButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // OK starts the combined request. The callbacks in requestDataPermissions
                    // decide whether initData runs.
                    requestDataPermissions();
                }
            });
            builder.setCancelButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    XuiToastUtils.warning("请打开设备存储和手机状态权限,以便数据正常刷新");
                }
            });
            builder.create().show();
        }
    }

    /**
     * Same three-way handling as requestPermissions, but for the data permissions. A combined
     * grant continues startup through initData.
     */
    private void requestDataPermissions() {
        rxPermissions.requestEachCombined(dataPermissions).subscribe(new Observer<Permission>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                Log.i(TAG, "开启申请权限授权");
            }

            @Override
            public void onNext(Permission permission) {
                if (permission.granted) {
                    // 用户已同意该权限
                    Log.i(TAG, "权限已授权: " + permission.name);
                    // A combined grant means all three permissions were granted, so record it and
                    // continue startup.
                    changeType = 2;
                    initData();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // 用户拒绝了该权限，但没有选择"不再询问"
                    Log.w(TAG, "权限被拒绝, 显示理由: " + permission.name);
                    // 可以在这里显示一个对话框解释为什么需要该权限
                    MessageDialog.Builder builder = new MessageDialog.Builder(Ble2Activity.this);
                    builder.setMessage("请您允许存储以及手机状态权限，以便程序运行!");
                    builder.setOkButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Asks again after the rationale; the cycle repeats until all are
                            // granted, permanently denied or cancelled.
                            requestDataPermissions();
                        }
                    });
                    builder.setCancelButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    // 用户拒绝了该权限并选择了"不再询问"
                    Log.e(TAG, "权限永久拒绝: " + permission.name);
                    // 可以在这里引导用户到应用设置中手动开启权限
                    MessageDialog.Builder builder = new MessageDialog.Builder(Ble2Activity.this);
                    builder.setMessage("软件缺少必要运行权限，请点击确定前往设置");
                    builder.setOkButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 可以跳转到应用设置页面
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", Ble2Activity.this.getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    builder.setCancelButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "请求权限时出错", e);
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "所有权限请求完成");
            }
        });
    }

    /**
     * Initializes the host user and BleManager with the application instance. After 1000 ms it
     * builds bpManager, clears the device name and MAC, and loads online data; that callback
     * starts initBle's first phase.
     */
    private void initData() {
        MMKVUtil.initHostUser(this);
        BleManager.getInstance().init(BleApp.getInstance());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Until this delayed step runs, bpManager is null, and a top-button press in that
                // window does not scan.
                bpManager = new BloodPressureManager(Ble2Activity.this);
                btName = "";
                btMac = "";
                HttpUtils.initOnlineData(Ble2Activity.this, new HttpUtils.RefreshData() {
                    @Override
                    public void refreshData() {
                        initBle();
                    }
                });
            }
        }, 1000);
    }

    /**
     * Binds the views, attaches the shared click listener, restores the speaker toggle, and ends
     * by starting the permission and initialization chain.
     */
    @Override
    public void initView() {
        // Start offline so the first top-button press connects instead of measuring.
        isBleOffLine = true;

        txtTime = findViewById(R.id.txt_time);

        xyjCenterSpeak = findViewById(R.id.xyj_center_speak);
        xyjCenterTxt = findViewById(R.id.xyj_center_txt);
        topLoadingLayout = findViewById(R.id.top_loading_layout);
        topLoadingTxt = findViewById(R.id.top_loading_txt);
        topLoadingImage = findViewById(R.id.top_loading_image);
        topStartLayout = findViewById(R.id.top_start_layout);
        topStartTxt = findViewById(R.id.top_start_txt);
        topStartImage = findViewById(R.id.top_start_image);

        bottomViewBlood = findViewById(R.id.bottomView_blood);
        bottomViewHeart = findViewById(R.id.bottomView_heart);
        bottomViewUser = findViewById(R.id.bottomView_user);
        bottomViewTips = findViewById(R.id.bottomView_tips);

        topLoadingLayout.setOnClickListener(onClickListener);
        topStartLayout.setOnClickListener(onClickListener);
        bottomViewBlood.setOnClickListener(onClickListener);
        bottomViewHeart.setOnClickListener(onClickListener);
        bottomViewUser.setOnClickListener(onClickListener);
        bottomViewTips.setOnClickListener(onClickListener);

        // The icon mirrors the stored flag at start and after each tap, which toggles and persists
        // it.
        isSpeak = SPUtils.get("xa-xyj-speak", true);
        xyjCenterSpeak.setImageResource(isSpeak ? R.mipmap.ic_xyj_center_image3_on : R.mipmap.ic_xyj_center_image3_off);
        xyjCenterSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSpeak = !isSpeak;
                SPUtils.put("xa-xyj-speak", isSpeak);
                xyjCenterSpeak.setImageResource(isSpeak ? R.mipmap.ic_xyj_center_image3_on : R.mipmap.ic_xyj_center_image3_off);
            }
        });

        // Must come last: the chain it starts ends in initBle, which writes into the views bound
        // above.
        initBleData();
    }

    /**
     * Runs on return to this screen. While changeType is 0, it re-checks permissions, for example
     * after the user visited system settings. Once setup has finished, it calls initBle to refresh
     * the displayed reading. With changeType 2 but setup still pending, it does nothing and lets
     * the running chain finish.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isCreateActivity || changeType == 0) {
            if (changeType == 0) {
                initBleData();
            } else {
                initBle();
            }
        }
    }

    /**
     * Two-phase method whose body runs on the UI thread through runOnUiThread, so it can be called
     * from asynchronous callbacks. Each branch that starts async work calls initBle again in its
     * callback, so one call can chain from setup into display.
     */
    final void initBle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isCreateActivity) {
                    // No phone is stored for the host user, so a user is collected through
                    // AddUserDialog before continuing.
                    if (StringUtils.isEmpty(MMKVUtil.phone)) {
                        AddUserDialog.Builder builder = new AddUserDialog.Builder(Ble2Activity.this);
                        builder.setOkButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name or phone returns early with a warning and keeps
                                // the dialog open; it is dismissed only after both fields are
                                // filled.
                                String name = builder.getName();
                                if (StringUtils.isEmpty(name)) {
                                    XuiToastUtils.warning("请输入用户名");
                                    return;
                                }
                                String phone = builder.getPhone();
                                if (StringUtils.isEmpty(phone)) {
                                    XuiToastUtils.warning("请输入手机号");
                                    return;
                                }
                                dialog.dismiss();
                                // Set before the upload, so the initBle call from addUser's
                                // callback lands in the display phase.
                                isCreateActivity = true;
                                // Built from MMKVUtil's name and phone, the entered name and
                                // phone, and the current time formatted as yyyy-MM-dd HH:mm:ss.
                                UserInfo userInfo = new UserInfo(MMKVUtil.name, MMKVUtil.phone, name, phone, TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), "");
                                // When the lookup returns a non-null record, its name replaces the
                                // typed one, so that stored name is what gets uploaded and saved.
                                UserInfo storedUser = DatabaseUtil.build().userInfo(userInfo);
                                if (storedUser != null)
                                    userInfo.setName(storedUser.getName());
                                HttpUtils.addUser(Ble2Activity.this, userInfo, new HttpUtils.RefreshData() {
                                    @Override
                                    public void refreshData() {
                                        // Stored under the keys the display phase reads, suffixed with MMKVUtil.phone.
                                        SPUtils.put("xa-xyj-user-name-" + MMKVUtil.phone, userInfo.getName());
                                        SPUtils.put("xa-xyj-user-phone-" + MMKVUtil.phone, userInfo.getPhone());
                                        initBle();
                                    }
                                });
                            }
                        }).setCancelButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                XuiToastUtils.warning("请添加用户信息");
                            }
                        }).create().show();
                    } else {
                        // The host phone is known, so device data is loaded first. The callback
                        // marks setup done and re-enters initBle for display.
                        HttpUtils.initBtData(Ble2Activity.this, new HttpUtils.RefreshData() {
                            @Override
                            public void refreshData() {
                                isCreateActivity = true;
                                initBle();
                            }
                        });
                    }
                } else {
                    // Display phase: the current user is read from keys suffixed with
                    // MMKVUtil.phone, so each host phone keeps its own selected user.
                    user_name = SPUtils.get("xa-xyj-user-name-" + MMKVUtil.phone, "");
                    user_phone = SPUtils.get("xa-xyj-user-phone-" + MMKVUtil.phone, "");
                    // No user is saved yet for this host, so the host's own name and phone are
                    // registered as the user. addUser's callback saves them and re-enters initBle,
                    // which then takes the else branch.
                    if (StringUtils.isEmpty(user_name) && StringUtils.isEmpty(user_phone)) {
                        UserInfo userInfo = new UserInfo(MMKVUtil.name, MMKVUtil.phone, MMKVUtil.name, MMKVUtil.phone, TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), "");
                        UserInfo storedUser = DatabaseUtil.build().userInfo(userInfo);
                        if (storedUser != null)
                            userInfo.setName(storedUser.getName());
                        HttpUtils.addUser(Ble2Activity.this, userInfo, new HttpUtils.RefreshData() {
                            @Override
                            public void refreshData() {
                                SPUtils.put("xa-xyj-user-name-" + MMKVUtil.phone, userInfo.getName());
                                SPUtils.put("xa-xyj-user-phone-" + MMKVUtil.phone, userInfo.getPhone());
                                initBle();
                            }
                        });
                    } else {
                        // The user tile always shows the saved name, even when no reading exists
                        // yet.
                        bottomViewUser.setBottomTitle(user_name);
                        // Latest stored reading for this host and user. A null result blanks the
                        // time, both value tiles and the center text.
                        XYInfo xyInfo = DatabaseUtil.build().xyInfo(MMKVUtil.name, MMKVUtil.phone, user_name, user_phone);
                        if (xyInfo == null) {
                            txtTime.setText("");
                            bottomViewBlood.setBottomTitle("");
                            bottomViewHeart.setBottomTitle("");
                            xyjCenterTxt.setText("");
                        } else {
                            // Otherwise show the reading's time, fill the blood tile and center
                            // text from it, and give the heart tile getXl() followed by a
                            // per-minute suffix.
                            txtTime.setText(xyInfo.getTime());
                            //血压
                            bottomViewBlood.changeText(xyjCenterTxt, xyInfo);
                            bottomViewBlood.setBottomTitle(xyInfo);
                            //心率
                            bottomViewHeart.setBottomTitle(xyInfo.getXl() + "次/分钟");
                        }
                    }
                }
            }
        });
    }

    /**
     * Hands scanning and connecting to bpManager. Every connection callback below posts its UI
     * work through runOnUiThread and keeps isBleOffLine in step with the link.
     */
    public void scanAndConnect() {
        if (bpManager == null) {
            XuiToastUtils.warning("蓝牙初始化失败");
            return;
        }

        bpManager.scanAndConnect(new BleGattCallback() {
            @Override
            public void onStartConnect() {
                runOnUiThread(() -> {
                    handler.removeCallbacks(scanTimeout);
                    topLoadingTxt.setText("蓝牙连接中");
                    SpeakUtils.build().play("蓝牙连接中");
                });
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                runOnUiThread(() -> {
                    // A failed connection returns to the disconnected look, so the next press
                    // scans again.
                    isBleOffLine = true;
                    topClean();
                    SpeakUtils.build().play("蓝牙连接失败");
                });
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                runOnUiThread(() -> {
                    // Connected: the top button now toggles measurement and shows its ready state.
                    isBleOffLine = false;
                    topLoading();
                    bottomViewBlood.changeText(xyjCenterTxt, null);
                    btName = bleDevice.getName();
                    btMac = bleDevice.getMac();
                    SpeakUtils.build().play("蓝牙已连接");
                    // Notifications must be enabled here, or no pressure or result packets reach
                    // processReceivedData.
                    setupNotification();
                    // Sends the connected MAC through HttpUtils.bindBt.
                    HttpUtils.bindBt(Ble2Activity.this, btMac);
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                runOnUiThread(() -> {
                    // A disconnect clears the device identity and resets the top area, whether it
                    // was requested or not.
                    btName = "";
                    btMac = "";
                    isBleOffLine = true;
                    topClean();
                    SpeakUtils.build().play("蓝牙已断开");
                });
            }
        });
    }

    /**
     * Subscribes to the cuff's notifications and sends each received packet to
     * processReceivedData. A setup failure is only logged.
     */
    private void setupNotification() {
        bpManager.setupNotification(new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.d(TAG, "Notification setup success");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e(TAG, "Notification setup failed " + exception.getDescription());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                processReceivedData(data);
            }
        });
    }

    /**
     * Writes the start command. A successful write switches to the measuring look with a pulsing
     * icon; a failed one returns to the ready state and warns.
     */
    private void startMeasurement() {
        bpManager.startMeasurement(new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {//测量开启成功
                runOnUiThread(() -> topStart());
            }

            @Override
            public void onWriteFailure(BleException exception) {//测量开启异常
                runOnUiThread(() -> {
                    topLoading();
                    XuiToastUtils.warning("测量开启异常");
                });
            }
        });
    }

    /**
     * Writes the stop command. The top area returns to the ready state whether the write succeeds
     * or fails.
     */
    private void stopMeasurement() {
        bpManager.stopMeasurement(new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                runOnUiThread(() -> topLoading());
            }

            @Override
            public void onWriteFailure(BleException exception) {
                runOnUiThread(() -> topLoading());
            }
        });
    }

    /**
     * 数据解析
     *
     * @param data 收的数据
     */
    private void processReceivedData(byte[] data) {
        // A packet is parsed only when it has at least 4 bytes and starts with 0xD0 then 0xC2.
        // Byte 3 selects the packet type, and any other type is ignored.
        if (data.length >= 4 && data[0] == (byte) 0xD0 && data[1] == (byte) 0xC2) {
            byte dataType = data[3];
            if (dataType == (byte) 0xCB) {//实时压力
                if (data.length >= 6) {
                    // Live pressure is byte 5 read unsigned; for example, 0xB4 gives 180 and is
                    // shown as "180 mmHg". Shorter packets of this type are dropped.
                    int pressure = data[5] & 0xFF;
                    runOnUiThread(() -> topStartTxt.setText(pressure + " mmHg"));
                }
            } else if (dataType == (byte) 0xCC && data.length >= 9) {//血压测量结果
                // A result packet needs at least 9 bytes. Bytes 4 to 6 are read unsigned as
                // systolic, diastolic and heart rate, and byte 7 equal to 0x01 flags an irregular
                // rhythm.
                int systolic = data[4] & 0xFF;    // 收缩压
                int diastolic = data[5] & 0xFF;   // 舒张压
                int heartRate = data[6] & 0xFF;   // 心率
                boolean irregularHeartRate = data[7] == 0x01; // 心率不齐
                Log.e(TAG, "测量结果 " + "systolic: " + systolic + " diastolic: " + diastolic + " pulse: " + heartRate + " heartAnomaly: " + irregularHeartRate);
                runOnUiThread(() -> {
                    // Any result, success or failure, ends the measuring state.
                    topLoading();
                    // Zero diastolic and heart rate with no irregular flag marks a failed
                    // measurement. The systolic byte then carries an error code for errTxt; for
                    // example, 4 gives the loose-cuff text. Nothing is uploaded and no tips dialog
                    // is shown.
                    if (diastolic == 0 && heartRate == 0 && !irregularHeartRate) {
                        String txt = errTxt(systolic);
                        SpeakUtils.build().play("测量失败," + txt + ",重新测量");
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // Only the first matching rule adds a note, checked in this order. The
                        // bounds count as normal, so 90–140 systolic, 60–90 diastolic and 60–100
                        // heart rate pass. For example, 150/95/110 gives only the systolic-high
                        // note, and a regular 120/80/72 gives none.
                        if (systolic < 90)
                            sb.append("高压偏低");
                        else if (systolic > 140)
                            sb.append("高压偏高");
                        else if (diastolic < 60)
                            sb.append("低压偏低");
                        else if (diastolic > 90)
                            sb.append("低压偏高");
                        else if (heartRate < 60)
                            sb.append("心率偏低");
                        else if (heartRate > 100)
                            sb.append("心率偏高");
                        else if (irregularHeartRate)
                            sb.append("心率不齐");

                        // The dialog appears for every valid result, whether or not a note was
                        // added.
                        initTipsDialog(systolic, diastolic, heartRate);

                        // Speaks three values, plus the note as a fourth item when one was chosen.
                        String[] contents = StringUtils.isEmpty(sb.toString()) ? new String[]{"高压" + systolic, "低压" + diastolic, "心率" + heartRate} : new String[]{"高压" + systolic, "低压" + diastolic, "心率" + heartRate, sb.toString()};
                        SpeakUtils.build().play(contents);
                        // Uploads the reading with the host, user, device MAC, current time and
                        // MMKVUtil's device fields. When the upload completes, initBle redraws the
                        // tiles and time from stored data.
                        HttpUtils.sendBtMeasure(Ble2Activity.this, new XYInfo(MMKVUtil.name, MMKVUtil.phone, user_name, user_phone, btMac, systolic, diastolic, heartRate, TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), MMKVUtil.androidId, MMKVUtil.model, String.valueOf(MMKVUtil.androidCode), ""), new HttpUtils.RefreshData() {
                            @Override
                            public void refreshData() {
                                initBle();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Holds the most recently created tips dialog so the delayed dismiss can reach it.
     */
    private TipsDialog.Builder tipsDialog;

    /**
     * Shows the reading in a TipsDialog and dismisses it after 10000 ms. The Runnable reads the
     * field when it fires, so if a newer result arrived meanwhile, the newer dialog is the one
     * dismissed.
     */
    private void initTipsDialog(int sbp, int dbp, int bpm) {
        tipsDialog = new TipsDialog.Builder(Ble2Activity.this);
        tipsDialog.setTips(sbp, dbp, bpm);
        tipsDialog.create().show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tipsDialog != null)
                    tipsDialog.dismiss();
            }
        }, 10000);
    }

    private void turnOffDevice() {
        bpManager.turnOffDevice(new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                runOnUiThread(() -> {
                });
            }

            @Override
            public void onWriteFailure(BleException exception) {
                runOnUiThread(() -> {
                });
            }
        });
    }

    /**
     * Unregisters the MMKVUtil receiver, removes any pending scan timeout so it cannot touch views
     * after destruction, and disconnects the cuff. bpManager is null if initData's delayed step
     * never ran.
     */
    @Override
    protected void onDestroy() {
        //解绑该广播
        MMKVUtil.unregisterReceiver(this);
        handler.removeCallbacks(scanTimeout);
        if (bpManager != null)
            bpManager.disconnect();
        super.onDestroy();
    }

    // ===== 状态切换 =====

    private void topLoading() {
        // Ready state: shows the start prompt, hides the live-pressure layout and stops the pulse.
        // It also clears isStartMeasurement so the next press starts a new measurement.
        isStartMeasurement = false;
        topLoadingLayout.setVisibility(View.VISIBLE);
        topLoadingTxt.setText("开始测量");
        topLoadingImage.setImageResource(R.drawable.svg_xyj_button_start2);
        topStartLayout.setVisibility(View.GONE);
        topStartTxt.setText("");
        stopImage();
    }

    /**
     * Measuring state: hides the start prompt and shows live pressure from "0 mmHg" with a pulsing
     * icon. processReceivedData then updates the pressure text.
     */
    private void topStart() {
        topLoadingLayout.setVisibility(View.GONE);
        topLoadingTxt.setText("");
        topLoadingImage.setImageResource(R.drawable.svg_xyj_button_start1);
        topStartLayout.setVisibility(View.VISIBLE);
        topStartTxt.setText("0 mmHg");
        startImage(topStartImage);
    }

    /**
     * Disconnected state: shows the connect prompt with the first start icon and stops any pulse
     * animation.
     */
    private void topClean() {
        topLoadingLayout.setVisibility(View.VISIBLE);
        topLoadingTxt.setText("点击连接");
        topLoadingImage.setImageResource(R.drawable.svg_xyj_button_start1);
        topStartLayout.setVisibility(View.GONE);
        topStartTxt.setText("");
        stopImage();
    }

    /**
     * Pulses the icon between 1.2 and 0.8 scale, 300 ms each way in reverse mode, and repeats
     * until stopImage cancels it.
     */
    private void startImage(ImageView imageView) {
        PropertyValuesHolder x = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2F, 0.8F);
        PropertyValuesHolder y = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2F, 0.8F);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageView, x, y);
        objectAnimator.setDuration(300);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.start();
        mRunningAnimator = objectAnimator;
    }

    private void stopImage() {
        // Cancels the animator only while it is running, then drops the reference.
        if (mRunningAnimator != null && mRunningAnimator.isRunning()) {
            mRunningAnimator.cancel();
            mRunningAnimator = null;
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_ble2_layout;
    }

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    protected long exitTime = 0;

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the hint opens the exit dialog. A slower press shows
        // the hint again and restarts the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            XuiToastUtils.warning("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            exitApp();
        }
    }

    /**
     * Confirms leaving. When MMKVUtil.isPlugin is set, OK first starts the RePlugin host's main
     * activity with FLAG_ACTIVITY_CLEAR_TOP. Either way, OK finishes this activity.
     */
    private void exitApp() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(MMKVUtil.isPlugin ? "返回主程序？" : "确定退出软件？");
        builder.setOkButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (MMKVUtil.isPlugin) {
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(RePlugin.getHostContext().getPackageName(), "com.xinan.police.Activity.MainActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
        builder.setCancelButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Uses the looper of the thread that constructs the activity. Field initializers run before
     * any method, so openState and the callbacks can use these fields even though they are
     * declared last.
     */
    private final Handler handler = new Handler();
    /**
     * A single shared instance, so the same Runnable that openState posts can be removed by
     * onStartConnect and onDestroy.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            Ble2Activity.this.topClean();
            SpeakUtils.build().play("未找到可连接设备");
        }
    };

    /**
     * Turns the error code from a failed result into a spoken reason. Codes 1 to 7 have their own
     * texts, and any other value, including 0, keeps the default text.
     */
    private String errTxt(int errorCode) {
        String errTxt = "请检查穿戴是否正常";
        switch (errorCode) {
            case 1:
                errTxt = "传感器震荡异常";
                break;
            case 2:
                errTxt = "检测不到足够的心跳或算不出血压";
                break;
            case 3:
                errTxt = "测量结果异常";
                break;
            case 4:
                errTxt = "袖带过松或漏气";
                break;
            case 5:
                errTxt = "气管被堵住";
                break;
            case 6:
                errTxt = "测量时压力波动大";
                break;
            case 7:
                errTxt = "压力超过上限";
                break;
        }
        return errTxt;
    }

}
