/*
 * Receives push-service broadcasts. For a message payload it splits the text into title, content,
 * sender and recipient, and rebroadcasts broad_action. It posts a notification when the message is
 * for the saved user and no chat screen is open. For a new client id it stores the id in a static
 * field and, when a user is saved, binds the id to that user on a background thread. Static
 * counters track unread messages and senders across broadcasts.
 */
package com.cj.app.cg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cj.app.cg.Chat;
import com.cj.app.cg.Login;
import com.cj.app.cg.R;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONObject;

public class GeTuiReceiver extends BroadcastReceiver {
	public static final String broad_action = "com.cj.app.cg.broadcast.new_msg";
	public static String getui_id;
	public static String user_id;
	
	public static int msg_count = 0;
	public static int no_read_man_count = 0;
	public static String cur_from_uid = "";
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	HashMap<String, String> params;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		// getInt returns 0 when the key is absent, which falls to the default case.
		int action = bundle.getInt("action");
		
		switch (action) {
		// push message payload
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if(payload != null){
				String data = new String(payload);				
				String[] ary = data.split(Sys_Config.message_sep);
				
				// Payloads with fewer than four parts are dropped with no broadcast and no
				// notification; any parts after the fourth are ignored.
				if (ary.length >= 4) {
					Intent it = new Intent(broad_action);
					// The broadcast goes out for every payload with enough parts, even one
					// addressed to another user.
					context.sendBroadcast(it);
					String temp_title = ary[0];
					String temp_content = ary[1];
					String temp_from_uid = ary[2];
					String temp_to_uid = ary[3];
					pre = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
					// An empty saved user_id matches only an empty recipient field.
					if (temp_to_uid.equals(pre.getString("user_id", "")) && !Chat.ifInChat) {
						sendNotify(context, temp_from_uid, temp_title, temp_content);
					}
				}
			}				
			break;
		
		// push client id assigned
		case 10002:
			getui_id = bundle.getString("clientid");
			
			pre = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
			user_id = pre.getString("user_id", "");
			// Binding is skipped while no user is saved; the client id stays in the static field.
			if (user_id != null && !user_id.equals("")) {
				new Thread(new bindGeTuiId()).start();
			}
			break;

		default:
			break;
		}
	}
	
	public void sendNotify(Context context, String other_id, String title, String content) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.push, title + ":" + content, System.currentTimeMillis());
		
		// Only the previous sender is compared: A, A, B gives msg_count 3 and no_read_man_count 2,
		// while A, B, A gives 3 senders.
		msg_count++;
		if (cur_from_uid.equals("")) {
			cur_from_uid = other_id;
			no_read_man_count = 1;
		} else {
			if (!cur_from_uid.equals(other_id)) {
				cur_from_uid = other_id;
				no_read_man_count++;
			}
		}
		
		if (no_read_man_count == 1) {
			title = title + "(" + msg_count + "条未读消息)";
		} else {
			title = context.getResources().getString(R.string.app_name);
			content = "有" + no_read_man_count + "个喝友给你发过来" + msg_count + "条新消息";
		}
		
		Intent it;
		
		// One sender opens Chat for that friend, and the nickname extra gets the title with the
		// unread suffix already appended; several senders open Login instead.
		if (no_read_man_count == 1) {
			it = new Intent(context, Chat.class);
			it.putExtra("friendId", other_id);
			it.putExtra("nickname", title);
		} else {
			it = new Intent(context, Login.class);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		// The Notification built earlier only supplies the icon, ticker text and time to the
		// builder.
		notify = new Notification.Builder(context.getApplicationContext()).setSmallIcon(notify.icon).setTicker(notify.tickerText)
				.setWhen(notify.when).setContentTitle(title).setContentText(content).setContentIntent(contentIntent).build();
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		notify.defaults |= Notification.DEFAULT_SOUND;
		// Id 0 makes each notification replace the previous one, so only one is shown at a time.
		nm.notify(0, notify);
	}
	
	class bindGeTuiId implements Runnable {

		@Override
		public void run() {
			try {
				params = new HashMap<String, String>();
				params.put("user_id", user_id);
				params.put("getui_id", getui_id);
				String temp_url = "act=member_chat&op=bindGeTuiId";
				
				String json = DataService.AjaxPost(params, temp_url);
				// A reply that is not valid JSON throws JSONException, which the catch prints
				// along with network errors.
				JSONObject obj = new JSONObject(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				default:
					break;
				}
			}
		};
	}
}
