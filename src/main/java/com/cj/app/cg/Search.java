/*
 * Shows a search page with a list of hot keywords loaded from the server, plus a search box in the
 * header. Both entering a keyword and tapping a list item open GoodList with that keyword.
 * onCreate starts a commonThread request; mHandler receives code 1 and calls DrawList on the main
 * thread to fill the adapter. The unread-message badge is copied from Index's static count and
 * capped at 99.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.app.cg.adapter.HotSearchAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.erweima.CaptureActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends Activity implements View.OnClickListener {
	Context context;
	EditText head_search;
	ListView search_listview;

	TextView head_message_num, page_name, head_search_tv;
	ImageView return_btn;

	/**
	 * Shared with commonThread, which reads it on the worker thread; each request replaces it
	 * before starting.
	 */
	HashMap<String, String> params = new HashMap<String, String>(), object_params;
	JSONArray res;
	JSONObject ret, extra_json;
	HotSearchAdapter adapter;
	Intent intent;
	SharedPreferences.Editor editor;
	String user_id, action, other_id, id;
	SharedPreferences pre;
	ProgressDialog dialog;
	LayoutInflater inflater;
	LinearLayout index_head_lin;

	ToastView loading_toast;
	float screen_width, screen_height;
	Boolean canClick = true;
	int int_msg_num;

	MyDialog mydialog;
	AsyncImageLoad asyncImageLoad;

	String method = "";
	/**
	 * page is only read by startListThread.
	 */
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		intent = getIntent();
		inflater = getLayoutInflater();
		context = this;
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");

		return_btn = (ImageView) findViewById(R.id.return_btn);
		// The back button is hidden on this screen and the header search bar is shown instead.
		return_btn.setVisibility(View.GONE);
		// ---- 页面头部标题的设置----

		index_head_lin = (LinearLayout) findViewById(R.id.index_head_lin);
		index_head_lin.setVisibility(View.VISIBLE);

		head_search_tv = (TextView) findViewById(R.id.head_search_tv);
		head_search_tv.setVisibility(View.GONE);

		head_search = (EditText) findViewById(R.id.head_search);
		head_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// IME_NULL covers the Enter key when the keyboard does not report a search
						// action.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_NULL) {
							String keyword = head_search.getText().toString();
							intent = new Intent(context, GoodList.class);
							intent.putExtra("keyword", keyword);
							AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
							startActivity(intent);
							// Returning true consumes the action, so the keyboard does no further
							// default handling.
							return true;
						}
						return false;
					}
				});

		head_message_num = (TextView) findViewById(R.id.head_message_num);
		// Copies Index's static count at creation only; 150 would show as "99", and 0 or less
		// hides the badge.
		int_msg_num = Index.int_msg_num;
		if (int_msg_num > 0) {
			if (int_msg_num > 99)
				int_msg_num = 99;
			head_message_num.setText(String.valueOf(int_msg_num));
			head_message_num.setVisibility(View.VISIBLE);
		} else {
			head_message_num.setVisibility(View.GONE);
		}

		search_listview = (ListView) findViewById(R.id.search_listview);
		adapter = new HotSearchAdapter(this);
		search_listview.setAdapter(adapter);
		search_listview.setOnItemClickListener(new onListViewItemClick());

		params = new HashMap<String, String>();
		// "method2" is the request path for AjaxPost, "op" goes as a parameter, and "what" 1
		// routes the reply to DrawList.
		params.put("method2", "act=goods");
		params.put("op", "hot_keywords");
		params.put("what", "1");
		new Thread(new commonThread()).start();
	}

	@Override
	public void onResume() {

		super.onResume();// Always call the superclass method first
	}

	@Override
	public void onPause() {
		// 切换页面动画
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			// Applies the animation set by AnimationUtil.setLayout before the last startActivity,
			// then clears it so it plays once.
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			// 跳转成功后重置动画
			AnimationUtil.clear();
		}

		super.onPause();// Always call the superclass method first
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Search.this.finish();
		Search.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	public void return_back(View v) {
		Search.this.finish();
		Search.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	/**
	 * Replaces ret with its "datas" child and appends each entry of "keywords_list" to the
	 * adapter. An empty list adds nothing, and nothing is cleared first, so a second call would
	 * add the items again.
	 */
	public void DrawList() {
		ret = ret.optJSONObject("datas");
		res = ret.optJSONArray("keywords_list");
		for (int i = 0; i < res.length(); i++) {
			JSONObject json = res.optJSONObject(i);
			adapter.addObject(json);
		}
	}

	/**
	 * Same pattern as in other screens: the path comes from "method2", the message code from
	 * "what", and any failure posts 0.
	 */
	class commonThread implements Runnable {

		@Override
		public void run() {
			String json;
			try {
				json = DataService.AjaxPost(params, params.get("method2"));
				ret = new JSONObject(json);
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a paging request from the current page and starts commonThread; mHandler acts only on
	 * code 1.
	 */
	public void startListThread(String what) {
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("page", String.valueOf(page));
		params.put("user_id", "12");
		params.put("method", "dynamic/list");
		new Thread(new commonThread()).start();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title:
			intent = new Intent(context, WebInfo.class);
			// Opens WebInfo with the "content" of the fourth entry in res, so res must already
			// hold at least four items.
			intent.putExtra("web_data", res.optJSONObject(3)
					.optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	class onListViewItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list item's "title" field becomes the search keyword.
			String keyword = adapter.getItem(position).optString("title");
			intent = new Intent(context, GoodList.class);
			intent.putExtra("keyword", keyword);
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}

	// 扫一扫
	public void SaoYiSao(View v) {
		// No animation is set here, so onPause's override is skipped for this transition.
		intent = new Intent(context, CaptureActivity.class);
		startActivity(intent);
	}

	public void goRecentChat(View v) {
		intent = new Intent(context, RecentChat.class);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}

	/**
	 * Only code 1 is handled; a failure posts 0 and is ignored, so the list simply stays empty.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DrawList();
				break;
			default:
				break;
			}
		}
	};

}
