/*
 * Adapter for the user list, with two row kinds told apart by id: an entry with id -100 uses the
 * add-row layout, and every other entry shows a name and phone with edit, select and delete
 * controls. Clicks are not handled here; each one is sent to OnItemClickListener as a type code (0
 * add, 1 edit, 2 select, 3 delete) with the row's position. The selected row is found by comparing
 * each name with the user_name given through the constructor or changeList.
 */
package com.xa.xyj.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.xa.xyj.R;
import com.xa.xyj.db.user.UserInfo;

import java.util.List;

public class ActivityBle2UserAdapter extends RecyclerView.Adapter<ActivityBle2UserAdapter.ViewHolder> {

    /**
     * View-type values returned by getItemViewType. They are separate from the click type codes
     * sent to the listener.
     */
    private static final int USER_ADD = 0;
    private static final int USER_ITEM = 1;

    private Context context;
    private List<UserInfo> mList;
    private String user_name = "";


    /**
     * Receives every click. While it is null, clicks are ignored.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ActivityBle2UserAdapter(Context context, List<UserInfo> mList, String user_name) {
        this.context = context;
        this.mList = mList;
        this.user_name = user_name;
    }

    /**
     * Replaces both the list and the selected name, then rebinds every row, so each row's click
     * listeners pick up fresh positions.
     */
    public void changeList(List<UserInfo> mList, String user_name) {
        this.mList = mList;
        this.user_name = user_name;
        notifyDataSetChanged();
    }

    // entries with id -100 are the "add user" row
    @Override
    public int getItemViewType(int position) {
        if (mList.get(position).getId() == -100L) {
            return USER_ADD;
        }
        return USER_ITEM;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts use the same ViewHolder. For the add row only itemView is used in
        // onBindViewHolder.
        if (viewType == USER_ADD) {
            View view = LayoutInflater.from(context).inflate(R.layout.activity_ble2_user_item2_layout, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.activity_ble2_user_item_layout, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserInfo userInfo = mList.get(position);

        // The whole placeholder row is clickable and reports type 0; it binds no text.
        if (userInfo.getId() == -100L) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is captured when the row is bound; notifyDataSetChanged in
                        // changeList makes sure it is rebound after the list changes.
                        listener.onClick(0, position);
                    }

                }
            });

        } else {
            holder.name.setText(userInfo.getName());
            holder.phone.setText(userInfo.getPhone());
            // The match is on name text, so any entry sharing the selected name is also shown as
            // "已选择".
            if (user_name.equals(userInfo.getName())) {
                holder.select.setText("已选择");
                changeDrawable(holder.select, R.drawable.svg_user_select_on);
            } else {
                holder.select.setText("选择");
                changeDrawable(holder.select, R.drawable.svg_user_select_off);
            }
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(1, position);
                    }
                }
            });
            holder.select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(2, position);
                    }
                }
            });
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(3, position);
                    }
                }
            });
        }
    }

    /**
     * Puts the drawable at the start edge at its own size. If the lookup returns null, the current
     * drawable is left in place.
     */
    private void changeDrawable(TextView textView, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable != null) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        }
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
        TextView name, phone;
        ImageView edit;
        TextView select;
        Button del;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.ble2_user_item_name);
            phone = itemView.findViewById(R.id.ble2_user_item_phone);
            edit = itemView.findViewById(R.id.ble2_user_item_edit);
            select = itemView.findViewById(R.id.ble2_user_item_select);
            del = itemView.findViewById(R.id.ble2_user_item_del);
        }
    }

    /**
     * type is 0 for add, 1 for edit, 2 for select and 3 for delete; position indexes the list last
     * given to the adapter.
     */
    public interface OnItemClickListener {
        void onClick(int type, int position);
    }
}
