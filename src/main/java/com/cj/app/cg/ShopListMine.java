/*
 * Lists the user's favorite stores in a pull-to-refresh list, loaded a page at a time with the
 * "key" kept in shared preferences. A header pull sets page to 1 and requests with what 1, and a
 * footer pull increments page and requests with what 2. commonThread runs each request off the
 * main thread, stores the parsed reply in ret and sends the what code to mHandler, which clears
 * and appends rows through DrawList. mHandler is also given to the adapter. Its case 3 starts a
 * delete request answered as what 4, which removes the row. The edit button toggles the adapter's
 * edit mode, and a row tap opens ShopInfo.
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

import com.cj.app.cg.adapter.ShopListAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListMine extends Activity implements PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener,PullToRefreshView.OnFooterRefreshListener{
	Context context;
	LayoutInflater inflater;
	Intent intent;
	float screen_width,screen_height;
	int drop_x;
	String action;
	ListView listView; 
	TextView page_name,sub_btn;
	ProgressDialog dialog;
	PopupWindow pop_window;
	View pop_view;
	String user_id,other_id;
	SharedPreferences.Editor editor;
	SharedPreferences pre;
	JSONObject ret;
	JSONArray res;
	ShopListAdapter adapter;
	ImageView return_btn;
	View good_list_adapter;
	String ret_type = "object";
	PullToRefreshView mPullToRefreshView;
	int page = 1;
	HashMap<String,String> params;
	View type_pop_list;
	// list position of the favorite whose deletion is pending
	int del_position;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 0 means the request threw; on page 1 the old rows are dropped, and both
			// indicators are stopped because either pull may have started the request.
			case 0:
				dialog.cancel();
				if(page==1){
					adapter.Clear();
				}
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// Header result: rows are cleared first so page 1 replaces the list instead of adding
			// to it.
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				adapter.Clear();
				DrawList();
				break;
			// Footer result: the next page is appended after the existing rows.
			case 2:
				dialog.cancel();
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
			// Expects fav_id in arg1 and the row position in arg2. It shows a modal,
			// non-cancelable dialog and replaces params, so commonThread sends the delete fields
			// with what 4.
			case 3:
				dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
				int fav_id = msg.arg1;
				del_position = msg.arg2;
				params = new HashMap<String, String>();
				params.put("what","4");
				params.put("method2","act=member_favorites&op=favorites_del");
				params.put("key",pre.getString("key",""));
				params.put("fav_id",String.valueOf(fav_id));
				params.put("type","store");
				new Thread(new commonThread()).start();
				break;
			// The position saved in case 3 tells the adapter which row to drop once the delete
			// reply arrives.
			case 4:
				dialog.cancel();
				Toast.makeText(context, "该店铺取消收藏成功", Toast.LENGTH_SHORT).show();
				adapter.delItem(del_position);
				
			};
		}
}; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_list_my);
		context = this;
		intent = getIntent();
		screen_height = Sys_Config.getScreenHeight(this);
		return_btn = (ImageView)findViewById(R.id.return_btn);
		return_btn.setVisibility(ImageView.VISIBLE);
		// An unshown dialog exists from the start, so the cancel calls in cases 0 and 2 have an
		// object before any delete has shown one.
		dialog = new ProgressDialog(this);
		pre = getSharedPreferences("com_cj_qhyb_pref",Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id","");
		other_id = intent.getStringExtra("other_id");
		action = intent.getStringExtra("action");
		
		page_name =  (TextView)findViewById(R.id.page_name);
		page_name.setText("店铺收藏");
		inflater = getLayoutInflater();
		screen_width = Sys_Config.getScreenWidth(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.headerRefreshing();
		adapter = new ShopListAdapter(context);
		// Lets the adapter post messages such as the case 3 delete request to this handler.
		adapter.adapter_handler = mHandler;
		// Store images are requested at 100 dp square, converted to pixels for this screen.
		adapter.setImageSize(Sys_Config.dip2px(context, 100.0), Sys_Config.dip2px(context, 100.0));
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				if(position>=0){
					// Each adapter item keeps its source object under "json"; the store id sits in
					// its nested "store" object.
					JSONObject item = adapter.getItem(position).get("json");
					Intent intent = new Intent(context, ShopInfo.class);
					intent.putExtra("shop_id",item.optJSONObject("store").optString("store_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}			
			}			
		});
		sub_btn = (TextView)findViewById(R.id.sub_btn);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setText("编辑");
		sub_btn.setOnClickListener(this);
	}
	@Override 
	public void onResume(){
		super.onResume();
		
	}
	@Override
	public void onPause(){
		if(AnimationUtil.ANIM_IN!=0&&AnimationUtil.ANIM_OUT!=0){
    		super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
    		AnimationUtil.clear();
	    }
        super.onPause();
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	public void DrawList(){
		// Expects ret to hold datas.favorites_list; every element is added to the adapter, so
		// successive footer pages build on the rows already shown.
		res = ret.optJSONObject("datas").optJSONArray("favorites_list");
		for(int i=0;i<res.length();i++){
			adapter.addObject(res.optJSONObject(i));
		}		
	}
	/**
	 * "curpage" carries the page number, while "page" carries the page size from Sys_Config; the
	 * third footer pull sends curpage 3.
	 */
	public void startListThread(String what){
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("curpage", String.valueOf(page));
		params.put("page",String.valueOf(Sys_Config.pageSize));
		params.put("method2","act=member_favorites&op=favoritesstore");
		params.put("key",pre.getString("key",""));		
		new Thread(new commonThread()).start();
	}
	public void onHeaderRefresh(PullToRefreshView view) {
		// The request starts after a 1000 ms delay, and page is reset inside the runnable on the
		// main thread, just before the request reads it.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				startListThread("1");
			}
		}, 1000);
	}
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			public void run() {
				// page is increased before startListThread copies it, so the first footer pull
				// asks for page 2.
				page++;
				startListThread("2");
			}
		}, 1000);
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sub_btn:
			// The label is chosen from the state before setEditStatus flips it, so it always shows
			// the action the next tap performs.
			if(adapter.getEditStatus()){
				sub_btn.setText("编辑");
			}else{
				sub_btn.setText("完成");
			}
			adapter.setEditStatus();
			break;
		}
	}
	class commonThread implements Runnable {
		public void run(){
			try {
				// With ret_type "object", the reply is parsed into ret, which DrawList reads;
				// otherwise it would be parsed straight into res.
				if(ret_type.equals("object")){
					ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
				}else{
					res = new JSONArray(DataService.AjaxPost(params,params.get("method2")));
				}
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message); 				
			} catch (Exception e){
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
}
