/*
 * Supplies gallery images from JSONObjects stored under "json", read through the field
 * "image_url". Positions past the list size wrap around by modulo, so a gallery reporting larger
 * positions loops over the same items. Comparing image_type with "local_image" picks the mode: in
 * that mode "image_url" is parsed as a drawable resource id, and otherwise the image is loaded
 * from Sys_Config.web_root plus that path and the built view is kept in viewMap for reuse.
 * ifFullScreen sets the flag and height used to size local images.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, JSONObject>> list;
    private Map<Integer, View> viewMap;
    /**
     * Defaults to "net_image"; setImageType replaces it.
     */
    public String image_type = "net_image"; //是否滚动本地图片

    private AsyncImageLoad asyncImageLoad;
    JSONObject json;
    /**
     * Read only in the local-image mode, where it makes getView apply image_width and
     * image_height.
     */
    Boolean ifFull = false;
    private float image_width; // 列表里图片宽度
    private float image_height; // 列表里图片高度

    public GalleryAdapter(Context context, float image_width) {
        this.context = context;
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();
        this.image_width = image_width;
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

    public void setImageType(String type_name) {
        this.image_type = type_name;
    }

    public void ifFullScreen(Boolean is_full, float full_height) {
        this.ifFull = is_full;
        // Overwrites image_height, which only local full-screen rows use.
        this.image_height = full_height; // 需要满屏时，屏幕的高度
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addObject(JSONObject json) {
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        m.put("json", json);

        list.add(m);

        this.notifyDataSetChanged();
    }

    public void Clear() {
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();

        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = null;

        // 循环滚动时位置取余
        if (position >= this.list.size()) {
            // Wraps the position into the list; e.g. with 5 items, position 12 becomes 12 % 5 = 2.
            position = position % this.list.size();
        }

        // A cached view is returned as built, and convertView is never used.
        view = this.viewMap.get(position);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.image_list, null);
            ImageView image = (ImageView) view.findViewById(R.id.imageList_img);

            Map<String, JSONObject> m = this.list.get(position);
            JSONObject json = m.get("json");

            if (this.image_type == "local_image") {
                // Integer.parseInt throws NumberFormatException when the field is not a number,
                // including the "" from a missing key.
                image.setImageResource(Integer.parseInt(json.optString("image_url"))); // 加载本地图片

                if (ifFull) {
                    image.getLayoutParams().width = (int) this.image_width;
                    image.getLayoutParams().height = (int) this.image_height;
                }
            } else {
                // The width is truncated to int before it is passed to the loader.
                asyncImageLoad = new AsyncImageLoad(context, image, (int) this.image_width, 0);
                asyncImageLoad.loadImage(Sys_Config.web_root + json.optString("image_url"));

                // Only network rows are cached, so local rows are inflated again on every call.
                this.viewMap.put(position, view);
            }
        }

        return view;
    }
}
