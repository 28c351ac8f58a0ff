/*
 * Shows the signed-in member's favorited goods in a pull-to-refresh list and lets them open an
 * item or unfavorite it. A header pull resets page to 1 and a footer pull advances it; both go
 * through startListThread, which fills the shared params map and runs commonThread off the UI
 * thread. commonThread stores the parsed reply in ret and sends a message whose what is the
 * request's "what" value. mHandler then decides on the UI thread whether to replace the list,
 * append to it, or drop a removed row. A removal starts as message 3 carrying arg1 and arg2, and
 * finishes as message 4.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.GoodListAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodListMine extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		View.OnClickListener, PullToRefreshView.OnFooterRefreshListener {
	LayoutInflater inflater;
	GoodListAdapter adapter;
	View good_list_adapter;
	Context context;
	Intent intent;
	PullToRefreshView mPullToRefreshView;
	ImageView return_btn;
	TextView page_name,sub_btn;
	float screen_width, screen_height;
	int drop_x;
	View type_pop_list;
	String other_id,action;


	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;

	ProgressDialog dialog;
	View pop_view;
	PopupWindow pop_window;

	HashMap<String, String> params;
	ListView listView;
	JSONArray res;
	JSONObject ret;
	String ret_type = "object";

	/**
	 * Page number sent as curpage; page 1 means a full reload, both in handler case 0 and case 1.
	 */
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);// 重要
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_list_my);
		context = this;
		intent = this.getIntent();
		screen_height =  Sys_Config.getScreenHeight(this);
		
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		dialog = new ProgressDialog(this);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		other_id = intent.getStringExtra("other_id");
		action = intent.getStringExtra("action");
		
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("商品收藏");

		inflater = this.getLayoutInflater();
		screen_width =  Sys_Config.getScreenWidth(this);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.headerRefreshing();

		adapter = new GoodListAdapter(context);
		adapter.setAction("my_goods");
		// Hands mHandler to the adapter so messages it sends, such as the removal request handled
		// as case 3, are processed on the UI thread.
		adapter.adapter_handler = mHandler;
		adapter.setImageSize(Sys_Config.dip2px(context, 100),
				Sys_Config.dip2px(context, 100));

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Guards against a negative position before it is used as an adapter index.
				if (position < 0) {
					return;
				}
				// Each adapter row is a map whose "json" entry holds the favorite object; its
				// goods_id is what GoodInfo receives.
				JSONObject json = adapter.getItem(position).get("json");
				 Intent intent = new Intent(context,GoodInfo.class);
				 intent.putExtra("goods_id", json.optString("goods_id"));
				// Stores the transition before startActivity; onPause below applies it and then
				// clears it.
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				 startActivity(intent);
			}
		});
		
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setText("编辑");
		sub_btn.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		// Applies a transition only when both AnimationUtil ids are set, then clears them so a
		// later pause does not replay it.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(
					AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Appends to whatever the adapter already holds, so page 1 must be cleared first (handler case
	 * 1). If "datas" is absent this throws; a reply without the list, such as a refusal, is
	 * shown, and an empty list adds nothing.
	 */
	public void DrawList() {
		res = ret.optJSONObject("datas").optJSONArray("favorites_list");
		if (res == null) {
			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < res.length(); i++) {
			adapter.addObject(res.optJSONObject(i));
		}
	}

	public void startListThread(String what) {
		params = new HashMap<String, String>();
		params.put("what", what);
		// curpage carries the page number and "page" carries the page size; e.g. page 3 with a
		// pageSize of 10 asks for the third block of 10.
		params.put("curpage", String.valueOf(page));
		params.put("page", String.valueOf(Sys_Config.pageSize));

		params.put("method2", "act=member_favorites&op=favorites_list");

		params.put("key", pre.getString("key", ""));

		new Thread(new commonThread()).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reset before the request is built so the reply is treated as a full reload
				// rather than an append.
				page = 1;
				startListThread("1");
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Incremented before the request is built so curpage names the next page; e.g.
				// from page 2 this asks for page 3, and case 2 appends it.
				page++;
				startListThread("2");
			}
		}, 1000);
	}

	// 线程函数
	class commonThread implements Runnable {
		public void run() {
			try {
				// With ret_type "object" the reply is parsed into ret; a reply that is not a JSON
				// object throws and is reported as message 0.
				if (ret_type.equals("object")) {
					ret = new JSONObject(DataService.AjaxPost(params,
							params.get("method2")));
				} else {
					res = new JSONArray(DataService.AjaxPost(params,
							params.get("method2")));
				}
				Message message = new Message();
				// The request kind travels as "what": 1 is a full list, 2 is the next page and 4
				// is a removal; any exception sends 0 instead.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sub_btn:
			// The label is chosen from the status before setEditStatus runs: while edit mode is
			// on, the button goes back to 编辑, otherwise it shows 完成.
			if(adapter.getEditStatus()){
				sub_btn.setText("编辑");
			}else{
				sub_btn.setText("完成");
			}
			adapter.setEditStatus();
			break;
		default:
			break;
		}
	}

	/**
	 * Adapter position of the row being removed, held between message 3 and message 4.
	 */
	int del_position;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.cancel();
				// After a failed page-1 load the list is emptied; on later pages the rows already
				// shown stay.
				if (page == 1) {
					adapter.Clear();
				}
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				// Clearing first keeps a reload from duplicating rows, because DrawList only
				// appends.
				adapter.Clear();
				DrawList();
				break;
			case 2:
				dialog.cancel();
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
				
			case 3:  //取消收藏
				// Non-cancelable dialog that stays up until message 4 or message 0 cancels it.
				dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
				int position = msg.arg1;
				del_position = msg.arg2;

				params = new HashMap<String, String>();
				params.put("what", "4");
				params.put("method2", "act=member_favorites&op=favorites_del");
				params.put("key", pre.getString("key",""));
				// arg1 is sent as fav_id; arg2 is the list position removed once the server call
				// returns.
				params.put("fav_id",String.valueOf(position));
				params.put("type","goods");
				new Thread(new commonThread()).start();
				break;
				
			case 4: //取消收藏结果
				dialog.cancel();
				Toast.makeText(context, "该商品取消收藏成功", Toast.LENGTH_SHORT).show();
				// The row is removed once the removal thread reaches message 4; ret from that
				// reply is not read here.
				adapter.delItem(del_position);
				break;
				
			default:
				break;
			}
		}
	};
}
