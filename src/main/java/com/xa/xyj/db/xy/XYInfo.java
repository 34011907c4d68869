/*
 * Maps one row of the xy_info table to a plain object through the xUtils column annotations. Each
 * field is persisted under the column name in its annotation, and the primary key is generated by
 * the database. The full constructor fills every column except the key and the offline flag. The
 * getters and setters are how Ble2DataActivity and the list adapter read the values, and toString
 * renders every column for logging.
 */
package com.xa.xyj.db.xy;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 血压数据表
 */
@Table(name = "xy_info")
public class XYInfo {

    /**
     * Primary key with autoGen enabled, so the database assigns it. Rows built in code keep 0
     * until they are stored.
     */
    @Column(name = "id", property = "NOT NULL", isId = true, autoGen = true)
    private long id;

    @Column(name = "login_name")
    // 登录人姓名
    private String login_name;

    @Column(name = "login_phone")
    // 登录人手机号码
    private String login_phone;

    @Column(name = "user_name")
    // 数据使用用户姓名
    private String user_name;

    @Column(name = "user_phone")
    // 数据使用用户手机号码
    private String user_phone;

    /**
     * Unlike the other columns this field is package-private, so classes in this package can read
     * it directly. It is still persisted through its annotation.
     */
    @Column(name = "bt_mac")
    String btMac;         // 当前连接的蓝牙MAC

    /**
     * The three readings are whole numbers. Ble2DataActivity compares gy against 90 and 140 and dy
     * against 60 and 90, and it plots gy, dy and xl on charts whose y axis is fixed at 0 to 160.
     */
    @Column(name = "gy")
        private int gy;         // 高压
    @Column(name = "dy")
        private int dy;         // 低压
    @Column(name = "xl")
        private int xl;         // 心率
    /**
     * Kept as text rather than a timestamp. The chart axis labels parse it with the pattern
     * "yyyy-MM-dd HH:mm:ss", and a value in any other shape is shown as a blank label.
     */
    @Column(name = "time")
        private String time;    // 时间

    @Column(name = "android_id")
        private String android_id;      // 手机唯一标识码
    @Column(name = "android_model")
        private String android_model;   // 品牌/型号 如：samsung/SM-G9810
    @Column(name = "android_code")
        private String android_code;    // 安卓版本 如：13

    /**
     * The full constructor does not set this flag, so it stays false unless setOffline is called.
     */
    @Column(name = "offline")
        private boolean  offline;    // 是否离线数据
    @Column(name = "rmk")
    private String  rmk;    // 备注

    /**
     * Empty constructor for building a row field by field through the setters, for example when
     * rows are read back from the table.
     */
    public XYInfo() {

    }

    /**
     * Leaves id at 0 so the database can assign it, and leaves offline at false.
     */
    public XYInfo(String login_name, String login_phone, String user_name, String user_phone, String btMac, int gy, int dy, int xl, String time, String android_id, String android_model, String android_code, String rmk) {
        this.login_name = login_name;
        this.login_phone = login_phone;
        this.user_name = user_name;
        this.user_phone = user_phone;
        this.btMac = btMac;
        this.gy = gy;
        this.dy = dy;
        this.xl = xl;
        this.time = time;
        this.android_id = android_id;
        this.android_model = android_model;
        this.android_code = android_code;
        this.rmk = rmk;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getLogin_phone() {
        return login_phone;
    }

    public void setLogin_phone(String login_phone) {
        this.login_phone = login_phone;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public int getGy() {
        return gy;
    }

    public void setGy(int gy) {
        this.gy = gy;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    public int getXl() {
        return xl;
    }

    public void setXl(int xl) {
        this.xl = xl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public String getAndroid_model() {
        return android_model;
    }

    public void setAndroid_model(String android_model) {
        this.android_model = android_model;
    }

    public String getAndroid_code() {
        return android_code;
    }

    public void setAndroid_code(String android_code) {
        this.android_code = android_code;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getRmk() {
        return rmk;
    }

    public void setRmk(String rmk) {
        this.rmk = rmk;
    }

    /**
     * Prints id first and then every column. String columns are wrapped in single quotes, except
     * time, which is printed bare.
     */
    @Override
    public String toString() {
        return "XYInfo{" +
                "id=" + id +
                ", login_name='" + login_name + '\'' +
                ", login_phone='" + login_phone + '\'' +
                ", user_name='" + user_name + '\'' +
                ", user_phone='" + user_phone + '\'' +
                ", btMac='" + btMac + '\'' +
                ", gy=" + gy +
                ", dy=" + dy +
                ", xl=" + xl +
                ", time=" + time +
                ", android_id='" + android_id + '\'' +
                ", android_model='" + android_model + '\'' +
                ", android_code='" + android_code + '\'' +
                ", offline=" + offline +
                ", rmk='" + rmk + '\'' +
                '}';
    }
}
