/*
 * Shows a dialog with three numeric readings, sized to five sixths of the display width. Builder
 * takes the three values, and create inflates the layout and writes each value that was set. The
 * builder keeps the dialog it created, so its own dismiss can close that dialog later.
 */
package com.xa.xyj.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xa.xyj.R;

public class TipsDialog extends Dialog {

    /**
     * This dialog's own window's manager.
     */
    private final WindowManager windowManager;

    public TipsDialog(Context context) {
        super(context);
        windowManager = getWindow().getWindowManager();
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams param = getWindow().getAttributes();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Same sizing as the other dialogs, in integers: a 1440-pixel display gives 1440 * 5 / 6 =
        // 1200.
        param.width = size.x * 5 / 6;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(param);
    }

    public static class Builder {
        private Context context;
        private TextView txtGy;
        private TextView txtDy;
        private TextView txtXl;
        private View contentView;

        /**
         * -1 marks a value as unset, and create then leaves that text view's layout text alone, so
         * a reading of exactly -1 cannot be shown.
         */
        private int gy = -1;
        private int dy = -1;
        private int xl = -1;

        /**
         * Held so dismiss can reach the dialog that create last returned; each create replaces it.
         */
        private TipsDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setTips(int gy, int dy, int xl) {
            this.gy = gy;
            this.dy = dy;
            this.xl = xl;
            return this;
        }

        /**
         * Does nothing before create or when the dialog is not showing.
         */
        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public TipsDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new TipsDialog(context);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            contentView = inflater.inflate(R.layout.dialog_tips_layout, null);
            txtGy = contentView.findViewById(R.id.bottom_txt1);
            if (gy != -1) {
                txtGy.setText(String.valueOf(gy));
            }
            txtDy = contentView.findViewById(R.id.bottom_txt2);
            if (dy != -1) {
                txtDy.setText(String.valueOf(dy));
            }
            txtXl = contentView.findViewById(R.id.bottom_txt3);
            if (xl != -1) {
                txtXl.setText(String.valueOf(xl));
            }
            // Unlike the other builders, this leaves cancelable at the Dialog default.
            dialog.setContentView(contentView);
            return dialog;
        }
    }


}
