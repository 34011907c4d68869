/*
 * A compound view that shows an image over two lines of text and turns blood-pressure readings
 * into status text. The constructor inflates its layout and takes the image, texts and colors from
 * XML attributes. setBottomTitle(XYInfo) rates the upper and lower pressure against fixed limits,
 * colors the bottom line and returns the rating text. changeText writes a longer tip into a
 * TextView the caller supplies, also checks heart rate, and highlights one phrase through
 * changeTextColor.
 */
package com.xa.xyj.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.xa.xyj.R;
import com.xa.xyj.db.xy.XYInfo;

public class Ble2BottomView extends ConstraintLayout {

    private ImageView ble2BottomTopImage;
    private TextView ble2BottomTopTitle;
    private TextView ble2BottomBottomTitle;

    private Drawable mTopDrawable;
    private String mTopTitle;
    private int mTopTitleColor;
    private String mBottomTitle;
    private int mBottomTitleColor;

    public Ble2BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.activity_ble2_bottom_layout, this);

        ble2BottomTopImage = findViewById(R.id.ble2_bottom_topImage);
        ble2BottomTopTitle = findViewById(R.id.ble2_bottom_topTitle);
        ble2BottomBottomTitle = findViewById(R.id.ble2_bottom_bottomTitle);
        // With no attributes the fields keep Java defaults: a null image and null titles, and
        // color 0, which is fully transparent.
        TypedArray typedArray = (attrs == null) ? null : context.obtainStyledAttributes(attrs, R.styleable.Ble2BottomView);
        if (typedArray != null) {
            mTopDrawable = typedArray.getDrawable(R.styleable.Ble2BottomView_topImage);
            mTopTitle = typedArray.getString(R.styleable.Ble2BottomView_topTitle);
            // A color left unset in XML falls back to line_color, for both lines.
            mTopTitleColor = typedArray.getColor(R.styleable.Ble2BottomView_topTitleColor, ContextCompat.getColor(context, R.color.line_color));
            mBottomTitle = typedArray.getString(R.styleable.Ble2BottomView_bottomTitle);
            mBottomTitleColor = typedArray.getColor(R.styleable.Ble2BottomView_bottomTitleColor, ContextCompat.getColor(context, R.color.line_color));
            // The array is recycled once its values are read, and it must not be used after this.
            typedArray.recycle();
        }
        ble2BottomTopImage.setImageDrawable(mTopDrawable);
        ble2BottomTopTitle.setText(mTopTitle);
        ble2BottomTopTitle.setTextColor(mTopTitleColor);

        ble2BottomBottomTitle.setText(mBottomTitle);
        ble2BottomBottomTitle.setTextColor(mBottomTitleColor);
    }

    /**
     * 更改底部的文字说明
     *
     */
    public void setBottomTitle(String bottomTitle) {
        // Guards against the child lookup having found nothing; each call also resets the color to
        // txt_color.
        if (ble2BottomBottomTitle != null) {
            ble2BottomBottomTitle.setText(bottomTitle);
            ble2BottomBottomTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.txt_color));
        }
    }

    /**
     * 更改底部的文字说明
     *
     */
    public String setBottomTitle(XYInfo xyInfo) {
        if (ble2BottomBottomTitle != null) {
            StringBuilder info = new StringBuilder();
            boolean isNormal = true;
            // Only the first failed check is reported: gy 150 with dy 50 yields just the high
            // upper-pressure text. Heart rate is not checked here.
            if (xyInfo.getGy() < 90) {
                info.append("高压偏低");
                isNormal = false;
            } else if (xyInfo.getGy() > 140) {
                info.append("高压偏高");
                isNormal = false;
            } else if (xyInfo.getDy() < 60) {
                info.append("低压偏低");
                isNormal = false;
            } else if (xyInfo.getDy() > 90) {
                info.append("低压偏高");
                isNormal = false;
            }

            // When every check passes, the view shows the short word while the caller gets the
            // longer sentence. For example, gy 120 and dy 80 return the normal-pressure text.
            if(isNormal){
                info.delete(0,info.length());
                info.append("血压正常");
                ble2BottomBottomTitle.setText("正常");
                ble2BottomBottomTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.txt_ok));
            }else {
                ble2BottomBottomTitle.setText(info.toString());
                ble2BottomBottomTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.txt_err));
            }
            return info.toString();
        }
        // Returns empty when the bottom title view is missing, without looking at the reading.
        return "";
    }


    /**
     * 更改底部的提示文字说明
     *
     */
    public void changeText(TextView textView, XYInfo xyInfo) {
        // Checks run in order: upper pressure, then lower pressure, then heart rate, and the first
        // match wins. The limits match setBottomTitle, plus heart rate below 60 or above 100. Low
        // readings use txt_err, high ones txt_waring, and a null reading shows the general tip.
        if (xyInfo == null) {
            changeTextColor(textView, "健康小提示：本产品不可代替医疗器械，如感到身体不适请及时就医，使用时尽量保持绑带与心脏位置平齐。", "本产品不可代替医疗器械", R.color.txt_waring);
        } else if (xyInfo.getGy() < 90) {
            changeTextColor(textView, "健康小提示：本次测量您的高压数值偏低，建议吃高营养易消化的食物，并进行适当运动。如有身体不适请及时就医。", "数值偏低", R.color.txt_err);
        } else if (xyInfo.getGy() > 140) {
            changeTextColor(textView, " 健康小提示：本次测量您的高压数值偏高，低盐低脂饮食，身边注意监护，定时监测血压。如有身体不适请及时就医。", "数值偏高", R.color.txt_waring);
        } else if (xyInfo.getDy() < 60) {
            changeTextColor(textView, "健康小提示：本次测量您的低压数值偏低，建议吃高营养易消化的食物，并进行适当运动。如有身体不适请及时就医。", "数值偏低", R.color.txt_err);
        } else if (xyInfo.getDy() > 90) {
            changeTextColor(textView, " 健康小提示：本次测量您的低压数值偏高，低盐低脂饮食，身边注意监护，定时监测血压。如有身体不适请及时就医。", "数值偏高", R.color.txt_waring);
        } else if (xyInfo.getXl() < 60) {
            changeTextColor(textView, "健康小提示：本次测量您的心率数值偏低，建议吃高营养易消化的食物，并进行适当运动。如有身体不适请及时就医。", "数值偏低", R.color.txt_err);
        } else if (xyInfo.getXl() > 100) {
            changeTextColor(textView, " 健康小提示：本次测量您的心率数值偏高，低盐低脂饮食，身边注意监护，定时监测血压。如有身体不适请及时就医。", "数值偏高", R.color.txt_waring);
        } else {
            changeTextColor(textView, "健康小提示：本次测量您的血压数值正常，建议每周4~7天/每天累计30~60分钟中等度运动，减轻压力。", "数值正常", R.color.txt_ok);
        }
    }

    /**
     * Colors only the first occurrence of change within text, so change must appear in text.
     * Exclusive-exclusive span bounds keep characters inserted at either edge uncolored.
     */
    private void changeTextColor(TextView textView, String text, String change, int colorRes) {
        SpannableString ss = new SpannableString(text);
        int start = text.indexOf(change);
        int end = start + change.length();
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), colorRes)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
    }

}
