/*
 * Shows a paged list of goods fetched from the server, with pull-down to reload and pull-up to
 * load more. Each gesture waits one second, sets page and calls startListThread, which fills
 * params and runs commonThread. The worker posts the request, stores the JSON in ret and sends a
 * message whose code came from params. On the main thread, mHandler then replaces the list (1),
 * appends to it (2) or handles a failure (0). Tapping a row opens the goods detail screen, and
 * onPause applies the slide animation queued through AnimationUtil.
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
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.app.cg.adapter.AiGuangAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 爱逛
 */
@SuppressWarnings("deprecation")
public class AiGuang extends Activity implements PullToRefreshView.OnHeaderRefreshListener,View.OnClickListener,PullToRefreshView.OnFooterRefreshListener {
	Context context;
	//SharedPreferences
	SharedPreferences pre;
	/**
	 * Rebuilt by each startListThread call and read by the worker thread it starts.
	 */
	HashMap<String, String> params;
	SharedPreferences.Editor editor;
	ImageView return_btn;
	TextView page_name;
	ProgressDialog dialog;
	String other_id;
	String action;
	LayoutInflater inflater;
	PopupWindow pop_window;
	View pop_view;
	//定义pull to refresh view
	PullToRefreshView mPullToRefreshView;
	AiGuangAdapter adapter;
	// listview  
    ListView listView;
 	LinearLayout index_head_lin;
 	LinearLayout head_sao_lin;
 	LinearLayout head_sao_lin2;
 	RelativeLayout head_message_lin;
 	TextView head_search_tv;
 	int drop_x; 
	/**
	 * "object" makes the worker parse the reply into ret, which is what DrawList reads.
	 */
	String ret_type = "object";
	//适配器view
	View good_list_adapter;
	View type_pop_list;
	float screen_width;
	float screen_height;
	String user_id;
	/**
	 * Set by the worker before it sends its message and read on the main thread by DrawList.
	 */
	JSONObject ret;
	JSONArray res;
	Animation animation = null; 
	Intent intent;
	/**
	 * 1-based page number sent as curpage.
	 */
	int page=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aiguang);
        context = this;
        intent = getIntent();
        
        screen_height = Sys_Config.getScreenHeight(AiGuang.this);
	    return_btn=(ImageView) findViewById(R.id.return_btn); 
		return_btn.setVisibility(View.GONE);
		
        pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);   
	    editor = pre.edit();
	    user_id=pre.getString("user_id", "");
	    other_id = intent.getStringExtra("other_id");
	    action = intent.getStringExtra("action");
	    
	    page_name=(TextView) findViewById(R.id.page_name);
	    page_name.setText("爱逛"); 
	    
        inflater = getLayoutInflater();
        
        screen_width = Sys_Config.getScreenWidth(AiGuang.this);           
        
    	mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);   
    	PullToRefreshView.ifFooterLoading = true;  
        mPullToRefreshView.setOnHeaderRefreshListener(this);     
        mPullToRefreshView.setOnFooterRefreshListener(this);   
        // Puts the view into its refreshing state when the screen opens.
        mPullToRefreshView.headerRefreshing();
		 	
		adapter = new AiGuangAdapter(context);
		// Row thumbnails are a 38.6 dp square.
		adapter.setImageSize(Sys_Config.dip2px(context,38.6), Sys_Config.dip2px(context,38.6));
		adapter.setScreenWidth(screen_width);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter); 
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 if(position>=0){
					 JSONObject j_data = adapter.getItem(position).get("json");
					 Intent intent = new Intent(AiGuang.this, GoodInfo.class);
					 intent.putExtra("goods_id", j_data.optString("goods_id"));
					 // Queues the push-left pair, which onPause applies and then clears.
					 AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
					 startActivity(intent);
				 }
            }
        }); 
   
    }
    @Override 
    public void onResume() { 
        super.onResume(); 
    }

    @Override
    public void onPause() {
        // Applies the queued pair only when both ids are set, then clears them so a later pause
        // without a queued pair keeps the default transition.
        if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) { 
	        super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
	        AnimationUtil.clear(); 
        }
        super.onPause(); 

    }
    /**
     * 退出函数
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	this.finish();
    	this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }
	public void return_back(View v) {
		this.finish();
		this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }
	//渲染列表
	public void DrawList() {
		// Reads datas.data_list from the last reply and appends every element in order.
		res = ret.optJSONObject("datas").optJSONArray("data_list");
		for (int i = 0; i <res.length(); i++){
			adapter.addObject(res.optJSONObject(i));
		}
	}
	public void startListThread(String what) {
		params = new HashMap();
		// "what" becomes the message code: "1" for a reload that replaces the list, "2" for a
		// load-more that appends.
		params.put("what", what);
		// curpage carries the page number, while page carries the page size.
		params.put("curpage",String.valueOf(page));
		params.put("page", String.valueOf(Sys_Config.pageSize)); 
		params.put("method2", "act=goods");
		params.put("op","lovegoods_list"); 
		new Thread(new commonThread()).start();
	}
	//下拉刷新//////////////////////////////////////////////////////
	@Override 
 	public void onHeaderRefresh(PullToRefreshView view) { 
 	    // The request starts after a one-second delay.
 	    mPullToRefreshView.postDelayed(new Runnable() { 
 	        @Override 
 	        public void run() { 
 	        	// A reload always starts again from the first page.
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
            	// The page number is advanced before the request and stepped back if it fails; the
            	// list is cleared only if a page-1 load fails.
            	page++; 
            	startListThread("2");
            } 
        }, 1000); 
    } 
    @Override
	public void onClick(View v) {
		v.getId();
	}
	//线程/////////////////////////////////////////////////////////////////
	class commonThread implements Runnable {
    	public void run() { 
			try {			
					if (ret_type.equals("object")) {
						  String result = DataService.AjaxPost(params, params.get("method2"));
						  ret = new JSONObject(result);
					} else {
						  String result = DataService.AjaxPost(params, params.get("method2"));
						  res = new JSONArray(result);
					} 
					Message message = new Message();  
					// Echoes the code passed to startListThread, so the handler knows which
					// gesture started this request.
					message.what = Integer.parseInt(params.get("what")); 
					mHandler.sendMessage(message); 
		        } catch (Exception e) { 
		        	Message message = new Message();  
					// Code 0 covers every failure, including a reply that is not valid JSON.
					message.what = 0; 
					mHandler.sendMessage(message); 
		        	e.printStackTrace(); 
		    }
		}
    } 
    
    //显示列表数据
    Handler mHandler = new Handler() { 
		public void handleMessage(Message msg) { 
	       	switch (msg.what) { 
	           case 0: 
	        	   if(page==1){
		      		  adapter.Clear();
		      	   }else{
		      		  page--; // the next load-more asks for the failed page again
		      	   }
	        	   // Both indicators are completed because a code-0 message does not say which
	        	   // gesture started the request.
	        	   mPullToRefreshView.onHeaderRefreshComplete();
	        	   mPullToRefreshView.onFooterRefreshComplete();
		       break; 
		       case 1: 
		    	   mPullToRefreshView.onHeaderRefreshComplete();
		    	   // Cleared before DrawList so a reload replaces the rows instead of adding to
		    	   // them.
		    	   adapter.Clear();
		    	   DrawList();
		       break; 
	           case 2: 
	        	   mPullToRefreshView.onFooterRefreshComplete();
		    	   // Load-more keeps the existing rows and appends the new page after them.
		    	   DrawList();
		       break; 
	       } 
		} 
	}; 
}
