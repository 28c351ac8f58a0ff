/*
 * Shows a paged list of flash-sale goods loaded from the server, where pulling down reloads from
 * page one and pulling up appends the next page. Each pull builds request parameters and runs
 * commonThread, which stores the parsed reply in ret and sends mHandler a message whose code is
 * the "what" parameter (1 reload, 2 more, 0 failure). The handler runs on the main thread, ends
 * the refresh indicators, clears the adapter when needed and calls DrawList to append rows. The
 * page field is shared by the refresh callbacks, the request builder and the failure branch.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.QGListAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QGList extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {

	Intent intent;
	Context context;
	ListView listView;
	View good_list_adapter;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	LayoutInflater inflater ;
	HashMap<String, String> params ;
	String ret_type="object";
	JSONObject ret;
	JSONArray res;
	QGListAdapter adapter;
	ProgressDialog  dialog;
	PullToRefreshView mPullToRefreshView;
	View type_pop_list;
	View pop_view;
	RelativeLayout fenlei_block;
	View fenlei_sep;
	PopupWindow pop_window;
	ImageView return_btn;
	TextView page_name;
	String user_id;
	String other_id;
	String action;
	int drop_x;
	float screen_height;
	float screen_width;
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_list);
		context = this;
		intent = getIntent();		
		screen_height = Sys_Config.getScreenHeight(QGList.this);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		dialog = new ProgressDialog(this);
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		other_id = intent.getStringExtra("other_id");
		action = intent.getStringExtra("action");
		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("限时抢购");
		fenlei_block = (RelativeLayout)findViewById(R.id.fenlei_block);
		fenlei_block.setVisibility(View.GONE);
		fenlei_sep = findViewById(R.id.fenlei_sep);
		fenlei_sep.setVisibility(View.GONE);
		inflater = this.getLayoutInflater();
		screen_width = Sys_Config.getScreenWidth(QGList.this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(QGList.this);
		mPullToRefreshView.setOnFooterRefreshListener(QGList.this);
		// onCreate sends no request itself; loading is left to the pull-to-refresh callbacks, and
		// this call puts the view into its header-refreshing state.
		mPullToRefreshView.headerRefreshing();
		adapter = new QGListAdapter(context);
		// Both image dimensions are 100 dp converted to pixels for this screen's density.
		adapter.setImageSize(Sys_Config.dip2px(context, 100),Sys_Config.dip2px(context, 100));	
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {	
				if(position >= 0){
					// Each adapter item keeps the row's JSON under the "json" key; only its
					// goods_id is passed to the detail screen.
					JSONObject obj = adapter.getItem(position).get("json");
					Intent intent = new Intent(context,GoodInfo.class);
					intent.putExtra("goods_id",obj.optString("goods_id"));
					// The transition stored here is applied and cleared by onPause when this
					// activity is covered.
					AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	public void onResume(){
		PullToRefreshView.ifFooterLoading = true;//页面创建完成,可以开始刷新操作
		super.onResume();
	}
	@Override
	public void onPause(){
		// A transition is applied only when both animation ids were set, and clearing them
		// afterwards means it is used once.
		if(AnimationUtil.ANIM_IN !=0 && AnimationUtil.ANIM_OUT !=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	@Override
	public void onBackPressed(){
    	super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);	
	}
	public void return_back(View view){
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);	
	}
		
	
	
	
	
	
	public void DrawList(){
		// Rows are only appended here, never removed; callers clear the adapter first for a
		// reload, so a page-2 reply with 3 items adds 3 rows after the existing ones.
		JSONObject datas = ret.optJSONObject("datas");
		res = datas == null ? null : datas.optJSONArray("xianshi_qg");
		// A reply without the list, such as a refusal, is shown and adds nothing.
		if(res == null){
			// A missing "datas" object gets a fixed format-error message; otherwise the reply's
			// own "error" text is shown.
			Toast.makeText(this, datas == null ? "接口返回数据格式出错" : datas.optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		for(int i=0;i<res.length();i++){
			adapter.addObject(res.optJSONObject(i));
		}
	}
	
	
	
	
	
	/**
	 * "what" picks the handler branch, "curpage" is the page number, and the "page" key carries
	 * the page size from Sys_Config.pageSize; "method2" is the endpoint passed to AjaxPost.
	 */
	public void startListThread(String what){
		params = new HashMap<String, String>();
		params.put("what",what);
		params.put("curpage",String.valueOf(page));		
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("method2","op=xianshi");
		new Thread(new commonThread()).start();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After a one-second delay the page resets to 1 and a reload with code 1 is sent.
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
				// The page number rises before the request, so after page 1 a pull-up asks for
				// curpage=2.
				page++;
				startListThread("2");
			}
		}, 1000);
	}
	
	
	
	
	
	
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and the adapter.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what){
			// On failure both indicators are ended, as either pull may have started the request;
			// the list is cleared only when a page-1 load failed, so a failed load-more keeps the
			// shown rows.
			case 0:
				dialog.cancel();
				if(page == 1){
					adapter.Clear();
				}
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// A reload clears before drawing, so the list then holds page 1 only.
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				adapter.Clear();
				dialog.cancel();
				DrawList();
				break;
			// Load-more appends to the existing rows without clearing.
			case 2:
				dialog.cancel();
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
			}
		}
	};
	
	
	/**************************************************************************
	 *                             线程
	***************************************************************************/
	class commonThread implements Runnable {  
        public void run() {  
            try {  
            	// With ret_type "object" the reply is parsed into ret, which DrawList reads; the
            	// other branch would parse into res instead.
            	if(ret_type.equals("object")){
            		ret = new JSONObject(DataService.AjaxPost(params, params.get("method2")));
            	}
            	else{
            		res = new JSONArray(DataService.AjaxPost(params, params.get("method2")));
            	}            	
            	Message msg = new Message();  
            	msg.what =  Integer.parseInt(params.get("what")); 
            	mHandler.sendMessage(msg);  
            } catch (Exception e) { 
            	Message msg = new Message();  
            	msg.what =  0; 
            	mHandler.sendMessage(msg);  
            	e.printStackTrace(); 
            }
        }         
	}
}
