/*
 * Builds a modal message dialog with a title, a message and OK and Cancel buttons, sized to most
 * of the screen width. Builder collects the texts and the two click listeners. create inflates the
 * layout, fills in any non-empty texts and attaches each listener to its button. The returned
 * dialog cannot be cancelled with the back key, so the listeners decide when it closes.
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
import android.widget.TextView;

import com.xa.xyj.R;
import com.xa.xyj.util.StringUtils;

public class MessageDialog extends Dialog {

    /**
     * This dialog's own window's manager.
     */
    private final WindowManager windowManager;

    public MessageDialog(Context context) {
        super(context);
        // Taken from the dialog's own window and kept for show to read the display size.
        windowManager = getWindow().getWindowManager();
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams param = getWindow().getAttributes();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Five sixths of the display width, computed in integers: 720 pixels gives 720 * 5 / 6 =
        // 600. The height follows the content, and both are applied after super.show on every
        // call.
        param.width = size.x * 5 / 6;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(param);
    }

    public static class Builder {
        private Context context;
        private String strTittle;
        private String strMessage;

        private TextView txtTittle;
        private TextView txtMessage;

        private Button btnOk;
        private Button btnCancel;
        private View contentView;
        private OnClickListener okButtonClickListener;
        private OnClickListener cancelButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setTittle(String strTittle) {
            this.strTittle = strTittle;
            return this;
        }

        public Builder setMessage(String strMessage) {
            this.strMessage = strMessage;
            return this;
        }

        public Builder setOkButton(OnClickListener listener) {
            okButtonClickListener = listener;
            return this;
        }

        public Builder setCancelButton(OnClickListener listener) {
            cancelButtonClickListener = listener;
            return this;
        }

        public MessageDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MessageDialog dialog = new MessageDialog(context);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            contentView = inflater.inflate(R.layout.dialog_message_layout, null);
            txtTittle = contentView.findViewById(R.id.txt_tittle);
            // A null or empty title keeps whatever text the layout defines; the message below
            // works the same way.
            if (StringUtils.isNotEmpty(strTittle)) {
                txtTittle.setText(strTittle);
            }
            txtMessage = contentView.findViewById(R.id.txt_message);
            if (StringUtils.isNotEmpty(strMessage)) {
                txtMessage.setText(strMessage);
            }
            btnOk = contentView.findViewById(R.id.btn_ok);
            // The click wrapper reports the built dialog and BUTTON_POSITIVE to the listener,
            // which must dismiss the dialog itself. With no listener, no handler is attached to
            // the button.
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
            // Wired the same way, but it reports BUTTON_NEGATIVE.
            if (cancelButtonClickListener != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelButtonClickListener.onClick(dialog,
                                DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            // Must come after the buttons are wired, because only the listeners can close the
            // dialog once back-key cancel is off.
            dialog.setCancelable(false);
            dialog.setContentView(contentView);
            return dialog;
        }
    }


}
