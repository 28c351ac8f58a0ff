/*
 * Renders a fixed JSONArray of recent conversations passed to the constructor, and the row count
 * follows res.length(). Rows are recycled through a ViewHolder. Each bind fills the title, the
 * message body and time, an unread-count badge, and the avatar from the nested "member_info"
 * object.
 */
package com.cj.app.cg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentChatAdapter extends BaseAdapter {
	Context context;
	AsyncImageLoad asyncImageLoad;
	JSONArray res;
	private LayoutInflater layoutInflater;
	private Map<Integer, View> viewMap;
	
	public RecentChatAdapter(Context c, JSONArray data) {
		res = data;
		context = c;
		viewMap = new HashMap<Integer, View>();
	}

	public int getCount() {
		return res.length();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled rows are fully rebound below: title, content, time, badge visibility and avatar are
	 * all set on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.recent_chat_adapter, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.portrait);
			holder.msg_num= (TextView) convertView.findViewById(R.id.msg_num);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.send_time= (TextView) convertView.findViewById(R.id.send_time);
			holder.content= (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject item = res.optJSONObject(position);
		JSONObject member_info = item.optJSONObject("member_info");
		// A message_type of "1" gets the fixed title, and every other type shows the sender's
		// member_name.
		if(item.optString("message_type").equals("1")){
			holder.title
			.setText("系统通知");
		}else{
			holder.title
			.setText(member_info.optString("member_name"));
		}
		
		
		// Read for system notices as well, so their avatar also comes from member_info.
		String thumb = member_info.optString("member_avatar");
		holder.content
		.setText(item
				.optString("message_body"));
		String send_time = item.optString("message_time");
		holder.send_time.setText(send_time);
		String not_read = item.optString("not_read_num");
		// optString gives "" for a missing key, so both a missing count and "0" hide the badge,
		// while for example "3" shows it with that text.
		if(not_read.equals("")||not_read.equals("0")){
			holder.msg_num.setVisibility(View.GONE);
		}
		else{
			holder.msg_num.setText(item.optString("not_read_num"));
			// Set explicitly because a recycled row may have had the badge hidden.
			holder.msg_num.setVisibility(View.VISIBLE);
		}

		// 取头像
		if (!thumb.equals("")) {
			// A new loader is tied to this row's ImageView on each bind.
			asyncImageLoad = new AsyncImageLoad(holder.image);
			asyncImageLoad.loadImage(thumb);
		} else {
			// A recycled row drops the previous conversation's avatar.
			holder.image.setImageDrawable(null);
		}
		return convertView;
	}

	public static class ViewHolder {
		public ImageView image;
		TextView title;
		TextView send_time;
		TextView msg_num;
		TextView content;
	}
}
