/*
 * Plain screen that shows a fixed layout, puts MMKVUtil.VER into the title bar, and closes itself
 * when the back view is tapped.
 */
package com.xa.xyj.ui;

import android.view.View;
import android.widget.TextView;

import com.xa.xyj.R;
import com.xa.xyj.ui.base.BaseActivity;
import com.xa.xyj.util.MMKVUtil;

public class Ble2TipsActivity extends BaseActivity {

    @Override
    public int bindLayout() {
        return R.layout.activity_ble2_tips_layout;
    }

    @Override
    public void initView() {
        TextView titleBarVer = findViewById(R.id.titleBar_ver);
        // Title bar shows the version string kept in MMKVUtil.
        titleBarVer.setText(MMKVUtil.VER);

        // 返回按钮初始化
        View titleBarLeft = findViewById(R.id.titleBar_left);
        titleBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
