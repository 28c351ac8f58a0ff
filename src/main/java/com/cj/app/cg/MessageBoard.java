/*
 * Shows a paged message list from the leaves_list action in a pull-to-refresh ListView: a header
 * pull reloads page 1 and replaces the list, and a footer pull asks for the next page and appends
 * it. startListThread builds each request and commonThread runs it on a worker thread, storing the
 * parsed reply in ret and posting the request's what code to mHandler, which draws on the main
 * thread. The two head tabs set the type filter and force a header refresh, and the right header
 * button opens MessageBoardAdd.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.MessageBoardAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "InlinedApi", "NewApi" })
public class MessageBoard extends Activity implements PullToRefreshView.OnHeaderRefreshListener,View.OnClickListener,
														PullToRefreshView.OnFooterRefreshListener{
		
	 Context context;
	 ProgressDialog dialog;
	 ImageView return_btn;
	 ImageView head_right_btn;
	 TextView page_name;
	 Intent intent;
	 Resources resources;
	 
	 JSONArray res;
	 JSONObject ret;
	 // With "object", the only value this class uses, the reply is parsed into ret, which DrawList
	 // reads.
	 String ret_type = "object";
	 // 1-based page sent as curpage: a header refresh sets it to 1, a footer refresh raises it
	 // before asking, and a failed footer load lowers it back.
	 int page = 1;
	 
	 SharedPreferences pre;
	 SharedPreferences.Editor editor;
	 
	 HashMap<String,String> params;
	 
	 LayoutInflater inflater;
	 
	 View good_list_adapter;
	 
	 float screen_width;
	 float screen_height;
	
	 PullToRefreshView mPullToRefreshView;
	 
	 MessageBoardAdapter adapter;
	 
	 ListView listView;
	 
	 String user_id;
	 String other_id;
	 
	 String action;
	 
	 View pop_view,type_pop_list;
	 PopupWindow pop_window;
	 int drop_x;
	 
	 // Filter sent with each list request: "" for the left tab, "my" for the right one.
	 String type="";
	 
	 LinearLayout head_tab_lin,head_tab_left,head_tab_right;
	 
	 protected void onCreate(Bundle savedInstanceState) {
	 	ExitApplication.getInstance().addActivity(this);
	 	super.onCreate(savedInstanceState);
	     setContentView(R.layout.good_list_my);
		        
		 context = this;
		 
		 resources = getResources();
		 
		 intent = getIntent();
		 
		 screen_height = Sys_Config.getScreenHeight(this);
		        
		 return_btn = (ImageView) findViewById(R.id.return_btn);
		 
		 head_right_btn = (ImageView) findViewById(R.id.head_right_btn);
		 head_right_btn.setVisibility(View.VISIBLE);
		 head_right_btn.setBackground(resources.getDrawable(R.drawable.message_board_add_style));
		 head_right_btn.setOnClickListener(this);
		 
		 dialog = new ProgressDialog(this);
		        
		 return_btn.setVisibility(View.VISIBLE);
		        
		 pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
 		 editor = pre.edit();
 		 
 		 user_id = pre.getString("user_id", "");
 		 
 		 other_id = intent.getStringExtra("other_id");
 		 action = intent.getStringExtra("action");
		 
		 page_name = (TextView) findViewById(R.id.page_name);
		 page_name.setText("留言板");
		 page_name.setVisibility(View.GONE);
		 
		 head_tab_lin = (LinearLayout) findViewById(R.id.head_tab_lin);
		 head_tab_lin.setVisibility(View.VISIBLE);
		 
		 head_tab_left = (LinearLayout) findViewById(R.id.head_tab_left);
		 head_tab_right = (LinearLayout) findViewById(R.id.head_tab_right);
		 
		 head_tab_left.setOnClickListener(this);
		 head_tab_right.setOnClickListener(this);
		 
		 inflater = getLayoutInflater();
		 
		 screen_width = Sys_Config.getScreenWidth(this);
		 
		 mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		 PullToRefreshView.ifFooterLoading = true;
		 
		 
		 mPullToRefreshView.setOnHeaderRefreshListener(this);
		 mPullToRefreshView.setOnFooterRefreshListener(this);
		 
		 adapter = new MessageBoardAdapter(context);
		 // The adapter holds mHandler, so the same what switch handles its messages and the list
		 // replies.
		 adapter.adapter_handler = mHandler;
		 // A 53.3 dip square, converted to pixels for the screen's density.
		 adapter.setImageSize(Sys_Config.dip2px(context,53.3),Sys_Config.dip2px(context,53.3));
		 
		 listView = (ListView) findViewById(R.id.listView);

		 listView.setAdapter(adapter);
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {	
				}	
			});
		 
	 }
	 
	 public void onResume() {
		 
		 // Starts a header refresh on every resume, first show included.
		 mPullToRefreshView.headerRefreshing();
		 
		 super.onResume();
	}
	 
	 public void onPause() {  
	  	if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
				super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
				AnimationUtil.clear();
		}
	  	super.onPause();  
	 }
	    	    
	 @Override
	  public void onBackPressed() {
	     super.onBackPressed();
	     finish();
	     overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	 }
	    	    
    public void return_back(View v){
    	finish();
    	overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
    }
    
    // Expects the reply to contain datas.data_list; a reply without it is said. It only appends,
    // so callers that need a fresh list clear the adapter first.
    public void DrawList(){
    	
    	JSONObject datas = ret.optJSONObject("datas");
    	res = datas == null ? null : datas.optJSONArray("data_list");
    	if(res == null){
    		Toast.makeText(context, datas == null ? "接口返回数据格式出错" : datas.optString("error"), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	// Rows are appended in reply order; an empty data_list adds nothing and shows no toast.
    	for(int i=0;i<res.length();i++){
    		adapter.addObject(res.optJSONObject(i));
		}
    }
    
    // what selects the handler case for the reply: "1" replaces the list and "2" appends to it.
    // params is rebuilt from the current page and type on each call.
    public void startListThread(String what){
   	 
     	params = new HashMap<String,String>();
     	
     	params.put("what", what);
     	
     	// curpage carries the page number and page carries the page size; for example, page 3
     	// sends curpage "3" with page set to Sys_Config.pageSize.
     	params.put("curpage", String.valueOf(page));
     	
     	params.put("page", String.valueOf(Sys_Config.pageSize));
     	
     	// The action travels inside params as method2 and is also passed to AjaxPost as the
     	// request's action.
     	params.put("method2", "act=advice&op=leaves_list");
     	
     	params.put("key", pre.getString("key", ""));
     	
     	params.put("type", type);
     	
    	new Thread(new commonThread()).start();
     }
    
    class commonThread implements Runnable{
  		 public void run(){
  			 try {
  				
  				if(ret_type.equals("object")){
  					ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
  				}else{
  					res = new JSONArray(DataService.AjaxPost(params,params.get("method2")));
  				}
  				 
  				 Message message = new Message();
  				 // The what sent back is the one passed to startListThread; any thrown exception,
  				 // bad JSON included, becomes what 0.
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
    
	 Handler mHandler = new Handler(){
	    	@Override	
			public void handleMessage(Message msg){
				
				// On failure the list is cleared only when loading page 1, so appended pages stay
				// visible after a failed footer load, whose page is asked for again. Both spinners are stopped because either
				// refresh could have started the request.
				switch(msg.what){
					case 0:
						dialog.cancel();
						if(page==1){
							adapter.Clear();
						}else{
							page--; // the next footer load asks for the failed page again
						}
						mPullToRefreshView.onHeaderRefreshComplete();
						mPullToRefreshView.onFooterRefreshComplete();
					break;
					// Case 1 is a header reply, so the old rows are cleared before drawing and
					// page 1 replaces the list; case 2 only appends.
					case 1:
						mPullToRefreshView.onHeaderRefreshComplete();
						adapter.Clear();
						DrawList();
					break;case 2:
						dialog.cancel();
						mPullToRefreshView.onFooterRefreshComplete();
						DrawList();
					break;
			}	
		 }	
	};
	
	// After a 1000 ms delay, page is reset to 1 inside the runnable, so the reset takes effect
	// just before the request is built.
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
	public void onFooterRefresh(PullToRefreshView view) {
	  mPullToRefreshView.postDelayed(new Runnable() {
		@Override
		public void run() {
			// Example: after page 1 is shown, a footer pull asks for curpage 2; if that fails,
			// case 0 sets page back to 1.
			page++;
			startListThread("2");
		}
	}, 1000);
	}
	
	@Override
	public void onClick(View v) {
		// Changing the filter forces a header refresh, so the list restarts at page 1 with the new
		// type.
		switch(v.getId()){
		case R.id.head_tab_left:
				type = "";
				head_tab_left.setBackgroundDrawable(resources.getDrawable(R.drawable.head_tab_left_shape));  
				head_tab_right.setBackgroundDrawable(resources.getDrawable(R.drawable.head_tab_right_shape));
				((TextView)head_tab_left.getChildAt(0)).setTextColor(Color.parseColor("#DA2826"));
				((TextView)head_tab_right.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
				mPullToRefreshView.headerRefreshing();
		break;
		case R.id.head_tab_right:
				type = "my";
				head_tab_left.setBackgroundDrawable(resources.getDrawable(R.drawable.head_tab_left_shape2));  
				head_tab_right.setBackgroundDrawable(resources.getDrawable(R.drawable.head_tab_right_shape2));
				((TextView)head_tab_left.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)head_tab_right.getChildAt(0)).setTextColor(Color.parseColor("#DA2826"));
				mPullToRefreshView.headerRefreshing();
		break;
		case R.id.head_right_btn:
				intent = new Intent(context,MessageBoardAdd.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
		break;
		
		}
	}
	
}
