/*
 * Shows the signed-in user's system notifications in a pull-to-refresh list. onCreate and each
 * header pull start commonThread, which posts the msg_list request built once in onCreate and
 * stores the parsed reply in the shared ret field before messaging mHandler on the UI thread. Code
 * 1 ends the refresh, closes the progress dialog and rebuilds the list from ret.datas.message_list
 * through Drawlist. Code 0 does the same cleanup but shows an error toast instead of redrawing.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.MessageAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenter extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

	Intent intent;
	SharedPreferences pre;
	ProgressDialog dialog;
	TextView page_name;
	ImageView return_btn;
	SharedPreferences.Editor editor;
	String user_id;
	MyDialog mydialog;
	ListView listView;
	PullToRefreshView mPullToRefreshView;
	MessageAdapter adapter;
	JSONObject ret;
	JSONArray res, list_data;
	HashMap<String, String> params = new HashMap<String, String>();
	String method = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center);

		pre = this.getSharedPreferences("com_cj_qhyb_pref",
				Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("系统通知");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading = false;
		adapter = new MessageAdapter(this);
		listView = (ListView) findViewById(R.id.letterListView);
		listView.setAdapter(adapter);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				res.optJSONObject(position);
			}

		});
		// The first load shows a non-cancelable dialog; the what 0 and 1 branches cancel it, and
		// later refreshes call cancel on this same dialog object again.
		dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
		// These params stay unchanged for the life of the screen, so each refresh repeats the same
		// request: what 1, with the user_id read from preferences sent as to_member_id.
		params = new HashMap<String, String>();
		params.put("what", "1");
		params.put("to_member_id", user_id);
		params.put("method", "act=member_msg&op=msg_list");
		new Thread(new commonThread()).start();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	/**
	 * Runs on the UI thread from mHandler and reads whatever ret holds at that moment.
	 */
	public void Drawlist() {
		adapter.Clear();
		// No reply yet (a failed load), no "datas" or no "message_list" shows an empty list. The
		// adapter is cleared first, so rows never accumulate across refreshes.
		JSONObject datas = ret == null ? null : ret.optJSONObject("datas");
		res = datas == null ? null : datas.optJSONArray("message_list");
		if (res == null) {
			res = new JSONArray();
		}
		JSONObject item;
		for (int i = 0; i < res.length(); i++) {
			item = res.optJSONObject(i);
			adapter.addObject(item);
		}
		// Scrolls to the last row: with three messages, getCount() is 3 and the selection is 2.
		listView.setSelection(adapter.getCount() - 1);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After a 1000 ms delay the runnable first sends what 1 at once, which ends the refresh
		// and redraws from the previous ret. It then starts a fresh request whose reply redraws
		// the list a second time.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				MessageCenter.this.mHandler.sendMessage(msg);
				new Thread(new commonThread()).start();
			}
		}, 1000);
	}

	// Posts params and reports the "what" code to the handler (0 on failure)
	class commonThread implements Runnable {

		public void run() {
			Message message;
			try {
				String re = DataService.AjaxPost(params, params.get("method"));
				// ret is written before the message is sent, so Drawlist sees this reply; a failed
				// post or a non-JSON body sends what 0 and leaves ret holding the last reply that
				// parsed.
				ret = new JSONObject(re);
				message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Bound to the main thread at construction, so each branch may end the refresh, close the
	 * dialog and redraw the list directly.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				mPullToRefreshView.onHeaderRefreshComplete();
				dialog.cancel();
				Toast.makeText(MessageCenter.this, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				dialog.cancel();
				Drawlist();
				break;
			case 2:
				dialog.cancel();
				// Shows the top-level tips string of the reply rather than anything under datas.
				Toast.makeText(MessageCenter.this, ret.optString("tips"),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		// Same rule as the other screens: the AnimationUtil pair is used only when both ids are
		// non-zero, then AnimationUtil.clear() is called.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
}
