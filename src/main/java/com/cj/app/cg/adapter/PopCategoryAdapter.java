/*
 * Backs a single-choice category list in which each row shows an item's "cat_name" next to a radio
 * drawable. addObject wraps each JSON object in a one-entry map under "json". getView builds a row
 * only once per position and keeps it in viewMap. The filled drawable goes to the row whose
 * position equals selected_item, so any change to the selection or the data has to drop viewMap
 * before notifying, as setSelected and emptyList do.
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

public class PopCategoryAdapter extends BaseAdapter {
	private AsyncImageLoad asyncImageLoad;
	private float image_width;
	private float image_height;
	JSONObject json;
	private List<Map<String, JSONObject>> list;
	private Context context;
	/**
	 * Built rows keyed by position; a position found here is returned as is, with no rebinding.
	 */
	private Map<Integer, View> viewMap;

	public PopCategoryAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
	}
	/**
	 * Starts at 0, so the first category shows as selected until setSelected is called.
	 */
	int selected_item=0;
	@SuppressLint("UseSparseArrays")
	
	public int getCount() {
		return list.size();
	}

	public Map<String, JSONObject> getItem(int position) {
		return list.get(position);
	}
	/**
	 * The selection is read only when getView first inflates a row, so the cached rows are
	 * dropped and rebuilt with the new one.
	 */
	public void setSelected(int pos){
		selected_item=pos;
		viewMap = new HashMap<Integer, View>();
		notifyDataSetChanged();
	}
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends at the end, so positions already cached in viewMap still match their items and the
	 * cache can be kept.
	 */
	public void addObject(JSONObject json) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		map.put("json", json);
		list.add(map);
	    notifyDataSetChanged();
	}
	/**
	 * Replaces the list and the row cache together; keeping old rows would show stale names for
	 * new items at the same positions.
	 */
	public void emptyList() {
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are cached per position and convertView is ignored. A row is built once and reused
		// until emptyList or setSelected.
		View v = viewMap.get(position);
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.list_dialog_item_radio, null);
			
			Map<String, JSONObject> item = list.get(position);
			JSONObject json = item.get("json");
			TextView item_tv = (TextView) v.findViewById(R.id.item_tv);
			ImageView item_img = (ImageView) v.findViewById(R.id.item_img);
			// Only decided at inflation time, so the drawable is fixed for a cached row.
			if(position==selected_item){
				item_img.setImageResource(R.drawable.cb_circle_purple_p);
			}
			else{
				item_img.setImageResource(R.drawable.cb_circle_purple_n);
			}
			item_tv.setText(json.optString("cat_name"));
			viewMap.put(position, v);
		}

		return v;
	}
}
