/*
 * Shows a list of images, one ImageView per row, recycled through a ViewHolder. addObject wraps
 * each JSON object under the key "json" and appends it. Clear swaps in an empty list. On each
 * bind, getView gives the item's "thumb" URL to a new AsyncImageLoad tied to that row's image.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZZTestAdapter extends BaseAdapter {
	private AsyncImageLoad asyncImageLoad;
	JSONObject json;
	private List<Map<String, JSONObject>> list;
	private Context context;

	public ZZTestAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Map<String, JSONObject>>();
	}

	@SuppressLint("UseSparseArrays")
	public int getCount() {
		return list.size();
	}

	public Map<String, JSONObject> getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each call refreshes the list at once, so adding many items one by one triggers one refresh
	 * per item.
	 */
	public void addObject(JSONObject json) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		map.put("json", json);
		list.add(map);
	    notifyDataSetChanged();
	}
	/**
	 * Replaces the list instead of clearing it, so a list obtained earlier through getItem lookups
	 * is left untouched.
	 */
	public void Clear(){
		list = new ArrayList<Map<String, JSONObject>>();
		notifyDataSetChanged();
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		// Inflated rows keep their ImageView in the tag, and recycled rows reuse it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.image_list, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imageList_img);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, JSONObject> item = list.get(position);
		JSONObject json = item.get("json");

		//取缩略图
		asyncImageLoad = new AsyncImageLoad(holder.image);
		// optString yields "" when the key is missing, and that value is still passed to the
		// loader.
		String thumb = json.optString("thumb");
		
		asyncImageLoad.loadImage(thumb);
		
		return convertView;
	}

	/**
	 * Holds the single image view that each row needs.
	 */
	public static class ViewHolder {
		public ImageView image;
	}
}
