/*
 * Wraps one xUtils DbManager for two entity tables, UserInfo and XYInfo, behind a lazily created
 * static instance. initDatabase must run first, as BleApp.onCreate does, because every query,
 * save, update and delete goes through the db field it sets. Each operation catches DbException,
 * prints or logs it and carries on, so a failure shows up as an empty list, a null result or a
 * write that was silently skipped. UserInfo rows are looked up by login and user phone, and XYInfo
 * rows by login phone with user name and phone, or by device MAC and time.
 */
package com.xa.xyj.db;

import android.app.Application;
import android.util.Log;

import com.xa.xyj.db.user.UserInfo;
import com.xa.xyj.db.xy.XYInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DatabaseUtil {

    public static final String TAG = "DB-LOG";
    /**
     * Created on the first build() call without synchronisation, so that first call should come
     * from a single thread, as it does in BleApp.onCreate.
     */
    public static DatabaseUtil instance = null;

    String dbName = "";//用户数据库名
    /**
     * Stays null if initDatabase fails or has not run, and the query methods then throw a
     * NullPointerException, which their DbException handlers do not catch.
     */
    public DbManager db = null;


    public static DatabaseUtil build() {
        if (instance == null) {
            instance = new DatabaseUtil();
        }
        return instance;
    }

    public void initDatabase(Application context) {
        try {
            // xUtils must be initialised with the application before x.getDb can open any
            // database.
            x.Ext.init(context);

            DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                    .setDbName(dbName)
                    .setDbVersion(1)
                    .setTableCreateListener(new DbManager.TableCreateListener() {
                        @Override
                        public void onTableCreated(DbManager db, TableEntity<?> table) {

                        }
                    })
                    .setDbOpenListener(new DbManager.DbOpenListener() {
                        // WAL mode is turned on each time the database opens, which lets reads go
                        // ahead while a write is in progress.
                        @Override
                        public void onDbOpened(DbManager db) {
                            // 开启WAL
                            db.getDatabase().enableWriteAheadLogging();
                        }
                    })
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                            // The upgrade hook only logs the old and new versions, so no tables
                            // are migrated here, and the version is fixed at 1.
                            Log.i(TAG, "" + oldVersion + " new " + newVersion);
                        }
                    });
            try {
                db = x.getDb(daoConfig);
            } catch (DbException e) {
                // A failed open is only logged, which leaves db null.
                Log.i(TAG, "" + e.getMessage());
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }
    }

    public List<UserInfo> userInfoList() {
        try {
            List<UserInfo> userInfoList = db.selector(UserInfo.class)
                    .orderBy("", false)
                    .findAll();
            // Null and empty results are both replaced by a fresh list, so this method never
            // returns null.
            if ((userInfoList == null || userInfoList.isEmpty())) {
                userInfoList = new ArrayList<>();
            }
            return userInfoList;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<UserInfo> userInfoList(String login_phone) {
        try {
            // Filters by login phone only, returning every user stored under that login.
            List<UserInfo> userInfoList = db.selector(UserInfo.class).where(WhereBuilder.b("login_phone", "=", login_phone))
                    .orderBy("", false)
                    .findAll();
            if ((userInfoList == null || userInfoList.isEmpty())) {
                userInfoList = new ArrayList<>();
            }
            return userInfoList;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public UserInfo userInfo(String login_phone, String user_phone) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("login_phone", "=", login_phone).and("phone", "=", user_phone);
            // At most one row is fetched, and the method returns it, or null when nothing matches
            // or the query fails.
            List<UserInfo> userInfoList = db.selector(UserInfo.class).where(whereBuilder)
                    .orderBy("", false)
                    .limit(1)
                    .findAll();
            if ((userInfoList == null || userInfoList.isEmpty())) {
            } else {
                return userInfoList.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UserInfo userInfo(UserInfo user) {
        try {
            // Same lookup as userInfo(String, String), with both phones read from the given
            // object.
            WhereBuilder whereBuilder = WhereBuilder.b("login_phone", "=", user.getLogin_phone()).and("phone", "=", user.getPhone());
            List<UserInfo> userInfoList = db.selector(UserInfo.class).where(whereBuilder)
                    .orderBy("", false)
                    .limit(1)
                    .findAll();
            if ((userInfoList == null || userInfoList.isEmpty())) {
            } else {
                return userInfoList.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void insert(UserInfo userInfo) {
        try {
            db.save(userInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    //仅限许可修改的
    public void update(UserInfo userInfo) {
        try {
            // Writes only these six columns and leaves the rest of the stored row as it was.
            db.update(userInfo, "login_name", "login_phone",
                    "name", "phone", "offline", "time");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public void delete(UserInfo userInfo) {
        try {
            db.delete(userInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public List<XYInfo> xyInfoList() {
        try {
            // Returns the findAll result as it is, without the null-to-empty replacement that
            // userInfoList applies.
            return db.selector(XYInfo.class)
                    .orderBy("", false)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<XYInfo> xyInfoList(String login_name, String login_phone, String user_name, String user_phone) {
        try {

            WhereBuilder whereBuilder = WhereBuilder.b("login_phone", "=", login_phone)
                    .and("user_name", "=", user_name)
                    .and("user_phone", "=", user_phone);

            // Sorted descending by time, so the largest time value comes first.
            return db.selector(XYInfo.class).where(whereBuilder)
                    .orderBy("time", true)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public XYInfo xyInfo(String login_name, String login_phone, String user_name, String user_phone) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("login_phone", "=", login_phone)
                    .and("user_name", "=", user_name)
                    .and("user_phone", "=", user_phone);
            // With time descending and a limit of one, this returns the row with the largest time
            // for that login and user, or null.
            List<XYInfo> xyInfoList = db.selector(XYInfo.class).where(whereBuilder)
                    .orderBy("time", true)
                    .limit(1)
                    .findAll();
            if ((xyInfoList == null || xyInfoList.isEmpty())) {
            } else {
                return xyInfoList.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public XYInfo xyInfo(String login_phone) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("login_phone", "=", login_phone);
            // Same newest-first pick as above, but across every user under the login phone.
            List<XYInfo> xyInfoList = db.selector(XYInfo.class).where(whereBuilder)
                    .orderBy("time", true)
                    .limit(1)
                    .findAll();
            if ((xyInfoList == null || xyInfoList.isEmpty())) {
            } else {
                return xyInfoList.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public XYInfo xyInfo(String bt_mac, String time) {
        try {
            // Exact match on device MAC and time, giving a single stored measurement or null.
            WhereBuilder whereBuilder = WhereBuilder.b("bt_mac", "=", bt_mac).and("time", "=", time);
            List<XYInfo> xyInfoList = db.selector(XYInfo.class).where(whereBuilder)
                    .orderBy("", true)
                    .limit(1)
                    .findAll();
            if ((xyInfoList == null || xyInfoList.isEmpty())) {
            } else {
                return xyInfoList.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void update(XYInfo xyInfo) {
        try {
            // Writes only the login name, login phone and offline columns.
            db.update(xyInfo, "login_name", "login_phone", "offline"
            );
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void insert(XYInfo xyInfo) {
        try {
            db.save(xyInfo);
            // The saved object is logged at error level after a successful save.
            Log.e(TAG, "" + xyInfo.toString());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void delete(XYInfo xyInfo) {
        try {
            db.delete(xyInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
