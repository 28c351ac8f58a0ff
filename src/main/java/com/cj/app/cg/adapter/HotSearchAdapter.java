/*
 * Reuses MessageAdapter's list and count but draws its own row layout.
 */
package com.cj.app.cg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cj.app.cg.R;

/**
 * Hot search keywords: each row shows its rank and the keyword's title.
 */
public class HotSearchAdapter extends MessageAdapter {

	public HotSearchAdapter(Context context) {
		super(context);
	}

	/**
	 * The rank is position+1, so the first keyword shows 1. Rows are inflated without a parent and
	 * reused whenever convertView is given.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_adapter_layout, null);
		}
		((TextView) convertView.findViewById(R.id.search_item_order_tv)).setText(String.valueOf(position + 1));
		((TextView) convertView.findViewById(R.id.search_item_word_tv)).setText(list.get(position).optString("title"));
		return convertView;
	}
}
