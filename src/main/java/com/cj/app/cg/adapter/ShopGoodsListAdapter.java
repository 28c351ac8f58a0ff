/*
 * Lists a shop's goods with put-on-shelf and take-off-shelf buttons, reusing recycled rows through
 * a ViewHolder. getView shows one of the two buttons based on "goods_state". A click opens a
 * confirmation dialog, and its "是" button builds a Message with what 3 (put on shelf) or 5 (take
 * off) and arg1 set to goods_id. That Message goes straight into adapter_handler.handleMessage, so
 * the handler code runs synchronously inside the dialog click, and the owner sets the public
 * adapter_handler. setAction("my_goods") switches the count label to a favourites count and hides
 * the square row, while setEditStatus toggles each row's checkbox area.
 */
package com.cj.app.cg.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ShopGoodsListAdapter extends BaseAdapter {
	public Handler adapter_handler;
	private AsyncImageLoad asyncImageLoad;
	private float image_width;
	private float image_height;
	/**
	 * Compared in getView, and only "my_goods" changes the row text and layout.
	 */
	private String action = "good_list";
	JSONObject json;
	private Context context;
	private List<Map<String, JSONObject>> list;
	private Boolean ifEdit = false;

	public ShopGoodsListAdapter(Context context) {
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

	public void setImageSize(float img_width, float img_height) {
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
	 * Items after pos move up one place, and their tags and listeners are reassigned when the list
	 * rebinds.
	 */
	public void delItem(int pos) {
		list.remove(pos);
		notifyDataSetChanged();
	}

	public void Clear() {
		list = new ArrayList<Map<String, JSONObject>>();
		notifyDataSetChanged();
	}

	public void setAction(String action_str) {
		this.action = action_str;
	}

	public void setEditStatus() {
		if (ifEdit) {
			ifEdit = false;
		} else {
			ifEdit = true;
		}
		notifyDataSetChanged();
	}

	public boolean getEditStatus() {
		return ifEdit;
	}
	/**
	 * Rows are recycled, so every visibility, text and listener that varies per item is set again
	 * on each bind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.shop_goods_list_adapter, null);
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

			holder.show_btn = (LinearLayout) convertView
					.findViewById(R.id.show_btn);
			holder.unshow_btn = (LinearLayout) convertView
					.findViewById(R.id.unshow_btn);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, JSONObject> item = list.get(position);
		// final so the click listeners below capture this row's product.
		final JSONObject json = item.get("json");

		if (ifEdit) {
			holder.goods_cb_lin.setVisibility(View.VISIBLE);
		} else {
			holder.goods_cb_lin.setVisibility(View.GONE);
		}
		// Any state other than "1", including a missing field that yields "", is treated as
		// off-shelf and shows the put-on-shelf button.
		if (json.optString("goods_state").equals("1")) {// 上架之后
			holder.show_btn.setVisibility(View.GONE);
			holder.unshow_btn.setVisibility(View.VISIBLE);
		} else {// 下架之后
			holder.show_btn.setVisibility(View.VISIBLE);
			holder.unshow_btn.setVisibility(View.GONE);
		}

		// Updated on every bind so a recycled row reports its current position.
		holder.goods_cb_lin.setTag(position);

		asyncImageLoad = new AsyncImageLoad(holder.image);
		String thumb = json.optString("goods_image_url");

		asyncImageLoad.loadImage(thumb);
		holder.image.getLayoutParams().width = (int) image_width;
		holder.image.getLayoutParams().height = (int) image_height;

		holder.title.setText(json.optString("goods_name"));
		holder.price.setText("¥" + json.optString("goods_price"));
		holder.price2.setText("¥" + json.optString("goods_marketprice"));
		// For example, evaluation_count "12" shows as "12人已收藏" here and as "12人已评价" in the other
		// branch.
		if (action.equals("my_goods")) {
			holder.comment_count.setText(json.optString("evaluation_count")
					+ "人已收藏");
			holder.square_lin.setVisibility(View.GONE);
			holder.price2.setText("¥" + json.optString("goods_marketprice"));
		} else {
			holder.comment_count.setText(json.optString("evaluation_count")
					+ "人已评价");
		}

		// New listeners replace the ones from the row's previous item, so a tap acts on the
		// product currently shown.
		holder.show_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setTitle("消息提示")
						.setMessage("确定上架该商品嘛？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Message msg = new Message();
										msg.what = 3;
										// optInt gives 0 when goods_id is missing or not a number.
										msg.arg1 = json.optInt("goods_id");
										adapter_handler
												.handleMessage(msg);
									}
								}).setNegativeButton("否", null).show();

			}
		});
		holder.unshow_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setTitle("消息提示")
						.setMessage("确定下架该商品嘛？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Message msg = new Message();
										msg.what = 5;
										// Same message shape as the put-on-shelf path; only what
										// differs, so the handler tells the two actions apart by
										// it.
										msg.arg1 = json.optInt("goods_id");
										adapter_handler
												.handleMessage(msg);
									}
								}).setNegativeButton("否", null).show();
			}
		});
		return convertView;
	}

	/**
	 * Cached child views of one row, including both shelf buttons, stored in the row's tag.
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
		LinearLayout show_btn;
		LinearLayout unshow_btn;
	}
}
