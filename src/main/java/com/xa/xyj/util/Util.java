/*
 * Holds a blocking delay helper and a shared pair of input filters for text fields.
 */
package com.xa.xyj.util;

import android.text.InputFilter;
import android.text.Spanned;

public class Util {


    /**
     * Spins on the clock without sleeping, keeping the calling thread busy for at least time
     * milliseconds. A zero or negative time returns at once.
     */
    public static void delay(long time) {
        long currentTimeMillis = System.currentTimeMillis();
        while (System.currentTimeMillis() < (currentTimeMillis + time)) {

        }
    }

    /**
     * Returning "" drops the whole inserted chunk if any character is not a letter, digit, _ or -,
     * so pasting "ab c" inserts nothing. Returning null keeps the input, and the length filter
     * caps the text at 20 characters.
     */
    public static InputFilter[] inputFilter = new InputFilter[]{new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && !"_".equals(Character.toString(source.charAt(i)))
                        && !"-".equals(Character.toString(source.charAt(i)))) {
                    return "";
                }
            }
            return null;
        }
    }, new InputFilter.LengthFilter(20)};
}
