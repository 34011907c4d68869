/*
 * Binds blood-pressure records (XYInfo) to rows that show time, a status label, the two pressure
 * values in mmHg and the rate per minute. The status is worked out on every bind from fixed
 * ranges, and only the first reading found out of range is reported.
 */
package com.xa.xyj.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.xa.xyj.R;
import com.xa.xyj.db.xy.XYInfo;

import java.util.List;

public class ActivityBle2DataAdapter extends RecyclerView.Adapter<ActivityBle2DataAdapter.ViewHolder> {
    private Context context;
    private List<XYInfo> mList;

    public ActivityBle2DataAdapter(Context context, List<XYInfo> mList) {
        this.context = context;
        this.mList = mList;
    }

    /**
     * Swaps the list reference and redraws every row. The caller's list is held as given, not
     * copied.
     */
    public void changeList(List<XYInfo> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_ble2_data_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        XYInfo item = mList.get(position);

        holder.time.setText(item.getTime());
        StringBuilder stringBuilder = new StringBuilder();
        boolean isNormal = true;
        // The checks form one else-if chain, so only the first out-of-range value is named.
        // Example: gy 150 and dy 95 shows only "高压偏高". Normal ranges are inclusive: gy 90 to 140
        // and dy 60 to 90.
        if (item.getGy() < 90) {
            stringBuilder.append("高压偏低");
            isNormal = false;
        } else if (item.getGy() > 140) {
            stringBuilder.append("高压偏高");
            isNormal = false;
        } else if (item.getDy() < 60) {
            stringBuilder.append("低压偏低");
            isNormal = false;
        } else if (item.getDy() > 90) {
            stringBuilder.append("低压偏高");
            isNormal = false;
        }
        // isNormal stays true only if no branch matched, so the builder is empty exactly when "正常"
        // is shown.
        if (isNormal) {
            holder.state.setText("正常");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.txt_ok));
        } else {
            holder.state.setText(stringBuilder.toString());
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.txt_err));
        }
        holder.gy.setText(item.getGy() + "mmHg");
        holder.dy.setText(item.getDy() + "mmHg");
        holder.xl.setText(item.getXl() + "次/分钟");
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the row index as the item id.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, state, gy, dy, xl;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.ble2_data_item_time);
            state = itemView.findViewById(R.id.ble2_data_item_state);
            gy = itemView.findViewById(R.id.ble2_data_item_gy);
            dy = itemView.findViewById(R.id.ble2_data_item_dy);
            xl = itemView.findViewById(R.id.ble2_data_item_xl);
        }
    }
}
