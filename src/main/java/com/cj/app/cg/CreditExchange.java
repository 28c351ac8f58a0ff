/*
 * Shows the goods that can be bought with points as a two-column grid, filled one page at a time
 * from the server. A header pull sets page to 1, and a footer pull raises it by one; each waits
 * one second, then calls startBrandThread, which starts a worker thread that posts the request and
 * stores the parsed reply in ret. The worker then sends mHandler the "what" code chosen by the
 * caller, and on the UI thread the handler ends the pull animation and calls DrawList, or treats
 * code 0 as a failure. The fields page, params and ret are shared between the UI thread and the
 * worker.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditExchange extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener,PullToRefreshView.OnFooterRefreshListener {
	Context context;
	LayoutInflater inflater;
	Intent intent;
	ProgressDialog dialog;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	ScrollView scroll_view;
	JSONObject ret;
	JSONArray res;
	LinearLayout content_box;	
	LinearLayout content_left;
	LinearLayout content_right;
	LinearLayout content_left_box;

	PullToRefreshView mPullToRefreshView;
	String user_id, other_id,action;
	TextView page_name;
	/**
	 * Selects whether the worker parses the reply as an object into ret or as an array into res;
	 * it stays "object" here, so DrawList reads from ret.
	 */
	String ret_type = "object";
	/**
	 * 1-based page number sent as curpage: reset to 1 by a header pull, raised by a footer pull
	 * and lowered again when that footer load fails.
	 */
	int page = 1;
	String catid = "";
	float screen_width;
	double list_width;
	double list_img_width;
	double list_img_height;
	HashMap<String, String> params;
	ImageView return_btn;
	View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_exchange);
		context = this;
		intent = getIntent();
		action = intent.getStringExtra("action");
		// Defaults to an empty string so the action.equals check in startBrandThread never runs on
		// null.
		if(action==null){
			action = "";
		}
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("积分兑换");
		
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		inflater = getLayoutInflater();
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		
		
		content_box = (LinearLayout) findViewById(R.id.content_box);
		content_left_box = (LinearLayout) findViewById(R.id.content_left_box);
		content_left = (LinearLayout) findViewById(R.id.content_left);
		content_right = (LinearLayout)findViewById(R.id.content_right);
		
		screen_width = Sys_Config.getScreenWidth(this);
		// Two columns share the screen width less a 26dp margin; for example, on a 1080-pixel
		// screen where dip2px gives 78 for 26 and 36 for 12, each column is (1080 - 78) / 2 = 501
		// and the image is 501 - 36 = 465 wide.
		list_width = (screen_width - Sys_Config.dip2px(this, 26)) / 2;
		list_img_width = list_width - Sys_Config.dip2px(this,12);//图片自身宽度
		// Dividing by 1.0 makes the image square, so the 465-pixel-wide example image is also 465
		// high.
		list_img_height  =list_img_width / 1.0;//品牌海报的长宽比
		
		// Both columns get the same computed width so cells in the left and right columns line up.
		content_left_box.getLayoutParams().width  =(int) list_width;
		content_right.getLayoutParams().width =(int) list_width;
 
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// Starts a header refresh from code, so the first page is asked for without the user
		// pulling.
		mPullToRefreshView.headerRefreshing();

	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Handler created with the activity on the main thread, so view changes from worker results
	 * happen there: code 0 is a failed request, 1 a reloaded first page, 2 an appended page. Both
	 * pull animations are ended on failure because either kind of pull may be running.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:  
				 mPullToRefreshView.onHeaderRefreshComplete();
				 mPullToRefreshView.onFooterRefreshComplete();
				 // If the first page fails, both columns are emptied. A failed later page leaves
				 // the items already shown and is asked for again by the next pull.
				 if(page==1){
					 content_left.removeAllViews();
					 content_right.removeAllViews();
					 
				}else{
					page--;
				}
				break;
			case 1:

				mPullToRefreshView.onHeaderRefreshComplete();
				DrawList();
				break;
			case 2:
 
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;

			}
		}

	};

	@Override
	public void onPause() {
		// AnimationUtil.setLayout in an item's click handler stores the push-in pair; when this
		// screen pauses for GoodInfo the pair is applied once and cleared so later transitions
		// fall back to the default.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Set after finish so the back-left pair replaces the default closing animation.
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
 
 
	/**
	 * Adds one cell per entry of datas.goods_list in ret, after clearing both columns when page is
	 * 1 so a refresh replaces the grid instead of adding to it. The column is chosen by each
	 * item's index within this page: items 0, 2, 4 go left and 1, 3 go right.
	 */
	public void DrawList() {
		if(page==1){
			content_left.removeAllViews();
			content_right.removeAllViews();
		
		}	 

		res = ret.optJSONObject("datas").optJSONArray("goods_list");
		 

		for (int i = 0; i < res.length(); i++) {
			final JSONObject item = res.optJSONObject(i);
				view = inflater.inflate(R.layout.good_list_adapter_grid, null);
				// The item is stored on the view so the click listener reads the goods_id of the
				// view that was actually tapped.
				view.setTag(item);
				ImageView image = (ImageView) view.findViewById(R.id.image);
				TextView title = (TextView) view.findViewById(R.id.title); 
				
				RelativeLayout image_rel = (RelativeLayout)view.findViewById(R.id.image_rel);
				// Cell frame and image take the size computed in onCreate so every cell matches
				// its column.
				image_rel.getLayoutParams().width = (int)list_img_width;
				image.getLayoutParams().width = (int)list_img_width;
				image.getLayoutParams().height = (int)list_img_height;
				
				
				// Each cell gets its own loader, which fetches goods_image_url into that cell's
				// ImageView.
				AsyncImageLoad img_load = new AsyncImageLoad(this, image);  
				img_load.loadImage(item.optString("goods_image_url"));
				
				title.setText(item.optString("goods_name"));
				
				TextView price  = (TextView)view.findViewById(R.id.price);
				price.setText("积分:"+item.optString("goods_price"));
				
				if(i%2==0){
					content_left.addView(view);
				}else{
					content_right.addView(view);
				}
				
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						JSONObject item = (JSONObject) v.getTag();
						// Opens the goods detail page in points-exchange mode for the tapped
						// goods_id.
						intent = new Intent(context, GoodInfo.class);
						intent.putExtra("action", "credit_exchange");
						intent.putExtra("goods_id",item.optString("goods_id"));
						AnimationUtil.setLayout(R.anim.push_left_in,
								R.anim.push_left_out);
						startActivity(intent);
					}
				});
				
				
		}

	}

	/**
	 * Runs off the UI thread and reads params at the moment it runs. Any exception, whether a
	 * network failure, a body that is not JSON or a non-numeric "what", is reported as code 0.
	 */
	class commonThread implements Runnable {

		public void run() {
			try {
				if (ret_type.equals("object")) {
					ret = new JSONObject(DataService.AjaxPost(params,params.get("method")));
				} else {
					res = new JSONArray(DataService.AjaxPost(params, params.get("method")));
				}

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
	 * Builds a new request map: "what" comes back as the handler code, member_id is added only
	 * when the screen was opened with action "mine", and the page size comes from
	 * Sys_Config.pageSize.
	 */
	public void startBrandThread(String what) {
		params = new HashMap<String, String>();
		params.put("what", what);
		if(action.equals("mine")){
			params.put("member_id", pre.getString("user_id", ""));
		}
		params.put("curpage", String.valueOf(page));
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("method", "act=goods&op=points_goodslist");
		new Thread(new commonThread()).start();
	}



	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The request goes out one second after the pull, so the refresh header stays visible at
		// least that long.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				startBrandThread("1");
			}

		}, 1000);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){

		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {             
            @Override
            public void run() {
            	// Page is advanced before the request; a failure rolls it back.
            	page++;
            	startBrandThread("2");
            }  
 
        }, 1000);    
		
	}
}
