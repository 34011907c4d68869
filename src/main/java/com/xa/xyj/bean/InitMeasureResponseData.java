/*
 * Gson model of a server reply carrying a status code, a message, a count and a list of
 * measurement records. Gson fills the private fields by reflection through the @SerializedName
 * keys, so there are only getters, and a key missing from the JSON leaves its field at 0 or null.
 * Each Data element maps one record, renaming short JSON keys such as sdk, mac, high and low to
 * longer field names.
 */
package com.xa.xyj.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InitMeasureResponseData {
    public static class Data {

        @SerializedName("id")
        private int recordId;
        @SerializedName("androidId")
        private String androidId;
        @SerializedName("model")
        private String model;
        @SerializedName("sdk")
        private String sdkVersion;
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;
        @SerializedName("mac")
        private String macAddress;
        @SerializedName("clTime")
        private String clTime;

        @SerializedName("uptime")
        private String upTime;
        @SerializedName("intime")
        private String inTime;

        /**
         * Pressure and rate readings arrive and stay as strings, so callers must parse them before
         * doing arithmetic.
         */
        @SerializedName("high")
        private String highPressure;
        @SerializedName("low")
        private String lowPressure;
        @SerializedName("rate")
        private String heartRate;
        /**
         * Declared as Object so Gson accepts any JSON type here, giving for example a Double for a
         * number or a String for text.
         */
        @SerializedName("age")
        private Object age;

        public String getInTime() {
            return inTime;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getUpTime() {
            return upTime;
        }

        public String getHighPressure() {
            return highPressure;
        }

        public String getPhone() {
            return phone;
        }

        public String getLowPressure() {
            return lowPressure;
        }

        public String getHeartRate() {
            return heartRate;
        }

        public String getName() {
            return name;
        }

        public String getModel() {
            return model;
        }

        public int getRecordId() {
            return recordId;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public String getAndroidId() {
            return androidId;
        }

        public Object getAge() {
            return age;
        }

        public String getClTime() {
            return clTime;
        }
    }

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    /**
     * Null when the reply has no data key, so callers should check it before iterating.
     */
    @SerializedName("data")
    private List<Data> dataList;

    @SerializedName("count")
    private Object count;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public List<Data> getDataList() {
        return dataList;
    }

    public Object getCount() {
        return count;
    }
}
