/*
 * Shows article rows with a picture, title and brief text, each article a JSONObject stored under
 * the key "json" in a one-entry map. addObject appends and Clear swaps in empty collections, and
 * both call notifyDataSetChanged so the list redraws. getView recycles rows through ViewHolder and
 * fills them from the "image", "title" and "brief" fields.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ArticleListAdapter extends BaseAdapter {
    private Context context;
    private String action = "good_list";
    private List<Map<String, JSONObject>> list;
    private Map<Integer, View> viewMap;

    private AsyncImageLoad asyncImageLoad;
    JSONObject json;
    private float image_width; // 列表里图片宽度
    private float image_height; // 列表里图片高度

    public ArticleListAdapter(Context context) {
        this.context = context;
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();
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

    /**
     * Stores the picture size in pixels for the rows.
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
        // Collections are replaced rather than emptied; after notifyDataSetChanged the list sees a
        // count of 0.
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();

        this.notifyDataSetChanged();
    }

    public void setAction(String action_name) {
        this.action = action_name;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) { //避免重复产生viewitem
            convertView = LayoutInflater.from(this.context).inflate(R.layout.article_list_adapter, null);
            // Built once per inflated row and kept as its tag, so recycled rows reuse the
            // looked-up views.
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, JSONObject> m = this.list.get(position);
        JSONObject json = m.get("json");

        // A fresh loader is bound to the row's image on each bind, so a recycled row loads its own
        // current URL.
        asyncImageLoad = new AsyncImageLoad(holder.image);
        String image_url = json.optString("image");
        // optString gives "" for a missing key. Then no load starts and a recycled row's
        // picture is cleared.
        if (!image_url.equals("")) {
            asyncImageLoad.loadImage(image_url);
        } else {
            holder.image.setImageDrawable(null);
        }

        // Missing fields give "", which overwrites any text left in a recycled row.
        holder.title.setText(json.optString("title"));
        holder.content.setText(json.optString("brief"));

        return convertView;
    }

    public static class ViewHolder {
        public ImageView image;

        TextView title;
        TextView content;
    }

}
