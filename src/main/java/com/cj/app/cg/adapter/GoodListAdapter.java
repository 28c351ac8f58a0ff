/*
 * Builds on QGListAdapter's getView, which must leave a ViewHolder tag on the row. It then
 * overwrites the holder's image, name, price and market price from the json entry of the item's
 * map, and the image loads asynchronously.
 */
package com.cj.app.cg.adapter;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.cj.app.cg.util.AsyncImageLoad;

import org.json.JSONObject;

/**
 * Goods rows (goods_list, or favorites_list in "my_goods" mode) on the flash-sale list's row
 * layout. In edit mode a row's check strip asks adapter_handler (what=3, arg1=fav_id, arg2=row) to
 * remove the favourite.
 */
public class GoodListAdapter extends QGListAdapter {

	public GoodListAdapter(android.content.Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final JSONObject json = getItem(position).get("json");
		new AsyncImageLoad(holder.image).loadImage(json.optString("goods_image_url"));
		holder.title.setText(json.optString("goods_name"));
		holder.price.setText("¥" + json.optString("goods_price"));
		holder.price2.setText("¥" + json.optString("goods_marketprice"));
		holder.comment_count.setVisibility(View.VISIBLE);
		// The listener is set again on every call, so a recycled row sends the fav_id and position
		// of its current item. optInt gives 0 when fav_id is missing.
		holder.goods_cb_lin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message message = new Message();
				message.what = 3;
				message.arg1 = json.optInt("fav_id");
				// The row index lets the handler remove the matching row.
				message.arg2 = position;
				adapter_handler.sendMessage(message);
			}
		});
		return convertView;
	}
}
