/*
 * Shows the signed-in user's orders as a paged list loaded from the server, and lets the user act
 * on each order. A pull-down resets page to 1 and requests with code "1", and a pull-up moves to
 * the next page with code "2". A worker thread posts the parsed reply to mHandler, which stores it
 * in ret and calls DrawList. DrawList either groups unpaid orders under one pay card or draws each
 * order alone through DrawChildOrder, which picks the visible buttons and calls DrawOrderGoods for
 * the item rows. Receive, cancel and pay requests reply with codes 3, 5 and 4, which reload the
 * list or open the payment page.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.cj.app.cg.lib.PullToRefreshView.OnFooterRefreshListener;
import com.cj.app.cg.lib.PullToRefreshView.OnHeaderRefreshListener;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList extends Activity implements OnClickListener,OnHeaderRefreshListener ,OnFooterRefreshListener{
	Context context;
	Intent intent;
	HashMap<String, String> object_params;
	JSONObject ret,extra_json;
	ProgressDialog dialog;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	LayoutInflater inflater; 
	AsyncImageLoad asyncImageLoad;
	ZZTestAdapter adapter;
	/**
	 * The goods row whose refund screen was opened last, set in DrawOrderGoods so onActivityResult
	 * can update that exact row.
	 */
	View cur_op_view;
	LinearLayout order_list_lin;
	/**
	 * HTML returned by DataService.orderPay on the worker thread; handler case 4 hands it to
	 * PayWebActivity.
	 */
	String pay_ret_htm;
	TextView  page_name;
	EditText order_search;
	ImageView return_btn;
	PullToRefreshView mPullToRefreshView;
	MyDialog mydialog;
	/**
	 * Set back to true when a request fails (case 0).
	 */
	Boolean canClick = true;
	/**
	 * Thumbnail edge in pixels, from 63.3dp converted once in onCreate and used for both width and
	 * height.
	 */
	int good_image_width;
	float screen_height,screen_width;
	/**
	 * Request map, replaced by a new map for every request; commonThread copies the reference when
	 * constructed, so a later request does not change one already running.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * role_id comes from preferences in onCreate and is compared with "0" in DrawList and
	 * DrawChildOrder.
	 */
	String method="",id,action,key="",other_id,user_id,role_id="";
	/**
	 * One-based page number sent as curpage; while it is 1, DrawList clears the rows before
	 * drawing.
	 */
	int page = 1;
	/**
	 * Filter taken from the launching intent's "state_type" extra and sent with every list
	 * request.
	 */
	String state_type = "";
	/**
	 * Empty means no search; a non-empty value is sent as order_sn and stops DrawList from
	 * grouping unpaid orders.
	 */
	String search_order_sn = "";
	ToastView loading_toast;
	/**
	 * order_group_list from the latest list reply, also read by onClick.
	 */
	JSONArray res;
	@SuppressWarnings("unchecked")
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each request's own reply, so overlapping requests do not draw each other's.
			if(msg.obj != null) ret = (JSONObject) msg.obj;
			// msg.what is the "what" value the request put in params, or 0 when the request
			// failed.
			switch(msg.what){
			// On failure the spinner and both refresh indicators are cleared so the list can be
			// pulled again, and a data-format error toast is shown.
			case 0:
				canClick = true;
				if(dialog != null) dialog.cancel();
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Only the indicator of the gesture that started the request is completed; a
				// footer reply (case 2) completes the footer instead.
				mPullToRefreshView.onHeaderRefreshComplete();
				DrawList();
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
			case 3:
				// Receipt confirmed: reloading from page 1 shows the order's new state.
				dialog.cancel();
				mPullToRefreshView.headerRefreshing();
				break;
			case 4:
				dialog.cancel();
				// The payment HTML was stored in pay_ret_htm before this message was sent, so it
				// is ready here.
				intent = new Intent(context,PayWebActivity.class);
				intent.putExtra("html",pay_ret_htm);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
				break;
			case 5:
				// Cancel succeeded: a toast says so and the list reloads from page 1.
				dialog.cancel();
				Toast.makeText(context, "订单取消成功", Toast.LENGTH_SHORT).show();
				mPullToRefreshView.headerRefreshing();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		intent = getIntent();
		state_type = intent.getStringExtra("state_type");
		inflater = getLayoutInflater();
		context = this;
		// 63.3dp converted to pixels for the current screen density.
		good_image_width = Sys_Config.dip2px(context, 63.3);
		// The same preferences file also supplies the "key" value sent with every request.
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id","") ;
		role_id = pre.getString("role_id","");
		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("订单列表");
		order_search = (EditText)findViewById(R.id.order_search);
		order_search.setOnEditorActionListener(new TextView.OnEditorActionListener(){
	         public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	        	
	        		// The search key or Enter (IME_NULL) stores the keyword and starts a header
	        		// refresh, which resets page to 1; an empty box clears the search.
	        		if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	        	            actionId == EditorInfo.IME_NULL) {
		        		String keyword = order_search.getText().toString();
		        		search_order_sn = keyword;
			            mPullToRefreshView.headerRefreshing();
			            return true;
		        	} else {
		        	        return false;
	            }
	         }
	    });
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// The first load is started here, before order_list_lin is looked up; the reply is handled
		// on the main looper, which runs only after onCreate returns, so the field is set by then.
		mPullToRefreshView.headerRefreshing();
		order_list_lin = (LinearLayout)findViewById(R.id.order_list_lin);
	}
	@Override
	public void onResume() {
		// Other screens turn this static off; load-more works again when this screen is back.
		PullToRefreshView.ifFooterLoading = true;
	    super.onResume();
	}
	@Override
	public void onPause() {
		// Each navigating click calls AnimationUtil.setLayout before startActivity; the stored
		// transition is applied here and cleared so it is not used twice.
		if ((AnimationUtil.ANIM_IN != 0) && (AnimationUtil.ANIM_OUT != 0)) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
		
	}
	@Override
	 public void onBackPressed() {//监听系统返回键
	    	super.onBackPressed();
	    	finish();
			// Called after finish so the back animation replaces the default exit transition.
			overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	    }
	 public void return_back(View v){
	    	finish();
			overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	    }
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			// Request 1 comes only from a goods refund button in DrawOrderGoods; a result whose
			// "flag" is true hides that row's refund button and shows its lock label.
			case 1:
		        	if (data != null) {
			        	   Boolean flag = data.getBooleanExtra("flag", false);
			        	   if(flag){
			        		   cur_op_view.findViewById(R.id.goods_tuikuan_btn).setVisibility(View.GONE);
			        		   cur_op_view.findViewById(R.id.goods_status_lock).setVisibility(View.VISIBLE);
			        	   }
		        	   }
		        break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	public void DrawList(){
		
		// Later pages are appended below the rows already drawn.
		if(page == 1){
			order_list_lin.removeAllViews();
		}
		
		// Expects datas.order_group_list; if the array is absent, datas.error is shown and nothing
		// is drawn.
		res = ret.optJSONObject("datas").optJSONArray("order_group_list");
		if(res == null){
			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Each group carries its own order_list and pay_amount; the first order's state_desc
		// decides how the whole group is drawn.
		for (int i = 0; i < res.length(); i++) {
			JSONArray order_list = res.optJSONObject(i).optJSONArray("order_list");
			String st = order_list.optJSONObject(0).optString("state_desc");
			String pay_amount = res.optJSONObject(i).optString("pay_amount");
			// Example: for a buyer with no search, a group of two orders in the unpaid state
			// becomes one card showing the group's pay_amount, with two child rows drawn as type
			// "2"; in any other case each order becomes its own type "1" row.
			if(st.equals("待付款") && role_id.equals("0") && search_order_sn.equals("")){
				
				View convertView = LayoutInflater.from(context).inflate(R.layout.order_list_adapter, null);
				TextView online_order_total = (TextView)convertView.findViewById(R.id.online_order_total);
				
				online_order_total.setText("￥"+pay_amount);
				LinearLayout order_child_lin = (LinearLayout)convertView.findViewById(R.id.order_child_lin);
				
				
				// The pay button's tag carries pay_amount and pay_sn, which orderPayBtnClick
				// reads.
				JSONObject tp = new JSONObject();
				try {
					tp.put("pay_amount",pay_amount);
					tp.put("pay_sn",res.optJSONObject(i).optString("pay_sn"));
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Button order_pay_btn = (Button)convertView.findViewById(R.id.order_pay_btn);
				order_pay_btn.setTag(tp);
				order_pay_btn.setOnClickListener(new orderPayBtnClick());
				
				for (int j = 0; j < order_list.length(); j++) {
					JSONObject json = order_list.optJSONObject(j);
					View order_list_child = LayoutInflater.from(context).inflate(R.layout.order_list_adapter_child, null);
					DrawChildOrder(order_list_child,json,"2");
					order_child_lin.addView(order_list_child);
				}
				
				order_list_lin.addView(convertView);
			}else{
				for (int j = 0; j < order_list.length(); j++) {
					JSONObject json = order_list.optJSONObject(j);
					View convertView = LayoutInflater.from(context).inflate(R.layout.order_list_adapter_child, null);
					DrawChildOrder(convertView,json,"1");
					order_list_lin.addView(convertView);
				}
			}
			
		}
	}
	/**
	 * Binds one order: store name, amount, action buttons and goods rows; type "2" marks a row
	 * drawn inside a grouped pay card.
	 */
	public void DrawChildOrder(View convertView,JSONObject json,String type){
		
		json.optString("payment_name");
		final String order_id = json.optString("order_id");
		String status = json.optString("state_desc");
		TextView store_name = (TextView)convertView.findViewById(R.id.store_name);
		TextView view = (TextView)convertView.findViewById(R.id.store_goods_count);
		TextView store_goods_total = (TextView)convertView.findViewById(R.id.store_goods_total);
		LinearLayout cart_good_lin = (LinearLayout)convertView.findViewById(R.id.cart_good_lin);
		store_name.setText(json.optString("store_name"));
		store_name.setTag(json);
		store_name.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject json = (JSONObject)v.getTag();
				intent = new Intent(context, ShopInfo.class);
				intent.putExtra("shop_id",json.optString("store_id"));
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
		});
		store_goods_total.setText("¥"+json.optString("goods_amount"));
		TextView order_status = (TextView)convertView.findViewById(R.id.order_status);
		Button order_status_btn = (Button)convertView.findViewById(R.id.order_status_btn);
		Button order_tuikuan_btn = (Button)convertView.findViewById(R.id.order_tuikuan_btn);
		Button order_tousu_btn = (Button)convertView.findViewById(R.id.order_tousu_btn);
		TextView order_status_lock = (TextView)convertView.findViewById(R.id.order_status_lock);
		// optBoolean returns false for a missing key, so a missing flag hides the matching button.
		Boolean if_cancel = json.optBoolean("if_cancel");
		Boolean if_evaluation = json.optBoolean("if_evaluation");
		Boolean if_complain = json.optBoolean("if_complain");
		Boolean if_receive = json.optBoolean("if_receive");
		Boolean if_refund_cancel = json.optBoolean("if_refund_cancel");
		Boolean if_lock = json.optBoolean("if_lock",false);
		
		if(type.equals("2")){
			// Inside a pay card the row loses its padding and bottom separator so the child rows
			// sit together.
			convertView.setPadding(0, 0, 0, 0);
			convertView.findViewById(R.id.order_sep_bt).setVisibility(View.GONE);
		}
		
		
		order_status.setText(status);
		//role_id 0代表买家
		if(role_id.equals("0")){
			// A locked order shows no action buttons, only the lock label.
			if(!if_lock){
				if(if_cancel){
					order_status_btn.setText("取消订单");
				}else if(if_evaluation){
					order_status_btn.setText("我要评价");
				}else if(if_receive){
					order_status_btn.setText("确认收货");
				}else{
					order_status_btn.setVisibility(View.GONE);
				}
				if(!if_complain){
					order_tousu_btn.setVisibility(View.GONE);
				}
				
				if(!if_refund_cancel){
					order_tuikuan_btn.setVisibility(View.GONE);
				}
			}else{
				order_tuikuan_btn.setVisibility(View.GONE);
				order_status_btn.setVisibility(View.GONE);
				order_tousu_btn.setVisibility(View.GONE);
				order_status_lock.setVisibility(View.VISIBLE);
			}
			
		}else{
			// A non-buyer never sees complaint or refund; the status button can only offer cancel.
			order_tousu_btn.setVisibility(View.GONE);
			order_tuikuan_btn.setVisibility(View.GONE);
			if(!if_lock){
				if(if_cancel){
					order_status_btn.setText("取消订单");
				}else{
					order_status_btn.setVisibility(View.GONE);
				}
			}else{
				order_status_btn.setVisibility(View.GONE);
				order_status_lock.setVisibility(View.VISIBLE);
			}
			
		}
		// The state text overrides the button label after the flags, but setText does not change
		// visibility: a buyer order in the awaiting-shipment state with if_cancel false was
		// already set GONE above and stays hidden with its new label.
		if(status.equals("待发货")){
			order_status_btn.setText("取消订单");
		}else if(status.equals("待收货")){
			order_status_btn.setText("确认收货");
		}else if(status.equals("交易完成")){
			// For a completed trade the button stays only while if_evaluation is true.
			if(json.optBoolean("if_evaluation")){
				order_status_btn.setText("我要评价");
			}else{
				order_status_btn.setVisibility(View.GONE);
			}
		}
		
		// Every button is tagged with the order JSON so the shared listener classes can read
		// order_id and state_desc.
		order_status_btn.setTag(json);
		order_status_btn.setOnClickListener(new orderStatusBtnClick());
		order_tuikuan_btn.setTag(json);
		order_tuikuan_btn.setOnClickListener(new orderTuiKuanBtnClick());
		order_tousu_btn.setTag(json);
		order_tousu_btn.setOnClickListener(new orderTouSuBtnClick());
		
		// The items of the order, drawn as rows under the order.
		JSONArray cart_goods = json.optJSONArray("extend_order_goods");
		DrawOrderGoods(cart_goods,cart_good_lin);
		// Tapping anywhere else on the row opens the order detail; order_id is captured as a final
		// local for the listener.
		convertView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				intent = new Intent(context, OrderInfo.class);
				intent.putExtra("order_id",order_id);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
		});
	}
	
	public void DrawOrderGoods(JSONArray cart_goods,View cart_good_lin){
		((ViewGroup)cart_good_lin).removeAllViews();
		for(int k=0;k<cart_goods.length();k++){
			final JSONObject item = cart_goods.optJSONObject(k);
			// Null entries are skipped, so the row count can be lower than the array length.
			if(item == null) continue;
			final View view = inflater.inflate(R.layout.order_goods_adapter, null);
			ImageView goods_image = (ImageView)view.findViewById(R.id.goods_image);
			TextView price = (TextView)view.findViewById(R.id.price);
			TextView goods_title = (TextView)view.findViewById(R.id.goods_title);
			Button goods_tuikuan_btn = (Button)view.findViewById(R.id.goods_tuikuan_btn);
			Log.v("a", "aaaaaaaaacart_goods" + cart_goods);
			TextView goods_count = (TextView)view.findViewById(R.id.goods_count);
			// A new loader per row; the field keeps only the last one.
			asyncImageLoad = new AsyncImageLoad(goods_image);
			asyncImageLoad.loadImage(item.optString("goods_image_url"));
			goods_image.getLayoutParams().width = good_image_width;
			goods_image.getLayoutParams().height = good_image_width;
			
			goods_title.setText(item.optString("goods_name"));
			price.setText("¥"+item.optString("goods_price"));
			goods_count.setText(item.optString("goods_num"));
			item.optString("refund");
			
			// The refund button appears only when refund is exactly "1"; otherwise it keeps the
			// visibility set in the layout.
			if(item.optString("refund").equals("1")){
				goods_tuikuan_btn.setVisibility(View.VISIBLE);
			}
			goods_tuikuan_btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					JSONObject json = item;
					// The row is remembered before startActivityForResult so the result reaches
					// the row that was tapped; rec_id is sent as goods_id.
					cur_op_view = view;
					intent = new Intent(context, OrderGoodsTuiKuan.class);
					intent.putExtra("order_id",json.optString("order_id"));
					intent.putExtra("goods_id",json.optString("rec_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivityForResult(intent,1);
				}
			});
			
			// The thumbnail opens the product page with the item's goods_id.
			goods_image.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					JSONObject json = item;
					intent = new Intent(context, GoodInfo.class);
					intent.putExtra("goods_id",json.optString("goods_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			});
				
			((ViewGroup)cart_good_lin).addView(view);
		}
	}
	public void startListThread(String what){

		// A fresh map per request keeps a running thread's params intact. "page" carries the page
		// size and "curpage" the page number, so with page 3 curpage is "3".
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("method2","act=member_order&op=order_list");
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("curpage", String.valueOf(page));
		params.put("state_type",state_type);
		params.put("order_sn",search_order_sn);
		params.put("key", pre.getString("key", ""));
		// The reply comes back through mHandler with msg.what set to the given code.
		new Thread(new commonThread()).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
			intent = new Intent(context, WebInfo.class);
			// Reads element 3 of the latest order_group_list and passes its content to WebInfo.
			intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page is incremented before the request, so after page 1 the footer asks for curpage
		// 2 and DrawList appends it.
		page += 1;
		startListThread("2");
		
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting to 1 makes DrawList clear the list when the reply arrives.
		page = 1;
		startListThread("1");
	}
	
	/**
	 * Chooses the action from the order's state_desc, not from the button label: receipt
	 * confirmation sends code 3, cancel for the awaiting-shipment or unpaid states sends code 5,
	 * and a completed trade opens the review screen.
	 */
	class orderStatusBtnClick implements OnClickListener{

		@Override
		public void onClick(View v) {
			JSONObject json = (JSONObject) v.getTag();
			final String status = json.optString("state_desc");
			final String order_id = json.optString("order_id");
			if(status.equals("待收货")){
				new AlertDialog.Builder(context).setTitle("消息提示").setMessage("您是否确已经收到该订单的货品?")
				.setPositiveButton("是",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						 // The progress dialog cannot be cancelled; handler case 3 dismisses it,
						 // or case 0 on failure.
						 dialog = ProgressDialog.show(context, "", "请稍候....", true, false);  
						 params = new HashMap<String, String>();
						 params.put("what", "3");
						 params.put("method2","act=member_order&op=order_receive");
						 params.put("order_id", order_id);
						 params.put("key", pre.getString("key", ""));
						 new Thread(new commonThread()).start();
					} 
				})
				.setNegativeButton("否",null).show();
			}else if(status.equals("待发货") || status.equals("待付款")){
				new AlertDialog.Builder(context).setTitle("消息提示").setMessage("确定取消该订单吗?")
				.setPositiveButton("是",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

						dialog = ProgressDialog.show(context, "", "请稍候....", true, false);  
						 params = new HashMap<String, String>();
						 params.put("what", "5");
						 params.put("method2","act=member_order&op=order_cancel");
						 params.put("order_id", order_id);
						 params.put("key", pre.getString("key", ""));
						 new Thread(new commonThread()).start();
					} 
				})
				.setNegativeButton("否",null).show();
			}else if(status.equals("交易完成")){
				intent = new Intent(context, OrderComment.class);
				intent.putExtra("order_id",order_id);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
			
		}
	}
	/**
	 * Opens the order-level refund screen for the tagged order.
	 */
	class orderTuiKuanBtnClick implements OnClickListener{

		@Override
		public void onClick(View v) {
			JSONObject json = (JSONObject)v.getTag();
			intent = new Intent(context, OrderTuiKuan.class);
			intent.putExtra("order_id",json.optString("order_id"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}
	/**
	 * Opens the complaint screen for the tagged order.
	 */
	class orderTouSuBtnClick implements OnClickListener{

		@Override
		public void onClick(View v) {
			JSONObject json = (JSONObject)v.getTag();
			intent = new Intent(context, OrderTouSu.class);
			intent.putExtra("order_id",json.optString("order_id"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}
	
	
	
	
	/**
	 * Reads params when it runs, not when it is built, and stores the returned HTML before posting
	 * code 4; any exception posts code 0.
	 */
	class orderPayThread implements Runnable{
		 public void run() {
			 try {
	        	pay_ret_htm = DataService.orderPay(params);
	        	Message message=new Message();
				message.what=4;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message=new Message();
				message.what=0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
			
		 }
	}
	/**
	 * Builds the payment request from the group card's tag: the seller account from Sys_Config,
	 * pay_sn as the trade number and pay_amount as the total.
	 */
	class orderPayBtnClick implements OnClickListener{

		@Override
		public void onClick(View v) {
			JSONObject json = (JSONObject)v.getTag();
			final String order_amount = json.optString("pay_amount");
			
			// Handler case 4 or case 0 dismisses this dialog.
			dialog = ProgressDialog.show(context, "", "请稍候....", true, false);  
			params = new HashMap<String, String>();
			
			params.put("WIDseller_email", Sys_Config.ali_username);
			params.put("WIDout_trade_no", json.optString("pay_sn"));
			params.put("WIDsubject", "订单名称");
			params.put("WIDtotal_fee", ""+order_amount);
			
			
	        new Thread(new orderPayThread()).start();
		
		}
		
	}
	class commonThread implements Runnable{
		// The params of the request being started, kept from later requests' maps.
		HashMap<String, String> params = OrderList.this.params;
		 /**
		  * Any network or JSON parsing failure is caught and reported as code 0.
		  */
		 public void run() {
			 try {
       	    // The parsed reply goes with the message, and the handler puts it in ret for DrawList.
       	    JSONObject ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
	        	
				Message message=new Message();
				message.obj=ret;
				// The request's own "what" becomes the message code, so one runnable serves list,
				// receive and cancel requests.
				message.what=Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
				
				
			} catch (Exception e) {
				Message message=new Message();
				message.what=0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		 }
	}
}
