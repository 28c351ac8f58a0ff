/*
 * Lets the user write a review for each item of one order and submit them together. A header or
 * footer pull calls startListThread, which posts order_id and the stored "key" on a worker thread.
 * The JSON reply is kept in ret, and mHandler on the main thread redraws from its
 * datas.goods_list. Each item gets a text box tagged with its JSON, and the submit button on the
 * last row joins every box into one string posted with what 3. Worker and handler share params,
 * ret and dialog, so each request fills params before its thread starts.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderComment extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	
	
	
	ProgressDialog dialog;
	LayoutInflater	inflater;
	SharedPreferences pre;
	PullToRefreshView mPullToRefreshView;
	SharedPreferences.Editor editor; 
	JSONObject extra_json;
	Intent intent;
	MyDialog mydialog;
	Context context;
	AsyncImageLoad asyncImageLoad;
	JSONArray res;
	JSONObject ret;
	HashMap<String, String> object_params;	
	TextView page_name;
	LinearLayout order_list_lin;
	String id,role_id;
	float screen_height,screen_width;
	String other_id;
	
	Boolean canClick = true;
	ToastView loading_toast;
	HashMap<String, String> params = new HashMap<String, String>();
	ZZTestAdapter adapter;
	String method = "";		
	String key = "",user_id,order_id;
	/**
	 * Reset to 1 on a header pull and raised by each footer pull; it is not put into the request
	 * parameters.
	 */
	int page = 1;
	ImageView return_btn;
	String action;
	/**
	 * Rebuilt on each submit tap, e.g. "11|good@12|ok" for two goods.
	 */
	String goodsid_and_content = "";
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);	
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.order_comment);
        intent = getIntent();
        inflater = getLayoutInflater();
    	context = this;       	        
        pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		role_id = pre.getString("role_id", "");
		order_id = intent.getStringExtra("order_id");
        page_name  = (TextView)findViewById(R.id.page_name);
        page_name.setText("订单评价");      
        
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.ifFooterLoading = false;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// The list is fetched only through onHeaderRefresh or onFooterRefresh, and both call
		// startListThread.
		mPullToRefreshView.headerRefreshing();	
		
		order_list_lin = (LinearLayout)findViewById(R.id.order_list_lin);	
    }
	
    @Override 
	public void onResume() { 
	    super.onResume();  
	} 

	
	@Override
	public void onPause() {
		// AnimationUtil.setLayout stores a slide pair just before startActivity. Applying that
		// pair here and then clearing it makes it play for that one transition only.
		if(AnimationUtil.ANIM_IN !=0 && AnimationUtil.ANIM_OUT!=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}	
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		super.finish(); 			
 		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);	
 	}
	
	public void return_back(View v) {		
		super.finish(); 			
 		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);		 					
	}		
	
	public void DrawList(){			
		// Product images are forced to a square of 63.3dp, converted to pixels for this screen.
		int good_image_width = Sys_Config.dip2px(context,63.3);	

		// Each redraw replaces the previous block instead of stacking below it, which also leaves
		// one cart_good_lin for the submit handler to find.
		order_list_lin.removeAllViews();
		// A missing goods_list is taken to mean the order was already reviewed: a toast shows and
		// the empty block is still added.
		res = ret.optJSONObject("datas").optJSONArray("goods_list");
				
		View convertView = LayoutInflater.from(context).inflate(R.layout.shopcart_adapter, null);
		
		TextView store_name = (TextView)convertView.findViewById(R.id.store_name);			
		TextView store_goods_count = (TextView)convertView.findViewById(R.id.store_goods_count);			
		TextView store_goods_total = (TextView)convertView.findViewById(R.id.store_goods_total);			
		LinearLayout cart_good_lin = (LinearLayout)convertView.findViewById(R.id.cart_good_lin);					
		
		store_name.setText("评价订单");			
		store_goods_count.setText("");		
		store_goods_total.setText("");		
		
		if(res == null){
			Toast.makeText(context, "该订单已经评价过..", Toast.LENGTH_LONG).show();
		}else{
			for(int i=0; i< res.length();i++){											
				final JSONObject item = res.optJSONObject(i);
				View view = inflater.inflate(R.layout.order_goods_adapter, null);	
				
				EditText content_et = (EditText)view.findViewById(R.id.content_et);
				// The tag carries the item JSON so that the submit handler can read goods_id from
				// each box.
				content_et.setTag(item);
				content_et.setVisibility(View.VISIBLE);
				
				ImageView goods_image = (ImageView)view.findViewById(R.id.goods_image);
				TextView price = (TextView)view.findViewById(R.id.price);			
				TextView goods_title = (TextView)view.findViewById(R.id.goods_title);
				TextView goods_count = (TextView)view.findViewById(R.id.goods_count);
				
				asyncImageLoad = new AsyncImageLoad(goods_image);	
	    	    asyncImageLoad.loadImage(item.optString("goods_image_url"));	    	    
				goods_image.getLayoutParams().width = good_image_width;
				goods_image.getLayoutParams().height = good_image_width;
				goods_title.setText(item.optString("goods_name"));
				price.setText("¥"+item.optString("goods_price"));
				goods_count.setText(item.optString("goods_num"));		 
				
				goods_image.setOnClickListener(new View.OnClickListener() {
					
					
		   			@Override
		   			public void onClick(View view) {					   			
		   				// Opens the product page for this row's goods_id and queues the push-left
		   				// pair for onPause.
		   				intent = new Intent(context,GoodInfo.class);		   				
		   				JSONObject json =  item;		   			
		   				intent.putExtra("goods_id", json.optString("goods_id"));		 						
						AnimationUtil.setLayout(
								R.anim.push_left_in, R.anim.push_left_out);
		   				startActivity(intent);	
		   			}
		   		});
				
				Button tijiao = (Button)view.findViewById(R.id.tijiao);				
				tijiao.setTag(item);
				// Only the last row shows the submit button, so one tap sends the reviews for all
				// rows.
				if(i == res.length()-1)
					tijiao.setVisibility(View.VISIBLE);
				
				tijiao.setOnClickListener(new View.OnClickListener() {
		   			
		   			@Override
		   			public void onClick(View v) {	   						   				
		   				goodsid_and_content = "";
		   				
		   				// Rows are read from the block's cart_good_lin in display order. Each adds
		   				// goods_id|text, joined with @ and no trailing separator, e.g. rows 11
		   				// "good" and 12 "" give "11|good@12|".
		   				int count = ((ViewGroup)order_list_lin.findViewById(R.id.cart_good_lin)).getChildCount();
		   				
		   				for(int i =0; i< count;i++){		   										   										   				
		   					EditText et = (EditText)((ViewGroup)order_list_lin.findViewById(R.id.cart_good_lin)).getChildAt(i).findViewById(R.id.content_et);
		   					String goodsid = ((JSONObject)et.getTag()).optString("goods_id");
		   					String content = et.getText().toString();
		   					
		   					if(i == count-1){		   												   			
			   					goodsid_and_content += goodsid + "|" + content;
			   			    }else{
			   			    	goodsid_and_content += goodsid + "|" + content + "@";
			   			    }
	
		   				}
		   						   				
		   				params = new HashMap<String, String>();
		   				// what 3 routes the reply to the branch that closes the dialog and, unless
		   				// the server refuses, the screen.
		   				params.put("what", "3");
		   				params.put("method2", "act=member_order&op=add_evaluate");	
		   				params.put("order_id",order_id);			   						   				
			   					   				
		   				params.put("key",pre.getString("key", ""));
		   				params.put("goodsid_and_content",goodsid_and_content);
		   				
		   				dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
		   		    	new Thread(new commonThread()).start();  
		   			}
		   		});		   		
			
				cart_good_lin.addView(view);						
				
			}
				
		}
			
		
		
		order_list_lin.addView(convertView);
		
	}
	
	public void startListThread(String what){
		params = new HashMap<String, String>();
		// Requests made here are tagged what 1, so the reply ends the header refresh and redraws.
		params.put("what", "1");
		params.put("method2", "act=member_order&op=order_goods_evaluate");			
		
		params.put("order_id",order_id);			
		params.put("key",pre.getString("key", ""));
		new Thread(new commonThread()).start(); 
	}
	
	class commonThread implements Runnable {	
		public void run() {
			try {			
				// The endpoint comes from method2; a network failure or a reply that is not a JSON
				// object becomes what 0.
				ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));	
				Log.v("a", "aaaaaaaparams--"+ret);
				Message message = new Message();
				// ret is set before the message is sent, so the handler reads this request's
				// reply.
				message.what =Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {									
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}	

	}
	

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Re-enables clicks, lets go of the submit dialog and the pull, and reports the bad reply.
					canClick = true;
					if(dialog != null) dialog.cancel();
					mPullToRefreshView.onHeaderRefreshComplete();
					Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();					
					break;					
				case 1:
					// Ends the header spinner, then rebuilds the rows from ret.
					mPullToRefreshView.onHeaderRefreshComplete();
					DrawList();							
					break;											
				case 2:
					dialog.cancel();	
					mPullToRefreshView.onFooterRefreshComplete();
					DrawList();							
					break;
				case 3:
		    		dialog.cancel();
		    		// A refusal, e.g. an expired key, keeps the screen and its text.
		    		if(!ret.optJSONObject("datas").optString("error").equals("")){
		    			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
		    			break;
		    		}
		    		Toast.makeText(context, "订单评价成功，感谢您的参与", Toast.LENGTH_SHORT).show();	
		    		OrderComment.this.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);	
		    		OrderComment.this.finish();									    			
		    		break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.title:
			intent = new Intent(context,WebInfo.class);	
			// Needs res to hold an object at index 3, whose content is passed to the web page
			// screen.
			intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(
					R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);		
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {	
		// Both kinds of pull reload the same order's goods; only page differs between them.
		page++;
		startListThread("2");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page = 1;
		startListThread("1");
	}
	
	
	

	
	
	
}
