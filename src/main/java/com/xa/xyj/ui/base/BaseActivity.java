/*
 * Gives every screen the same start: onCreate sets the layout whose id bindLayout returns, then
 * calls initView, so the views exist when initView looks them up.
 */
package com.xa.xyj.ui.base;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(bindLayout());
        initView();
    }

    public abstract int bindLayout();

    public abstract void initView();
}
