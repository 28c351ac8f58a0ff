/*
 * Adds a sized avatar to MessageAdapter's rows. setImageSize must be called before rows are drawn;
 * otherwise both sizes stay 0 and the avatar is laid out as 0 by 0.
 */
package com.cj.app.cg.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;

import org.json.JSONObject;

/**
 * Message board posts (data_list rows): the poster's avatar and name, the post, its time and the
 * shop's reply when there is one.
 */
public class MessageBoardAdapter extends MessageAdapter {
	public Handler adapter_handler;
	private int image_width, image_height;

	public MessageBoardAdapter(Context context) {
		super(context);
	}

	public void setImageSize(int image_width, int image_height) {
		this.image_width = image_width;
		this.image_height = image_height;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.message_board_adapter, null);
		}
		JSONObject json = getItem(position);
		ImageView portrait = (ImageView) convertView.findViewById(R.id.portrait);
		// The size is applied on every getView, so a recycled row takes the current size.
		portrait.getLayoutParams().width = image_width;
		portrait.getLayoutParams().height = image_height;
		new AsyncImageLoad(context, portrait, 10).loadImage(json.optString("member_avatar"));
		((TextView) convertView.findViewById(R.id.username)).setText(json.optString("member_name"));
		((TextView) convertView.findViewById(R.id.content)).setText(json.optString("content"));
		((TextView) convertView.findViewById(R.id.posttime)).setText(json.optString("addtime"));
		// optString gives an empty string for a missing reply, which hides the reply block. The
		// text is still set, so a recycled row never shows an older reply.
		String reply = json.optString("reply");
		((TextView) convertView.findViewById(R.id.comment_reply)).setText(reply);
		convertView.findViewById(R.id.comment_reply_lin).setVisibility(reply.equals("") ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
