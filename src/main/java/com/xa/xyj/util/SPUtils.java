/*
 * Typed read and write helpers over one private SharedPreferences file named after the app package
 * and opened lazily from BleApp's instance. The runtime type of the value or default picks the
 * accessor, covering String, Integer, Long, Boolean and Float. Bitmaps are stored under a key as
 * Base64 PNG strings, and clean wipes the whole file, including the login keys MMKVUtil writes
 * here.
 */
package com.xa.xyj.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.xa.xyj.BleApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * <p>
 * 本地持久化
 * </p>
 */

public class SPUtils {

    public static SharedPreferences preferences;

    /**
     * Opens the file only while the field is still null. Every put, get and clean calls this
     * first.
     */
    public static void init() {
        if (preferences == null) {
            preferences = BleApp.getInstance().getSharedPreferences(BleApp.getInstance().getPackageName(), Context.MODE_PRIVATE);
        }
    }

    /**
     * Writes to the same file as put(key, t). apply updates the in-memory values at once and saves
     * to disk in the background.
     */
    public static <T> void put(Context context, String key, T t) {

        init();

        SharedPreferences.Editor editor = preferences.edit();
        if (t instanceof String) {
            editor.putString(key, t.toString());
        }
        if (t instanceof Integer) {
            editor.putInt(key, (Integer) t);
        }
        if (t instanceof Long) {
            editor.putLong(key, (Long) t);
        }
        if (t instanceof Boolean) {
            editor.putBoolean(key, (Boolean) t);
        }
        if (t instanceof Float) {
            editor.putFloat(key, (Float) t);
        }

        editor.apply();
    }

    /**
     * A null value, or a type outside the five handled ones such as Double, still reaches apply
     * but stores nothing.
     */
    public static <T> void put(String key, T t) {

        init();

        SharedPreferences.Editor editor = preferences.edit();
        if (t instanceof String) {
            editor.putString(key, t.toString());
        }
        if (t instanceof Integer) {
            editor.putInt(key, (Integer) t);
        }
        if (t instanceof Long) {
            editor.putLong(key, (Long) t);
        }
        if (t instanceof Boolean) {
            editor.putBoolean(key, (Boolean) t);
        }
        if (t instanceof Float) {
            editor.putFloat(key, (Float) t);
        }

        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T t) {

        init();

        if (t instanceof String) {
            return (T) preferences.getString(key, t.toString());
        } else if (t instanceof Integer) {
            return (T) (Integer) preferences.getInt(key, (Integer) t);
        } else if (t instanceof Long) {
            return (T) (Long) preferences.getLong(key, (Long) t);
        } else if (t instanceof Boolean) {
            return (T) (Boolean) preferences.getBoolean(key, (Boolean) t);
        } else if (t instanceof Float) {
            return (T) (Float) preferences.getFloat(key, (Float) t);
        } else {
            return null;
        }
    }

    /**
     * The default decides both the getter and the result type, so get(k, "") returns a String and
     * get(k, false) a Boolean. A null or other default returns null without reading. If the key
     * holds a different stored type, SharedPreferences throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T t) {

        init();

        if (t instanceof String) {
            return (T) preferences.getString(key, t.toString());
        } else if (t instanceof Integer) {
            return (T) (Integer) preferences.getInt(key, (Integer) t);
        } else if (t instanceof Long) {
            return (T) (Long) preferences.getLong(key, (Long) t);
        } else if (t instanceof Boolean) {
            return (T) (Boolean) preferences.getBoolean(key, (Boolean) t);
        } else if (t instanceof Float) {
            return (T) (Float) preferences.getFloat(key, (Float) t);
        } else {
            return null;
        }
    }


    /**
     * Does not call init, so paraCheck throws IllegalArgumentException unless another SPUtils
     * method has already opened the file. An empty key also throws.
     */
    public static boolean putBitmap(String key, Bitmap bitmap) {
        paraCheck(preferences, key);
        // A missing or recycled bitmap stores an empty string, which getBitmap treats as absent,
        // and the method returns false.
        if (bitmap == null || bitmap.isRecycled()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, "");
            editor.apply();
            return false;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the image reads back pixel for pixel. Base64.DEFAULT wraps lines,
        // and decoding with the same flag accepts them.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bytes = bos.toByteArray();
        String imageBase64 = new String(Base64.encode(bytes, Base64.DEFAULT));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, imageBase64);
        // commit writes synchronously, so the returned boolean tells whether the save reached
        // disk.
        return editor.commit();
    }


    /**
     * Returns def when nothing is stored, when an empty string is stored, or when the bytes don't
     * decode to an image.
     */
    public static Bitmap getBitmap(String key, Bitmap def) {
        paraCheck(preferences, key);
        String imageBase64 = preferences.getString(key, "");
        if (TextUtils.isEmpty(imageBase64)) {
            return def;
        }
        byte[] bytes = Base64.decode(imageBase64.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        return bitmap != null ? bitmap : def;
    }


    /**
     * Takes the store as a parameter and throws, with no message, on a null store or a null or
     * empty key.
     */
    private static void paraCheck(SharedPreferences preferences, String key) {
        if (preferences == null) {
            throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException();
        }
    }


    private static final String MY_PREFERENCE = "set";


    /**
     * Removes every key in the file, not only the ones this class wrote, and commits
     * synchronously.
     */
    public static boolean clean() {
        init();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        return editor.commit();
    }


}
