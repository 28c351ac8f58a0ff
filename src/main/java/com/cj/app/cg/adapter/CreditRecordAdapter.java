/*
 * Shows a list of points records, each a JSONObject under "json" whose "pl_points", "pl_desc" and
 * "addtime" fill one recycled row. addObject, delItem and Clear change the list and call
 * notifyDataSetChanged. setEditStatus flips an edit flag and refreshes the list, and getEditStatus
 * reports it.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreditRecordAdapter extends BaseAdapter {
    public Handler adapter_handler;
    private Context context;
    private List<Map<String, JSONObject>> list;

    private AsyncImageLoad asyncImageLoad;
    JSONObject json;
    private float image_width; // 列表里图片宽度
    private float image_height; // 列表里图片高度

    /**
     * Starts false; only setEditStatus changes it.
     */
    private Boolean ifEdit = false; // 是否处于编辑中

    public CreditRecordAdapter(Context context) {
        this.context = context;
        this.list = new ArrayList<Map<String, JSONObject>>();
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Map<String, JSONObject> getItem(int position) {
        return this.list.get(position);
    }

    public void setImageSize(float image_width, float image_height) {
        this.image_width = image_width;
        this.image_height = image_height;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addObject(JSONObject json) {
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        m.put("json", json);
        // getView reads the item back from this same "json" key.
        this.list.add(m);

        this.notifyDataSetChanged();
    }

    public void delItem(int position) {
        // Removes by index and shifts later rows up; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        this.list.remove(position);

        this.notifyDataSetChanged();
    }

    public void Clear() {
        // Replaced rather than emptied; after notifyDataSetChanged the list sees a count of 0.
        this.list = new ArrayList<Map<String, JSONObject>>();

        this.notifyDataSetChanged();
    }

    // 设置编辑状态
    public void setEditStatus() {
        // Flips the flag each call, false to true and true to false, then refreshes so the rows
        // are rebound.
        if (ifEdit) {
            ifEdit = false;
        } else {
            ifEdit = true;
        }

        this.notifyDataSetChanged();
    }

    public boolean getEditStatus() {
        return this.ifEdit;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) { //避免重复产生viewitem; 如果先产生在赋值给holder，会多次生成
            // The holder is made once per inflated row and kept as its tag, so recycled rows reuse
            // the looked-up views.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.credit_record_adapter, null);
            holder = new ViewHolder();
            holder.credit_num = (TextView) convertView.findViewById(R.id.credit_num);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, JSONObject> m = this.list.get(position);
        JSONObject json = m.get("json");

        holder.time.setText(json.optString("addtime"));

        String content = json.optString("pl_desc");

        holder.content.setText(content);
        // Points are shown as the raw field text; a missing field gives "".
        holder.credit_num.setText(json.optString("pl_points"));


        return convertView;
    }


    public static class ViewHolder {
        TextView content;
        TextView credit_num;
        TextView time;
    }

}
