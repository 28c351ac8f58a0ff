/*
 * Lists the member's points log one page at a time in a ListView backed by CreditRecordAdapter.
 * Every onResume starts a header refresh, so the log is loaded again each time the screen comes to
 * the front. A header pull resets page to 1 and a footer pull adds one, each after a one-second
 * delay; startListThread then sends the page and the stored login key from a worker thread, which
 * parses the reply into ret and posts the caller's code to mHandler. Code 1 replaces the adapter's
 * rows, code 2 appends to them, and code 0 marks a failure.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.cj.app.cg.adapter.CreditRecordAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CreditRecord extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener,PullToRefreshView.OnFooterRefreshListener {
	Context context;
	LayoutInflater inflater;
	Intent intent;
	ProgressDialog dialog;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	JSONObject ret;
	JSONArray res;
	float screen_height;
	PullToRefreshView mPullToRefreshView;
	String user_id, other_id,action;
	TextView page_name;
	ImageView return_btn;
	String ret_type = "object";
	int page = 1;
	CreditRecordAdapter adapter;
	float screen_width;
	HashMap<String, String> params;
	View pop_view;
	PopupWindow pop_window;
	Resources resources;
	View type_pop_list,good_list_adapter;
	ListView listView;
	int drop_x;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_list_my);
		context = this;
		resources = getResources();
		intent = getIntent();
		screen_height = Sys_Config.getScreenHeight(this);
		
		return_btn = (ImageView)findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		dialog = new ProgressDialog(this);
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		other_id = intent.getStringExtra("other_id");
		action = intent.getStringExtra("action");

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("积分记录");

		inflater = getLayoutInflater();


		screen_width = Sys_Config.getScreenWidth(this);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
 

		adapter = new CreditRecordAdapter(context); 
		adapter.adapter_handler =mHandler;
		
		// Row images are drawn as 53.3dp squares.
		adapter.setImageSize(Sys_Config.dip2px(context, 53.3),Sys_Config.dip2px(context, 53.3));
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
	 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
 
				
				
			}
		});
		
	 
	}

	/**
	 * This is the only place a load starts without a pull, so it also covers the first load after
	 * onCreate.
	 */
	public void onResume() {
		mPullToRefreshView.headerRefreshing();
		super.onResume();
	}

	/**
	 * Main-thread handler for worker results: 0 is a failed request, 1 a reloaded first page, 2 an
	 * appended page.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			  switch(msg.what)
			    {
			        case 0:
			        	dialog.cancel();
			        	// A failed first page empties the list; a failed later page keeps the rows
			        	// already shown and leaves page at its advanced value.
			        	if(page==1){
							adapter.Clear();
						}
			        	mPullToRefreshView.onHeaderRefreshComplete();
						mPullToRefreshView.onFooterRefreshComplete();  
			            break;  
			        case 1:				
						mPullToRefreshView.onHeaderRefreshComplete();
						// Old rows are cleared only once new data has arrived, so they stay
						// visible while the refresh is pending.
						adapter.Clear();
						 DrawList();		 						
						break;
					case 2:   
						dialog.cancel();
						mPullToRefreshView.onFooterRefreshComplete();  
						DrawList();
						break;	
		
			    }
		}
	};

	@Override
	public void onPause() {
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
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	

	/**
	 * Appends each entry of datas.points_list in order; when that array is missing it is treated
	 * as empty, so the reply adds no rows instead of throwing.
	 */
	public void DrawList() {
		res = ret.optJSONObject("datas").optJSONArray("points_list");
		if(res==null){
			res = new JSONArray();
		}
		
		for(int i=0;i<res.length();i++){
			adapter.addObject(res.optJSONObject(i));			
		}

	}

	/**
	 * Worker body: posts params to the route in "method2", keeps the parsed object in ret and
	 * sends the caller's code, or code 0 on any exception.
	 */
	class commonThread implements Runnable {

		public void run() {
			try {
				if (ret_type.equals("object")) {
					ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
				} else {
					res = new JSONArray(DataService.AjaxPost(params, params.get("method2")));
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

	

	

	public void startListThread(String what) {
		params = new HashMap<String, String>();
		params.put("what", what);

		params.put("curpage", String.valueOf(page));
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("method2", "act=member_points&op=pointslog");
		// The login key saved in preferences identifies the member; an empty string is sent when
		// none is stored.
		params.put("key", pre.getString("key", ""));
		new Thread(new commonThread()).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				startListThread("1");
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
            	// Page is advanced before the request; a failure does not lower it again.
            	page++;
            	startListThread("2");
            }  
 
        }, 1000);    
		
	}
}
