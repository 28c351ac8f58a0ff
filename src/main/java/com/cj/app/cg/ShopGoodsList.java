/*
 * Shows one store's goods in a pull-to-refresh list and loads them page by page from the server,
 * with shelving actions for each item. Each request builds a parameter map in the shared params
 * field and starts a commonThread. That thread posts the request, stores the reply in ret and
 * sends a handler message whose what code comes from the map, or 0 on any failure. The handler
 * then replaces the list (1), appends to it (2), or reports a shelve (4) or unshelve (6) result
 * and refreshes. Messages 3 and 5 start those shelving requests, with the goods id in arg1.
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

import com.cj.app.cg.adapter.ShopGoodsListAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopGoodsList extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener, PullToRefreshView.OnFooterRefreshListener {

	int drop_x;
	ShopGoodsListAdapter adapter;
	ListView listView;
	LayoutInflater inflater;
	float screen_width;
	float screen_height;
	Context context;
	JSONObject ret;
	JSONArray res;
	PullToRefreshView mPullToRefreshView;
	TextView sub_btn;
	 
	PopupWindow pop_window;
	HashMap<String, String> params;
	String ret_type = "object";
	 
	
	String action;
	String other_id;
	String user_id;
	String shop_id;
	Intent intent;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	View pop_view; 
	View type_pop_list;
	
	View good_list_adapter;
	
	ImageView return_btn ;
	TextView page_name;
	
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_list_my);
		context = this;
		
		intent = this.getIntent();
		 // The store id from the launching intent becomes store_id in every list request.
		 shop_id = intent.getStringExtra("shop_id");
		 screen_height = Sys_Config.getScreenHeight(this);
		 
		 
		 return_btn = (ImageView) findViewById(R.id.return_btn);
		
		 
		 return_btn.setVisibility(View.VISIBLE);
		
		dialog = new ProgressDialog(this);
		// The saved "key" in these preferences is sent with each shelve and unshelve request.
		pre = this.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		 user_id = pre.getString("user_id","");
		 other_id = intent.getStringExtra("other_id");
		 action = intent.getStringExtra("action");
		
		 page_name = (TextView) findViewById(R.id.page_name);
		 page_name.setText("我的商品");
		 
		
		 inflater = this.getLayoutInflater();
		 screen_width = Sys_Config.getScreenWidth(this);
		
		 
		
		 mPullToRefreshView = (PullToRefreshView) this
					.findViewById(R.id.main_pull_refresh_view);
		 PullToRefreshView.ifFooterLoading = true;
			mPullToRefreshView.setOnHeaderRefreshListener(this);
			mPullToRefreshView.setOnFooterRefreshListener(this);
			mPullToRefreshView.headerRefreshing();
			
		
			 adapter = new ShopGoodsListAdapter(context);
		        adapter.setAction("my_goods");
		        // The adapter gets this activity's handler, so it can post messages such as 3 or 5
		        // into the same switch as the network replies.
		        adapter.adapter_handler = mHandler;
		        adapter.setImageSize(Sys_Config.dip2px(context, 100), Sys_Config.dip2px(context, 100));
		        
			
			listView = (ListView) this.findViewById(R.id.listView);
			listView.setAdapter(adapter);
			
			
			 //商品详情  
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					 
					
					// Each row's "json" entry holds the goods record, and only its goods_id is
					// passed to GoodInfo.
					if (position >= 0)  {
						JSONObject item = adapter.getItem(position).get("json");
						Intent intent = new Intent(context, GoodInfo.class);
						intent.putExtra("goods_id",item.optString("goods_id"));
						  // The animation pair saved here is applied and cleared in onPause once
						  // the new screen starts.
						  AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		                    startActivity(intent);
					}
					
				}
			});

	}
	 
	 
	
	public void onResume() {
		super.onResume();
		 
	 
	}
	
	@Override
	public void onPause() {
		// Transitions are overridden only when both saved animation ids are nonzero, so an
		// ordinary pause keeps the default animation.
		if (AnimationUtil.ANIM_IN != 0
                && AnimationUtil.ANIM_OUT != 0) {
            super.overridePendingTransition(AnimationUtil.ANIM_IN,
            		AnimationUtil.ANIM_OUT);
            AnimationUtil.clear();
        }
		super.onPause();
	}
	
   public void onBackPressed () {
	    	super.onBackPressed();
	    	// Back and return_back both close the screen with the same back-slide animation.
	    	this.finish();
	    	this.overridePendingTransition(
	                R.anim.back_left_in, R.anim.back_left_out);
	    }
	    
	    
	    public void return_back(View v) {
	    	
	    	this.finish();
	    	this.overridePendingTransition(
	                R.anim.back_left_in, R.anim.back_left_out);
	    	
	    }

	


	
	public void DrawList() {
		// Rows are appended to whatever the adapter already holds. A reply without a goods_list
		// array adds nothing.
		res = ret.optJSONObject("datas").optJSONArray("goods_list");
	     
	     if (res == null) res = new JSONArray ();
		for (int i = 0; i < res.length(); i++) {
			adapter.addObject(res.optJSONObject(i));
		}
	}
	 
 
 

    class commonThread implements Runnable {
    	public void run() {
    		 
    		try {
    				 
    			    // ret_type is "object" here, so the reply is parsed into ret, which DrawList
    			    // reads.
    			    if (ret_type.equals("object"))
    			           ret = new JSONObject (
    				        DataService.AjaxPost(params, params.get("method2")));
    				  else 
    				 res = new JSONArray (
    				        DataService.AjaxPost(params, params.get("method2")));
    				   
    				Message message = new Message();
    				// The what code chosen by the caller is echoed back, so the handler can tell a
    				// first page (1) from a next page (2) or a shelving reply (4, 6).
    				message.what = Integer.parseInt(params.get("what"));
    				mHandler.sendMessage(message);
    		 
    		 
    		} catch (Exception ex) {
    			// Any failure, from the network, JSON parsing or a missing "what" entry, becomes
    			// message 0, which stops both refresh indicators.
    			Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
    			ex.printStackTrace();
    		}
    	}
    }
    
    int page = 1;
    @Override
	public void onHeaderRefresh(PullToRefreshView view) {
    	// Loading starts after a 1000 ms delay on the view's thread.
    	mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				// A header pull restarts paging. After it, two footer pulls request curpage 2 and
				// then 3.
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
				
				page++;
				 startListThread("2");
			}
			
		}, 1000);
	}
	
	 
	public void startListThread(String what) {
		// A new map is built for each request because the worker thread reads the params field
		// when it runs, not when it is created.
		params = new HashMap<String, String>();
		params.put("what",what);
		params.put("curpage", String.valueOf(page));
		// The page size from Sys_Config goes under "page", and the page number goes under
		// "curpage".
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("method2", "act=goods&op=goods_list");
		params.put("store_id",shop_id);
		 
		
		
		Thread commonThread = new Thread(new commonThread());
		commonThread.start();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.sub_btn :
			 // The label is chosen from the state before the toggle, so leaving edit mode shows 编辑
			 // and entering it shows 完成.
			 if (adapter.getEditStatus()) {
				 sub_btn.setText("编辑");
			 } else {
				 sub_btn.setText("完成");
			 }
             adapter.setEditStatus();
             
              
			break;
       default:
     	  break;
		}
		
	}

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case 0 :
				dialog.cancel();
				 mPullToRefreshView.onHeaderRefreshComplete();
					mPullToRefreshView.onFooterRefreshComplete();
					break;

			case 1:
				 
				//刷新列表  
			     mPullToRefreshView.onHeaderRefreshComplete();
				 // Page one replaces the list, so the old rows are cleared before drawing.
				 adapter.Clear();
				 DrawList();
				 
				 break;
			 
			case 2:
				dialog.cancel();
				//获取更多  
				mPullToRefreshView.onFooterRefreshComplete();
				 DrawList();
				 
				 break;
			 
				  
			 
				
			case 0x3: {
				
		 		 
		    	 // A modal, non-cancelable progress dialog stays up until reply 4, or 0 on
		    	 // failure, cancels it.
		    	 dialog= ProgressDialog.show(context, "", "请稍候....",  true, false);
		         
		         int goods_id = msg.arg1;
		    	 
		    	params = new HashMap<String, String>();
		 		params.put("what", "4");
		 		params.put("method2", "act=goods&op=goods_show");
		 		params.put("key", pre.getString("key",""));
		 		params.put("goods_id",String.valueOf(goods_id));
		 	 
		 		 
		 		Thread commonThread = new Thread(new commonThread());
		 		commonThread.start();

				break;
			}
			 
			
			case 0x4:
				dialog.cancel();
				// After a successful shelve the list goes back to header refresh, so the item
				// shows its new state.
				mPullToRefreshView.headerRefreshing();
				Toast.makeText(context,"该商品上架成功",Toast.LENGTH_SHORT).show();	
				break;
			
			
			case 0x5: {
				
				 dialog= ProgressDialog.show(context, "", "请稍候....",  true,
						 false);
		                //修改商品状态  
				 params = new HashMap<String, String>();
		 		// Same flow as case 3, but for unshelving, with the reply handled under 6.
		 		params.put("what","6");
		 		params.put("method2", "act=goods&op=goods_unshow");
		 		params.put("key", pre.getString("key",""));
		 		params.put("goods_id", String.valueOf(msg.arg1));
		 		Thread commonThread = new Thread(new commonThread());
				commonThread.start();
				break;
			}
				
			case 0x6:
				dialog.cancel();
				mPullToRefreshView.headerRefreshing();
				Toast.makeText(context,"该商品下架成功",Toast.LENGTH_SHORT).show();	
				break;
			
			}
	   }
    };
	 
}
