/*
 * Maps one row of the xUtils table user_info, a person whose blood pressure is measured, stored
 * with the name and phone of the login that added them, a time string, an offline flag and a
 * remark. xUtils builds rows through the no-argument constructor and reads and writes the
 * annotated fields by column name. Code that adds a person uses the six-argument constructor and
 * leaves the key for the database to generate.
 */
package com.xa.xyj.db.user;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 测量用户表
 */
@Table(name = "user_info")
public class UserInfo {

    /**
     * Generated by the database (autoGen); an object made by either constructor carries 0 here
     * until a value is set.
     */
    @Column(name = "id", property = "NOT NULL", isId = true, autoGen = true)
    private long id;

    @Column(name = "login_name")
    // 登录人姓名
    private String login_name;

    @Column(name = "login_phone")
    // 登录人手机号码
    private String login_phone;

    @Column(name = "name")
    // 测量用户姓名
    private String name;

    @Column(name = "phone")
    // 测量用户手机号码
    private String phone;

    @Column(name = "time")
    private String time;    // 时间

    /**
     * Neither constructor sets it, so it is false unless setOffline is called after construction.
     */
    @Column(name = "offline")
    private boolean offline;    // 是否离线数据

    @Column(name = "rmk")
    private String rmk;    // 备注

    /**
     * Gives xUtils a way to create an empty row object before it fills the columns.
     */
    public UserInfo() {

    }

    /**
     * Leaves id at 0 and offline at false; login_name and login_phone may be empty strings when
     * the person is kept without a login.
     */
    public UserInfo(String login_name, String login_phone, String name, String phone, String time, String rmk) {
        this.login_name = login_name;
        this.login_phone = login_phone;
        this.name = name;
        this.phone = phone;
        this.time = time;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "id=" + id +
                ", login_name='" + login_name + '\'' +
                ", login_phone='" + login_phone + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", time=" + time +
                ", offline=" + offline +
                ", rmk='" + rmk + '\'' +
                '}';
    }
}
