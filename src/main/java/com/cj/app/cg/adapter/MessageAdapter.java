/*
 * Holds JSONObject rows in list. Callers append with addObject and empty the list with Clear, and
 * each of these tells the attached view to redraw. Subclasses reuse list, context and the count,
 * and override getView.
 */
package com.cj.app.cg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cj.app.cg.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The member's messages (message_list rows): title, body and time.
 */
public class MessageAdapter extends BaseAdapter {
	Context context;
	List<JSONObject> list = new ArrayList<JSONObject>();

	public MessageAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public JSONObject getItem(int position) {
		return list.get(position);
	}

	/**
	 * The id is simply the row position.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void addObject(JSONObject json) {
		list.add(json);
		notifyDataSetChanged();
	}

	public void Clear() {
		// Clear swaps in a new list instead of emptying the old one, so a reference to the
		// previous list keeps its rows.
		list = new ArrayList<JSONObject>();
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated with no parent and reused as given.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.message_adapter, null);
		}
		JSONObject json = list.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(json.optString("message_title"));
		((TextView) convertView.findViewById(R.id.content)).setText(json.optString("message_body"));
		((TextView) convertView.findViewById(R.id.posttime)).setText(json.optString("message_time"));
		return convertView;
	}
}
