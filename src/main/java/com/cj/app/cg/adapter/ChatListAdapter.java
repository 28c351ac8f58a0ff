/*
 * Shows chat messages, each a JSONObject stored under "json", in a recycled two-sided row. getView
 * puts a message on the "mine" side when its "from_member_id" equals the user_id given to the
 * constructor, otherwise on the "target" side. A date header showing "time" appears on the first
 * row and on any row whose time differs from the row before it. addObject appends and refreshes;
 * Clear swaps in empty collections without refreshing, so the list changes on screen only at the
 * next notifyDataSetChanged, such as the one in addObject.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, JSONObject>> list;
    private Map<Integer, View> viewMap;

    private AsyncImageLoad asyncImageLoad;
    String user_id;
    /**
     * Set in getView to the time of the row being bound, so between calls it holds the time of the
     * last bound row.
     */
    String cur_date = "";

    public ChatListAdapter(Context context, String user_id) {
        this.context = context;
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();
        this.user_id = user_id;

        this.cur_date = "";
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public JSONObject getItem(int position) {
        // Unwraps the stored map and returns the message itself; getView uses this to read the
        // previous row's time.
        Map<String, JSONObject> m = this.list.get(position);
        return m.get("json");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void Clear() {
        // No notifyDataSetChanged here, unlike addObject.
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();
    }

    public void addObject(JSONObject json) {
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        m.put("json", json);

        list.add(m);

        this.notifyDataSetChanged();
    }

    public View returnView(int position) {
        return this.viewMap.get(position);
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) { //避免重复产生viewitem
            convertView = LayoutInflater.from(this.context).inflate(R.layout.chat_adapter, null);
            holder = new ViewHolder();
            holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);

            holder.target_rel = (RelativeLayout) convertView.findViewById(R.id.target_rel);
            holder.target_avatar = (ImageView) convertView.findViewById(R.id.target_avatar);
            holder.target_content = (TextView) convertView.findViewById(R.id.target_content);
            holder.target_time = (TextView) convertView.findViewById(R.id.target_time);

            holder.mine_rel = (RelativeLayout) convertView.findViewById(R.id.mine_rel);
            holder.mine_avatar = (ImageView) convertView.findViewById(R.id.mine_avatar);
            holder.mine_content = (TextView) convertView.findViewById(R.id.mine_content);
            holder.mine_time = (TextView) convertView.findViewById(R.id.mine_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, JSONObject> m = this.list.get(position);
        JSONObject json = m.get("json");

        // The header text is set on every bind; the visibility below decides whether it is shown.
        holder.date_tv.setText(json.optString("time"));

        cur_date = json.optString("time");

        // 日期与上一条不同时才显示
        if (position == 0) {
            holder.date_tv.setVisibility(View.VISIBLE);
        } else {
            // cur_date was just set to this row's time, so the first test always holds and the
            // header shows when the previous row's time differs; e.g. times "A","A","B" show the
            // header on rows 0 and 2 and hide it on row 1.
            if (cur_date.equals(json.optString("time")) && !cur_date.equals(getItem(position - 1).optString("time"))) {
                holder.date_tv.setVisibility(View.VISIBLE);
            } else {
                holder.date_tv.setVisibility(View.GONE);
            }
        }

        // "from_member_id".equals with a null user_id is false, so every message would then go to
        // the target side.
        if (json.optString("from_member_id").equals(user_id)) { // 自己
            // Both sides are set on each bind because a recycled row may still show the other
            // side.
            holder.mine_rel.setVisibility(View.VISIBLE);
            holder.target_rel.setVisibility(View.GONE);

            holder.mine_content.setText(json.optString("message_body"));
            holder.mine_time.setText(json.optString("sendtime"));
        } else {
            holder.mine_rel.setVisibility(View.GONE);
            holder.target_rel.setVisibility(View.VISIBLE);

            holder.target_content.setText(json.optString("message_body"));
            holder.target_time.setText(json.optString("sendtime"));
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView date_tv;

        RelativeLayout target_rel;
        ImageView target_avatar;
        TextView target_content, target_time;

        RelativeLayout mine_rel;
        ImageView mine_avatar;
        TextView mine_content, mine_time;
    }
}
