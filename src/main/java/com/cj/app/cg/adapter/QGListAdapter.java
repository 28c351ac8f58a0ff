/*
 * Shows product rows from JSON objects appended through addObject, reusing recycled rows through a
 * ViewHolder. Each bind sets the image from "image_url", the title, the "xianshi_price" price, and
 * "goods_price" struck through. The comment-count and square rows are hidden in every row.
 * setEditStatus flips ifEdit to show or hide every row's checkbox area, and that area is tagged
 * with its position so a click handler elsewhere can tell which row it belongs to. Image width and
 * height are 0 until setImageSize runs, and getView copies them into each image's layout params.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QGListAdapter extends BaseAdapter {
	public Handler adapter_handler;
	private AsyncImageLoad asyncImageLoad;
	private float image_width;
	private float image_height;
	private String action ="good_list";
	JSONObject json;
	private Context context;
	private List<Map<String, JSONObject>> list;
	/**
	 * Read on every bind, so a toggle takes effect on the refresh that setEditStatus triggers.
	 */
	private Boolean ifEdit=false;
	public QGListAdapter(Context context) {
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
	/**
	 * Stored as floats and cut to int in getView, e.g. 120.7 becomes 120 pixels.
	 */
	public void setImageSize(float img_width, float img_height){
		image_width = img_width;
		image_height = img_height;
	}
	public long getItemId(int position) {
		return position;
	}

	public void addObject(JSONObject json) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		map.put("json", json);
		list.add(map);
	    notifyDataSetChanged();
	}
	/**
	 * Later items shift down by one, so their positions and the goods_cb_lin tags change on the
	 * next bind.
	 */
	public void delItem(int pos){
		list.remove(pos);
		notifyDataSetChanged();
	}
	public void Clear(){
		list = new ArrayList<Map<String, JSONObject>>();
		notifyDataSetChanged();
	}
	public void setAction(String action_str){
		this.action=action_str;
	}
	/**
	 * Flips the flag and refreshes, so two calls bring the list back to its first state.
	 */
	public void setEditStatus(){
		if(ifEdit){
			ifEdit=false;
		}
		else{
			ifEdit=true;
		}
		notifyDataSetChanged();
	}
	public boolean getEditStatus(){
		return ifEdit;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		// A new row finds its views once and stores them in the tag, and recycled rows read them
		// back instead of searching again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.good_list_adapter, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.price2 = (TextView) convertView.findViewById(R.id.price2);
			holder.comment_count = (TextView) convertView
					.findViewById(R.id.comment_count);
			holder.square_name = (TextView) convertView
					.findViewById(R.id.square_name);
			holder.square_lin = (LinearLayout) convertView
					.findViewById(R.id.square_lin);
			holder.goods_cb_lin = (LinearLayout) convertView
					.findViewById(R.id.goods_cb_lin);
			holder.goods_cb = (ImageView) convertView
					.findViewById(R.id.goods_cb);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, JSONObject> item = list.get(position);
		JSONObject json = item.get("json");
		
		if(ifEdit){
			holder.goods_cb_lin.setVisibility(View.VISIBLE);
		}
		else{
			holder.goods_cb_lin.setVisibility(View.GONE);
		}
		// Refreshed on each bind because a recycled row may have carried another position.
		holder.goods_cb_lin.setTag(position);
		
		// A new loader is bound to this row's ImageView on every bind, including recycled ones.
		asyncImageLoad = new AsyncImageLoad(holder.image);
		String thumb = json.optString("image_url");
		
		asyncImageLoad.loadImage(thumb);
		// Mutates the existing layout params in place, which is why no setLayoutParams call
		// follows.
		holder.image.getLayoutParams().width = (int)image_width;
		holder.image.getLayoutParams().height = (int)image_height;
		
		holder.title.setText(json.optString("link_title"));
		holder.price.setText("¥" + json.optString("xianshi_price"));
		holder.price2.setText("¥" + json.optString("goods_price"));
		// setFlags replaces every paint flag with strike-through alone, so anti-aliasing is set
		// again on the next line.
		holder.price2.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		holder.price2.getPaint().setAntiAlias(true);
		holder.comment_count.setText(json
				.optString("evaluation_count")
				+ "人已评价");
		holder.comment_count.setVisibility(View.GONE);
		holder.square_name.setText(json
				.optString("square_name")
		);
		holder.square_lin.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Cached child views of one row, stored in the row's tag.
	 */
	public static class ViewHolder {
		public ImageView image;
		TextView title;
		TextView price;
		TextView price2;
		TextView comment_count;
		TextView square_name;
		LinearLayout square_lin;
		LinearLayout goods_cb_lin;
		ImageView goods_cb;
	}
}
