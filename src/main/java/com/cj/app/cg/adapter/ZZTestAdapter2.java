/*
 * Backs a list view with JSON records, each wrapped in a one-entry map under the key "json".
 * addObject appends a record and refreshes the view. Clear swaps in fresh collections and
 * refreshes, so earlier rows are never shown again. getView inflates the image_list layout only
 * when no recycled row is offered, and returns that view without filling it from the record.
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

public class ZZTestAdapter2 extends BaseAdapter {
	private Context context;
	private List<Map<String, JSONObject>> list;
	private Map<Integer, View> viewMap;
	JSONObject json;
	private float image_height;
	private float image_width;
	private AsyncImageLoad asyncImageLoad;

    public ZZTestAdapter2(Context context, float image_width, float image_height) {
        this.context = context;
        // Both collections start empty, so getCount is 0 until addObject is first called.
        list = new ArrayList<Map<String, JSONObject>>();
        viewMap = new HashMap<Integer, View>();
        this.image_width = image_width;
        this.image_height = image_height;
    }

	@SuppressLint("UseSparseArrays")
	public int getCount() {
		return list.size();
	}

	/**
	 * A position outside 0 to getCount()-1 throws IndexOutOfBoundsException, as List.get does.
	 */
	public Map<String, JSONObject> getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Duplicates are kept: each call adds a new row at the end, so three calls give getCount 3 and
	 * positions 0 to 2.
	 */
	public void addObject(JSONObject json) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		map.put("json", json);
		list.add(map);
		notifyDataSetChanged();
	}
	
	public void Clear() {
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
		
		// Without this notification the attached view keeps drawing the old row count.
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so a new one is inflated;
		// otherwise the recycled view is returned as it is.
		if (convertView == null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(context);
			// With null as the root, the inflater does not apply the layout's root layout params.
			convertView = mLayoutInflater.inflate(R.layout.image_list, null);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

    public static class ViewHolder {
        // 内容的图片
        public ImageView image;
    }
}
