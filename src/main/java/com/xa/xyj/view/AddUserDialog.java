/*
 * Builds a modal dialog with name and phone fields plus OK and Cancel buttons, sized to most of
 * the screen width. A caller sets up AddUserDialog.Builder with starting values, listeners and the
 * phone-edit flag, then calls create. create inflates the layout, fills the fields and wires each
 * button to its listener. After create, the builder's getName and getPhone read the live field
 * text, so a listener can call back into the same builder. show widens the window each time the
 * dialog appears.
 */
package com.xa.xyj.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.xa.xyj.R;
import com.xa.xyj.util.StringUtils;
import com.xa.xyj.util.Util;

public class AddUserDialog extends Dialog {
    /**
     * This dialog's own window's manager.
     */
    private final WindowManager windowManager;

    public AddUserDialog(Context context) {
        super(context);
        // Cached once from the dialog's own window; show uses it to look up the default display's
        // size.
        windowManager = getWindow().getWindowManager();
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams param = getWindow().getAttributes();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer math multiplies before dividing: a 1080-pixel-wide display gives 1080 * 5 / 6 =
        // 900. It runs after super.show, so the width is read again on every show and the height
        // follows the content.
        param.width = size.x * 5 / 6;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(param);
    }

    public static class Builder {

        private Context context;
        private String strName;
        private String strPhone;

        private EditText etName;
        private EditText etPhone;

        private Button btnOk;
        private Button btnCancel;

        private View contentView;
        private OnClickListener okButtonClickListener;
        private OnClickListener cancelButtonClickListener;

        /**
         * True by default, and create reads it only once, so changePhoneEnabled affects only
         * dialogs created after that call.
         */
        private boolean isChangePhoneEnabled = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setNamePhone(String strName, String strPhone) {
            this.strName = strName;
            this.strPhone = strPhone;
            return this;
        }

        /**
         * Clears the flag so the next create leaves the phone field disabled. It returns void, so
         * it cannot be chained with the other setters.
         */
        public void changePhoneEnabled() {
            isChangePhoneEnabled = false;
        }

        /**
         * Reads the field that create made, so create must run first; leading and trailing spaces
         * are trimmed.
         */
        public String getName() {
            return etName.getText().toString().trim();
        }

        public String getPhone() {
            return etPhone.getText().toString().trim();
        }

        public Builder setOkButton(OnClickListener listener) {
            okButtonClickListener = listener;
            return this;
        }

        public Builder setCancelButton(OnClickListener listener) {
            cancelButtonClickListener = listener;
            return this;
        }

        public AddUserDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final AddUserDialog dialog = new AddUserDialog(context);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            contentView = inflater.inflate(R.layout.dialog_add_user_layout, null);
            etName = contentView.findViewById(R.id.et_name);
            etName.setFilters(Util.inputFilter);
            // A null or empty value leaves the layout's own text in place.
            if (StringUtils.isNotEmpty(strName)) {
                etName.setText(strName);
            }

            etPhone = contentView.findViewById(R.id.et_phone);
            etPhone.setEnabled(isChangePhoneEnabled);
            if (StringUtils.isNotEmpty(strPhone)) {
                etPhone.setText(strPhone);
            }

            btnOk = contentView.findViewById(R.id.btn_ok);
            // With no listener the button gets no click handler. The wrapper passes the dialog and
            // BUTTON_POSITIVE but does not dismiss, so the listener must close the dialog itself.
            if (okButtonClickListener != null) {
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okButtonClickListener.onClick(dialog,
                                DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
            btnCancel = contentView.findViewById(R.id.btn_cancel);
            if (cancelButtonClickListener != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelButtonClickListener.onClick(dialog,
                                DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            // The back key cannot cancel the dialog, so closing it is left to the button
            // listeners.
            dialog.setCancelable(false);
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
