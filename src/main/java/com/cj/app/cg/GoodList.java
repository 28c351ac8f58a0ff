/*
 * Shows a paged list of goods fetched from the server, filtered by a category id from the
 * launching intent or by a typed keyword, and sorted by whichever of four header tabs is chosen.
 * Every load goes through startListThread, which builds a fresh params map that a commonThread
 * snapshots, posts through DataService off the main thread, and hands to mHandler. In that
 * message, what 1 replaces the list, what 2 appends a page and what 0 reports a failure. The
 * fields page, key, order, gc_id and keyword are shared state, read only when the next request is
 * built, so a change to them takes effect on the next load.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.GoodListAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;
import com.cj.app.erweima.CaptureActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four tabs and as the pull-down and pull-up listener of
 * the refresh view.
 */
public class GoodList extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener,
		PullToRefreshView.OnFooterRefreshListener {
	Context context;
	PullToRefreshView mPullToRefreshView;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id, other_id, action;
	RelativeLayout head_message_lin;
	LinearLayout index_head_lin, head_sao_lin,head_sao_lin2;
	EditText head_search;
	TextView head_search_tv;
	TextView page_name;
	LayoutInflater inflater;
	GoodListAdapter adapter;
	ListView listView;
	ProgressDialog dialog;
	Intent intent;
	JSONObject ret;
	JSONArray res;
	HashMap<String, String> params;
	/**
	 * Never changed in this class, so commonThread always parses the reply as a JSONObject.
	 */
	String ret_type = "object";
	PopupWindow pop_window;
	View type_pop_list, good_list_adapter, pop_view;
	float screen_width, screen_height;
	ImageView return_btn;
	LinearLayout tab1, tab2, tab3, tab4, mTabImg;// 头部功能栏
	private int zero = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Tab index from the previous click, so onClick can tell whether a tab was tapped twice in a
	 * row.
	 */
	private int oldIndex;
	Animation animation = null;// 头部功能栏动画
	/**
	 * 1-based page number, sent as "curpage"; a pull-up raises it and any new query resets it to
	 * 1.
	 */
	int page = 1;
	/**
	 * key is sent as the "key" parameter; tabs 1 to 4 set it to "0" to "3". gc_id and keyword come
	 * from the intent, and a typed search replaces both.
	 */
	String gc_id = "", keyword = "", key = "0";
	int drop_x;
	/**
	 * Starts at "2". Tapping the same tab again switches it between "1" and "2", and a different
	 * tab resets it to "2"; tabSelected shows the up arrow only for "1".
	 */
	String order="2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers the activity with ExitApplication before the layout is set up.
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_list);
		context = this;
		intent = getIntent();
		gc_id = intent.getStringExtra("gc_id");
		// A missing extra becomes an empty string, so the request never carries a null gc_id;
		// keyword gets no such default.
		if (gc_id==null) {
			gc_id = "";
		}
		keyword = intent.getStringExtra("keyword");
		screen_height = Sys_Config.getScreenHeight(this);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		dialog = new ProgressDialog(this);
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		other_id = intent.getStringExtra("other_id");
		action = intent.getStringExtra("action");

		index_head_lin = (LinearLayout) findViewById(R.id.index_head_lin);
		head_sao_lin = (LinearLayout) findViewById(R.id.head_sao_lin);
		head_message_lin = (RelativeLayout) findViewById(R.id.head_message_lin);
		head_sao_lin.setVisibility(View.GONE);
		head_sao_lin2 = (LinearLayout) findViewById(R.id.head_sao_lin2);
		head_sao_lin2.setVisibility(View.VISIBLE);

		index_head_lin.setVisibility(View.VISIBLE);
		head_message_lin.setVisibility(View.GONE);
		head_search_tv = (TextView) findViewById(R.id.head_search_tv);
		head_search_tv.setVisibility(View.GONE);
		head_search = (EditText) findViewById(R.id.head_search);
		if (keyword != null) {
			head_search.setText(keyword);
		}
		// 键盘搜索按钮
		head_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isok = false;
				// A hardware Enter calls here on key down and again on key up; the search runs once.
				if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				// IME_ACTION_SEARCH covers the keyboard's search key; KEYCODE_UNKNOWN equals 0,
				// the same value as IME_ACTION_UNSPECIFIED, so Enter and keyboards that report no
				// action also start a search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == KeyEvent.KEYCODE_UNKNOWN) {
					page = 1;
					keyword = head_search.getText().toString();
					// Clearing the category makes a typed search filter by keyword alone, starting
					// again at page 1.
					gc_id = "";
					// Replaces the dialog field, because mHandler cancels whatever dialog is
					// current when the reply arrives.
					dialog = ProgressDialog.show(context, "", "请稍后....",
							true, false);
					startListThread("1");
					isok = true;
				}
				return isok;
			}
		});
		page_name = (TextView) findViewById(R.id.page_name);

		inflater = this.getLayoutInflater();

		// 头部功能栏点击触发事件
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (LinearLayout) findViewById(R.id.tab3);
		tab4 = (LinearLayout) findViewById(R.id.tab4);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		screen_width = Sys_Config.getScreenWidth(this);
		mTabImg = (LinearLayout) findViewById(R.id.img_tab_now);
		// Each tab's share of the width after 20 dp is taken off. For example, on a 1080 px screen
		// where dip2px gives 60, slide_width is 255, so the indicator offsets one, two and three
		// are 255, 510 and 765.
		slide_width = (int) ((screen_width - Sys_Config.dip2px(context, 20)) / 4);
		mTabImg.getLayoutParams().width = slide_width;
		one = slide_width;
		two = slide_width * 2;
		three = slide_width * 3;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.headerRefreshing();
		adapter = new GoodListAdapter(context);
		// List thumbnails are sized at 100 dp square.
		adapter.setImageSize(Sys_Config.dip2px(context, 100),
				Sys_Config.dip2px(context, 100));
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position >= 0) {
					// Each adapter item is a map whose "json" entry holds the goods object; only
					// its goods_id is passed to GoodInfo.
					final JSONObject item = adapter.getItem(position)
							.get("json");
					final Intent intent = new Intent(context, GoodInfo.class);
					intent.putExtra("goods_id", item.optString("goods_id"));
					// Stores the push-left transition so that onPause applies it as this screen
					// leaves.
					AnimationUtil.setLayout(R.anim.push_left_in,
							R.anim.push_left_out);
					startActivity(intent);
				}
			}

		});
	}

	@Override
	public void onResume() {
		// A static flag, so it applies to every PullToRefreshView and is set again on each resume.
		PullToRefreshView.ifFooterLoading = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		// Applies a transition only when one was stored, then clears it so that later pauses use
		// the default transition.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// Runs after finish so that the back-slide transition replaces the default exit animation.
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Reads the shared ret set by mHandler and adds each goods entry to the adapter without
	 * clearing it; the caller clears first when the list is replaced. If datas has no goods_list
	 * array, the server's error text is shown and nothing is added.
	 */
	public void DrawList() {
		res = ret.optJSONObject("datas").optJSONArray("goods_list");
		if (res == null) {
			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < res.length(); i++) {
			adapter.addObject(res.optJSONObject(i));
		}
	}

	/**
	 * what must be "1" (replace) or "2" (append), because commonThread parses it into the message
	 * code. A new map is built on each call, so a thread that is already running keeps its own
	 * values.
	 */
	public void startListThread(String what) {
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("curpage", String.valueOf(page));
		// "page" carries the page size, while "curpage" carries the page number.
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("method2", "act=goods");
		params.put("op", "goods_list");
		params.put("key", key);
		params.put("gc_id", gc_id);
		params.put("order", order);
		params.put("keyword", keyword);
		// commonThread reads this.params in its field initializer, so it must be created after the
		// map is filled.
		new Thread(new commonThread()).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Waits one second, then reloads from page 1 and replaces the list.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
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
				// Moves to the next page and asks for it to be appended.
				page++;
				startListThread("2");
			}
		}, 1000);
	}

	public void SaoYiSao(View v) {
		intent = new Intent(context, CaptureActivity.class);
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		// Each tab slides the indicator from the current tab's offset to its own and sets key. For
		// example, tab2 tapped while tab1 is current slides from 0 to one with order "2". Tapping
		// tab2 again gives no animation and switches order to "1".
		switch (v.getId()) {
		case R.id.tab1:
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, 0, 0, 0);
			} else
				animation = null;
			currIndex = 0;
			if (oldIndex == currIndex) {
				if (order=="2") {
					order="1";
				}else{
					order="2";
				}
				
			} else {
				order="2";
			}
			tabSelected(1);
			oldIndex = currIndex;
			key = "0";
			page = 1;
			break;
		case R.id.tab2:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, one, 0, 0);
			} else
				animation = null;
			currIndex = 1;
			if (oldIndex == currIndex) {
				if (order=="2") {
					order="1";
				}else{
					order="2";
				}
			} else {
				 order="2";
			}
			tabSelected(2);
			oldIndex = currIndex;
			key = "1";
			page = 1;
			break;
		case R.id.tab3:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			} else
				animation = null;
			currIndex = 2;
			if (oldIndex == currIndex) {
				if (order=="2") {
					order="1";
				}else{
					order="2";
				}
			} else {
				order="2";
			}
			tabSelected(3);
			oldIndex = currIndex;
			key = "2";
			page = 1;
			break;
		case R.id.tab4:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, three, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, three, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, three, 0, 0);
			} else
				animation = null;
			// Tab 4 sets key before currIndex, but the effect is the same as for the other tabs.
			key = "3";
			currIndex = 3;
			if (oldIndex == currIndex) {
				if (order=="2") {
					order="1";
				}else{
					order="2";
				}
			} else {
				order="2";
			}
			tabSelected(4);
			oldIndex = currIndex;
			page = 1;
			break;
		default:
			break;
		}
		// With a slide, the reload waits until the 150 ms animation ends. setFillAfter keeps the
		// indicator at its new offset instead of snapping it back.
		if (animation != null) {
			animation.setFillAfter(true);
			animation.setDuration(150);
			mTabImg.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					dialog = ProgressDialog.show(context, "", "请稍后....",
							true, false);
					startListThread("1");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		} else {
			dialog = ProgressDialog.show(context, "", "请稍后....", true, false);
			startListThread("1");
		}

	}

	/**
	 * Expects each tab's first child to be a ViewGroup holding a TextView at 0 and an ImageView at
	 * 1. All four tabs are reset to black text and the plain arrow, then only the chosen tab is
	 * marked in red with an arrow that follows order.
	 */
	public void tabSelected(int tag) {
		// 移动后改变头部按钮点击触发后颜色
		((TextView) ((ViewGroup) tab1.getChildAt(0)).getChildAt(0))
				.setTextColor(Color.parseColor("#000000"));
		((TextView) ((ViewGroup) tab2.getChildAt(0)).getChildAt(0))
				.setTextColor(Color.parseColor("#000000"));
		((TextView) ((ViewGroup) tab3.getChildAt(0)).getChildAt(0))
				.setTextColor(Color.parseColor("#000000"));
		((TextView) ((ViewGroup) tab4.getChildAt(0)).getChildAt(0))
				.setTextColor(Color.parseColor("#000000"));
		((ImageView) ((ViewGroup) tab1.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow);
		((ImageView) ((ViewGroup) tab2.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow);
		((ImageView) ((ViewGroup) tab3.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow);
		((ImageView) ((ViewGroup) tab4.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow);
		switch (tag) {
		case 1:
			((TextView) ((ViewGroup) tab1.getChildAt(0)).getChildAt(0))
					.setTextColor(Color.parseColor("#DB2927"));
			if (order.equals("1")) {
				((ImageView) ((ViewGroup) tab1.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_up);
			}else{
				((ImageView) ((ViewGroup) tab1.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_down);
			}
			break;
		case 2:
			Log.v("a", "aaaaaaaaaaaaaaorder"+order);
			((TextView) ((ViewGroup) tab2.getChildAt(0)).getChildAt(0))
					.setTextColor(Color.parseColor("#DB2927"));
			if (order.equals("1")) {
				((ImageView) ((ViewGroup) tab2.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_up);
				Log.v("a", "aaaaaaaaaaaaaaaaaaaaaaaup");
			}else{
				((ImageView) ((ViewGroup) tab2.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_down);
				Log.v("a", "aaaaaaaaaaaaaaaaaaaaaaadown");
			}
			break;
		case 3:
			((TextView) ((ViewGroup) tab3.getChildAt(0)).getChildAt(0))
					.setTextColor(Color.parseColor("#DB2927"));
			if (order.equals("1")) {
				((ImageView) ((ViewGroup) tab3.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_up);
			}else{
				((ImageView) ((ViewGroup) tab3.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_down);
			}
			break;
		case 4:
			((TextView) ((ViewGroup) tab4.getChildAt(0)).getChildAt(0))
					.setTextColor(Color.parseColor("#DB2927"));
			if (order.equals("1")) {
				((ImageView) ((ViewGroup) tab4.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_up);
			}else{
				((ImageView) ((ViewGroup) tab4.getChildAt(0)).getChildAt(1))
				.setImageResource(R.drawable.goods_arrow_down);
			}
			break;
		}
	}

	public void scrollTop() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Created as a field on the main thread, so replies from the worker threads are handled on the
	 * UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Each load's own reply, so overlapping loads do not draw each other's.
			if (msg.obj != null) ret = (JSONObject) msg.obj;
			switch (msg.what) {
			// A failed load: the spinner and both refresh indicators stop, and the list is emptied
			// only if page 1 was being loaded.
			case 0:
				dialog.cancel();
				if (page == 1) {
					adapter.Clear();
				}
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// A first-page reply: the current rows are dropped before the new ones are drawn.
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				adapter.Clear();
				dialog.cancel();
				DrawList();
				break;
			// A next-page reply: the new rows are appended after the existing ones.
			case 2:
				dialog.cancel();
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
			}
		}
	};

	// 滚动条宽度
	int slide_width;
	int one; // 单个水平动画位移
	/**
	 * Indicator offsets for tabs 3 and 4; tab 1 uses zero.
	 */
	int two;
	int three;

	/**
	 * Runs off the main thread with the params that startListThread stored when it was made. The
	 * reply goes to mHandler with the message, whose "what" decides whether the list is replaced
	 * or extended.
	 */
	class commonThread implements Runnable {
		HashMap<String, String> params = GoodList.this.params;
		public void run() {
			try {
				JSONObject ret = null;
				// ret_type stays "object" in this class, so replies always come as an object.
				if (ret_type.equals("object")) {
					ret = new JSONObject(DataService.AjaxPost(params,
							params.get("method2")));
				} else {
					res = new JSONArray(DataService.AjaxPost(params,
							params.get("method2")));
				}

				final Message m = new Message();
				// Uses the what value that startListThread stored, so the reply is routed to
				// replace or append.
				m.what = Integer.parseInt(params.get("what"));
				m.obj = ret;
				mHandler.sendMessage(m);
			} catch (Exception e) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}
}
