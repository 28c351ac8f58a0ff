/*
 * Lists store-and-product entries, each a JSONObject wrapped under the key "json" in a one-entry
 * map. Sizes must be set before rows are bound: setScreenWidth derives the product picture size
 * and setImageSize gives the store picture size, and getView reads both, so rows bound earlier get
 * a width and height of 0. addObject appends and Clear swaps in empty collections, both calling
 * notifyDataSetChanged. getView recycles rows through ViewHolder, starts two AsyncImageLoad loads
 * per row and fills text from named JSON fields.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AiGuangAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, JSONObject>> list;
    private Map<Integer, View> viewMap;

    /**
     * Replaced on every getView call, so these only hold the loaders of the row bound most
     * recently.
     */
    private AsyncImageLoad asyncImageLoad, asyncImageLoad2;
    JSONObject json;
    private float image_width; // 列表里图片宽度
    private float image_height; // 列表里图片高度

    private float screen_width; // 屏幕宽度
    private float good_image_height; // 列表里产品图片高度
    private float good_image_width; // 列表里产品图片宽度

    public AiGuangAdapter(Context context) {
        this.context = context;
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public int getCount() {
        return this.list.size();
    }

    public void setScreenWidth(float screen_width) {
        this.screen_width = screen_width;

        // Product picture width is screen width minus 26.6 dp converted by Sys_Config.dip2px, and
        // height keeps a 438:251 ratio; e.g. a 1080 px screen with the margin at 80 px gives width
        // 1000 and height 1000*251/438 ≈ 573.1.
        this.good_image_width = this.screen_width - Sys_Config.dip2px(context, 26.6);
        this.good_image_height = this.good_image_width * 251 / 438;
    }

    @Override
    public Map<String, JSONObject> getItem(int position) {
        return this.list.get(position);
    }

    /**
     * Store picture size in pixels; getView truncates both values to int.
     */
    public void setImageSize(float image_width, float image_height) {
        this.image_width = image_width;
        this.image_height = image_height;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addObject(JSONObject json) {
        // getView reads the item back from this same "json" key.
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        m.put("json", json);

        list.add(m);

        this.notifyDataSetChanged();
    }

    public void Clear() {
        // Collections are replaced rather than emptied; after notifyDataSetChanged the list view
        // sees a count of 0.
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();

        this.notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) { //避免重复产生viewitem
            convertView = LayoutInflater.from(this.context).inflate(R.layout.aiguang_adapter, null);
            // The holder is made once per inflated row and kept as its tag, so recycled rows skip
            // the findViewById lookups.
            holder = new ViewHolder();
            holder.good_image = (ImageView) convertView.findViewById(R.id.good_image);
            holder.image = (ImageView) convertView.findViewById(R.id.image);

            holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
            holder.username = (TextView) convertView.findViewById(R.id.username);

            holder.title = (TextView) convertView.findViewById(R.id.good_name);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.price2 = (TextView) convertView.findViewById(R.id.price2);
            holder.comment_count = (TextView) convertView.findViewById(R.id.comment_count);
            holder.collect_count = (TextView) convertView.findViewById(R.id.collect_count);

            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, JSONObject> m = this.list.get(position);
        JSONObject json = m.get("json");

        holder.store_name.setText(json.optString("store_name"));

        Log.v("a", "aaaaaaaaaaaaaaa" + "json" + json);
        holder.username.setText(json.optString("description"));

        // A new loader is bound to the holder's image on each bind, so a recycled row starts a
        // request for its current row's URL.
        asyncImageLoad = new AsyncImageLoad(holder.image);
        asyncImageLoad.loadImage(json.optString("store_image_url"));
        holder.image.getLayoutParams().width = (int) this.image_width;
        holder.image.getLayoutParams().height = (int) this.image_height;

        asyncImageLoad2 = new AsyncImageLoad(holder.good_image);

        asyncImageLoad2.loadImage(json.optString("image"));
        // Uses the size computed in setScreenWidth, truncated to int.
        holder.good_image.getLayoutParams().width = (int) this.good_image_width;
        holder.good_image.getLayoutParams().height = (int) this.good_image_height;

        holder.title.setText(json.optString("link_title"));
        // optString gives "" for a missing key, so such a row shows only the "¥" sign.
        holder.price.setText("¥" + json.optString("goods_price"));
        holder.price2.setText("¥" + json.optString("goods_marketprice"));
        holder.price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
        holder.price2.getPaint().setAntiAlias(true);//抗锯齿

        // Counts are written only when the field is present and non-empty; otherwise the TextView
        // keeps what a recycled row or the layout already shows.
        if (!json.optString("goods_collect").equals(""))
            holder.collect_count.setText(json.optString("goods_collect"));

        if (!json.optString("evaluation_count").equals(""))
            holder.comment_count.setText(json.optString("evaluation_count"));

        return convertView;
    }

    /**
     * Caches the child views of one row so rebinding only sets data.
     */
    public static class ViewHolder {
        public ImageView image, good_image;

        TextView store_name;
        TextView username;

        TextView title;

        TextView price;
        TextView price2;
        TextView comment_count;
        TextView collect_count;

        TextView time;
    }

}
