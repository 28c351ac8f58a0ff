/*
 * Shows the detail of one order. onCreate posts an order_detail request on a worker thread that
 * stores the response in ret. The main-thread handler routes what 2 to setInfo. setInfo fills the
 * address, serial, time, payment and state labels, calls drawGoodList to build one store block
 * with a row per goods line, and then computes freight and the grand total. setInfo also sets
 * shop_data, which KefuConsult reads to reach the store's first presales contact. onPause plays
 * any transition registered before a startActivity call, such as a tap on a goods image.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderInfo extends Activity  implements View.OnClickListener{
	
	AsyncImageLoad asyncImageLoad;
	JSONArray goodsList;
	
	Intent intent; //Intent管理者
	Context context;
	SharedPreferences pre;
	ProgressDialog dialog;
	SharedPreferences.Editor editor;
	HashMap<String, String> params; //线程传参
	JSONObject ret;
	String user_id;
	JSONArray addr_list_arr;
	TextView cod_name,cod_tel,cod_base_addr,cod_detail_addr,freight_tv,goods_total_tv,cod_shopcar_totalselect_price,order_time_tv,order_sn_tv;
	LinearLayout cod_addr_has_lin,cod_goodslist_lin,cod_pay_group;
	TextView cod_addr_none_lin;
	LayoutInflater inflater;
	Button order_status_btn;
	TextView page_name;
	ProgressBar loading_bar;
	JSONObject check_order_ret,addr_ret;
	View pay_group_adapter;
	Boolean can_submit=true;
	/**
	 * setInfo sets freight_price to 0 when goods_amount reaches free_max_price and to 10
	 * otherwise.
	 */
	double total_price,freight_price,free_max_price=99;
	String order_id;
	String cart_ids;
	
	JSONObject order_detail, shop_data;
	
	String state_desc, pay_name;
	
	String paymentJSONString;
	int finalOrder_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_info);
		pre = this.getSharedPreferences("com_cj_qhyb_pref",Context.MODE_PRIVATE);
		editor=pre.edit();
		user_id=pre.getString("user_id", "");
		intent = getIntent();
		order_id=intent.getStringExtra("order_id");
		context=OrderInfo.this;
		inflater = getLayoutInflater();
		
		cart_ids=intent.getStringExtra("cart_ids");
		// Stays up until handler case 0, 2 or 3 cancels it.
		dialog = ProgressDialog.show(OrderInfo.this, "", "请稍后....", true, false);
		
		page_name=(TextView) this.findViewById(R.id.page_name);
		page_name.setText("订单详情");
		
		loading_bar=(ProgressBar) this.findViewById(R.id.loading_bar);
		cod_addr_has_lin=(LinearLayout) this.findViewById(R.id.cod_addr_has_lin);
		cod_addr_none_lin=(TextView) this.findViewById(R.id.cod_addr_none_lin);
		cod_base_addr=(TextView) this.findViewById(R.id.cod_base_addr);
		cod_detail_addr=(TextView) this.findViewById(R.id.cod_detail_addr);
		cod_name=(TextView) this.findViewById(R.id.cod_name);
		cod_tel=(TextView) this.findViewById(R.id.cod_tel);
		cod_pay_group=(LinearLayout) this.findViewById(R.id.cod_pay_group);
		cod_goodslist_lin=(LinearLayout) this.findViewById(R.id.cod_goodslist_lin);
		freight_tv=(TextView) this.findViewById(R.id.freight_tv);
		goods_total_tv=(TextView) this.findViewById(R.id.goods_total_tv);		
		cod_shopcar_totalselect_price=(TextView) this.findViewById(R.id.cod_shopcar_totalselect_price);
		order_sn_tv=(TextView) this.findViewById(R.id.order_sn_tv);
		order_time_tv=(TextView) this.findViewById(R.id.order_time_tv);
		order_status_btn=(Button) this.findViewById(R.id.order_status_btn);
		// The status button starts hidden, and its branch in onClick does nothing.
		order_status_btn.setVisibility(View.GONE);
		params= new HashMap<String, String>();
		// what 2 makes the handler call setInfo once the response arrives.
		params.put("what", "2");  //用来标识handle选择更新哪个页面
		params.put("method2", "act=member_order&op=order_detail");
		params.put("key", pre.getString("key", ""));
		params.put("order_id", order_id);
		new Thread(new commonThread()).start();  //开启线程，准备进行网络通信
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * If order_detail is missing, the response's error text is shown and the method returns, so
	 * the address and goods views keep their layout defaults.
	 */
	public void setInfo(){
		order_detail=ret.optJSONObject("datas").optJSONObject("order_detail");
		if(order_detail==null){
			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		shop_data=order_detail.optJSONObject("store_info");
		addr_ret=order_detail.optJSONObject("reciver_info");
		// A missing receiver block is replaced by an empty object, so the optString calls below
		// yield empty text.
		if(addr_ret==null){
			addr_ret=new JSONObject();
		}
		goodsList =order_detail.optJSONArray("extend_order_goods");
		// Swaps the no-address placeholder for the address block. The detail line and name are
		// blanked, leaving only the address and phone.
		cod_addr_none_lin.setVisibility(View.GONE);
		cod_addr_has_lin.setVisibility(View.VISIBLE);
		cod_base_addr.setText(addr_ret.optString("address"));
		cod_detail_addr.setVisibility(View.GONE);
		cod_name.setText("");
		cod_tel.setText(addr_ret.optString("phone"));
		order_sn_tv.setText("订单编号:"+order_detail.optString("order_sn"));
		pay_name=order_detail.optString("payment_name");
		state_desc=order_detail.optString("state_desc");
		// Example: add_time "10:00", payment "online", state "paid" gives "10:00 (online)paid".
		order_time_tv.setText(order_detail.optString("add_time")+" ("+pay_name+")"+state_desc);
		total_price=order_detail.optDouble("goods_amount");
		// drawGoodList reads goodsList, which must already be set above.
		drawGoodList();
		goods_total_tv.setText("¥"+total_price);
		// Example: goods_amount 120 gives freight 0 and total 120.0; goods_amount 50 gives freight
		// 10 and total 60.0.
		if (total_price>=free_max_price){
			freight_price=0;
		}else{
			freight_price=10;
		}
		freight_tv.setText("¥"+freight_price);	
		cod_shopcar_totalselect_price.setText("¥"+(freight_price+total_price));
	}
	
	/**
	 * 2 绘制商品
	 */
	public void drawGoodList(){
		// Cleared first so a repeated call does not stack a second store block.
		cod_goodslist_lin.removeAllViews();
		// 63.3dp converted to pixels and later used for both width and height, giving square
		// thumbnails.
		int good_image_width=Sys_Config.dip2px(context, 63.3);
		View convertView;
		// One store block wraps every goods row; its count and total labels are left empty on this
		// screen.
		convertView= LayoutInflater.from(context).inflate(R.layout.shopcart_adapter, null);

		TextView store_name = (TextView) convertView.findViewById(R.id.store_name);
		TextView store_goods_count = (TextView) convertView.findViewById(R.id.store_goods_count);
		TextView store_goods_total = (TextView) convertView.findViewById(R.id.store_goods_total);
		LinearLayout cart_good_lin=(LinearLayout) convertView.findViewById(R.id.cart_good_lin);

		// Reads the same order_detail object that setInfo stored, walking down from ret.
		store_name.setText(ret.optJSONObject("datas").optJSONObject("order_detail").optString("store_name"));
		store_goods_count.setText("");
		store_goods_total.setText("");

		for (int i = 0; i < goodsList.length(); i++) {
			// Declared final so the image click listener can read this row's goods_id.
			final JSONObject item=goodsList.optJSONObject(i);
			View view = inflater.inflate(R.layout.order_goods_adapter, null);
			ImageView goods_image=(ImageView) view.findViewById(R.id.goods_image);
			TextView price=(TextView) view.findViewById(R.id.price);
			TextView goods_title=(TextView) view.findViewById(R.id.goods_title);
			TextView goods_count=(TextView) view.findViewById(R.id.goods_count);

			//下载图片
			asyncImageLoad=new AsyncImageLoad(goods_image);
			asyncImageLoad.loadImage(item.optString("goods_image_url"));
			goods_image.getLayoutParams().width=good_image_width;
			goods_image.getLayoutParams().height=good_image_width;
			goods_title.setText(item.optString("goods_name"));
			price.setText("¥" + item.optString("goods_price"));
			goods_count.setText(item.optString("goods_num"));
			// Tapping a thumbnail opens GoodInfo for that goods_id. The animation is registered
			// first so onPause can apply it.
			goods_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent=new Intent(context,GoodInfo.class);
					intent.putExtra("goods_id", item.optString("goods_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			});
			cart_good_lin.addView(view);
		}
		cod_goodslist_lin.addView(convertView);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_status_btn:
	
			break;

			
		default:
			break;
		}
	}
	
		/**
		 * Same QQ consult flow as on the refund screen. shop_data comes from setInfo.
		 */
		public void KefuConsult(View v){
			if(Common.CheckIfLogin(context)){
			// Without a loaded shop or with an empty contact list there is no one to ask.
			JSONArray kefu_json=shop_data==null ? null : shop_data.optJSONArray("store_presales");
			if (kefu_json!=null && kefu_json.length()>0){
				if(Common.isAppInstall(context, "com.tencent.mobileqq") ) { 
					// 安装了qq客户端 
					String qq=kefu_json.optJSONObject(0).optString("num");
					if(qq.equals("")){
						Toast.makeText(context, "该店铺未添加客服", Toast.LENGTH_SHORT).show();
					}else{
						String url = "mqqwpa://im/chat?chat_type=wpa&uin="+qq+"&version=1";//uin是发送过去的qq号码 
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))); 
					}
				} else{ 
					Toast.makeText(context, "请先安装手机qq", Toast.LENGTH_SHORT).show();
					
				} 
			}else{
				Toast.makeText(context, "该店铺未添加客服", Toast.LENGTH_SHORT).show();
			}
			}
	}
	
	
	public void return_back(View v){
		OrderInfo.this.finish();
		OrderInfo.this.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	@Override
	public void onBackPressed() {
		 super.onBackPressed();
		 // super.onBackPressed finishes the activity, and the override then swaps in the back-left
		 // transition.
		 overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);	
	}
	
	@Override
	protected void onPause() {
		//页面动画覆盖走起，请勿删除
		if(AnimationUtil.ANIM_IN!=0 && AnimationUtil.ANIM_OUT!=0){
			this.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();	
		}
		super.onPause();
	}
	
	
	/**
	 * 2 线程通信 网络code以及上传下载信息，不得在主线程操作
	 * */
	class commonThread implements Runnable {
		public void run() {
			//执行网络通信
			try {
				// The response is parsed and stored in ret before the message is sent. Any
				// exception is reported as what 0.
				ret = new JSONObject(DataService.AjaxPost(params,(String)params.get("method2")));
				Message message = new Message();
				message.what =Integer.parseInt(params.get("what")); //获取是哪个修改界面
				mHandler.sendMessage(message);	
			} catch (Exception e) {  //为防止线程方法执行出错，返回给handler报错信息，建议使用
				Message message = new Message();
				message.what =0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 3 handler 处理从线程返回的执行结果
	 * */
	Boolean canClick=true;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The failure branch only dismisses the dialog; no message is shown.
			case 0:
				dialog.cancel();
				canClick=true;
				break;
			case 2:
				dialog.cancel();
				setInfo();
				break;
			// Sets ShoppingCart.doResume whether or not the response carries an error. The screen
			// closes only when the error is empty.
			case 3:
				dialog.cancel();
				String error=ret.optJSONObject("datas").optString("error");
				ShoppingCart.doResume=true;
				if (!error.equals("")){
					Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, "恭喜您，下单成功", Toast.LENGTH_SHORT);
					OrderInfo.this.finish();
					OrderInfo.this.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
				}
				break;
			default:
				break;
			}
		}
	};
	
}
