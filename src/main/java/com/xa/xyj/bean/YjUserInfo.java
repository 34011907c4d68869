/*
 * Holds a person's name and phone read from JSON by Gson, which fills the private fields through
 * their SerializedName keys.
 */
package com.xa.xyj.bean;

import com.google.gson.annotations.SerializedName;

public class YjUserInfo {

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
