/*
 * Lists favourite stores from JSON objects that each wrap a nested "store" object. That object
 * supplies the image, the name, the owner's member_name and the collect count. Rows are recycled
 * through a ViewHolder and resized to the dimensions given to setImageSize. In edit mode each
 * row's checkbox area is visible. Tapping it passes a Message with what 3, arg1 set to the outer
 * object's "fav_id" and arg2 set to the row position straight to adapter_handler.handleMessage,
 * which the owner assigns.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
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

public class ShopListAdapter extends BaseAdapter {
	public Handler adapter_handler;
	private AsyncImageLoad asyncImageLoad;
	private float image_width;
	private float image_height;
	private String action ="good_list";
	JSONObject json;
	private Context context;
	private List<Map<String, JSONObject>> list;
	private Boolean ifEdit=false;
	public ShopListAdapter(Context context) {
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
	/**
	 * Every per-item field, tag and listener is rebound here because rows are reused for other
	 * positions.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.shop_list_adapter, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.shop_admin_name = (TextView) convertView.findViewById(R.id.shop_admin_name);
			holder.comment_count = (TextView) convertView
					.findViewById(R.id.comment_count);
			holder.goods_cb_lin = (LinearLayout) convertView
					.findViewById(R.id.goods_cb_lin);
			holder.goods_cb = (ImageView) convertView
					.findViewById(R.id.goods_cb);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, JSONObject> item = list.get(position);
		final JSONObject json = item.get("json");
		// All displayed fields come from this nested object, while the id used on click is read
		// from the outer one.
		JSONObject store_data = json.optJSONObject("store");
		if(ifEdit){
			holder.goods_cb_lin.setVisibility(View.VISIBLE);
		}
		else{
			holder.goods_cb_lin.setVisibility(View.GONE);
		}
		// Reset on every bind so that the click handler reads the position currently shown in a
		// recycled row.
		holder.goods_cb_lin.setTag(position);
		
		asyncImageLoad = new AsyncImageLoad(holder.image);
		String thumb = store_data.optString("store_image");
		asyncImageLoad.loadImage(thumb);
		// Image params take the size stored by setImageSize, which stays 0 until that method is
		// called.
		holder.image.getLayoutParams().width = (int)image_width;
		holder.image.getLayoutParams().height = (int)image_height;
		
		holder.title.setText(store_data.optString("store_name"));
		// For example, a member_name of "Li" shows as "掌柜:Li".
		holder.shop_admin_name.setText("掌柜:"+ store_data.optString("member_name"));
		holder.comment_count.setText(store_data.optString("store_collect")
				+ "人已收藏");
		// Replaced on each bind, so the captured json always matches the item now in the row.
		holder.goods_cb_lin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The tag set above is an Integer, so unboxing here yields the row position, e.g.
				// 2 for the third row.
				int pos = (Integer) v.getTag();
				Message msg=new Message();
				msg.what=3;
				msg.arg1=json.optInt("fav_id");
				// Carries the position alongside fav_id so the handler can, for example, pass it
				// to delItem after removing the favourite.
				msg.arg2=pos;
				adapter_handler.handleMessage(msg);
			}
		});
		return convertView;
	}

	public static class ViewHolder {
		public ImageView image;
		TextView title;
		TextView shop_admin_name;
		TextView comment_count;
		LinearLayout goods_cb_lin;
		ImageView goods_cb;
	}
}
