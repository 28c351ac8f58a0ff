/*
 * Shows a refund or return form for one goods line of an order. onCreate starts a preview request
 * (what 1, if_submit 0) on a worker thread that stores the response in the shared field ret. The
 * main-thread handler then routes by message.what: DrawInfo fills the labels and sets the quantity
 * and price limits. submit checks the form against those limits and sends the same operation with
 * if_submit 1 (what 2); on status "1" the handler closes the screen with result code 1. Each
 * request rebuilds params before its thread starts, and the thread reads params and writes ret.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderGoodsTuiKuan extends Activity  implements View.OnClickListener{

	Intent intent; //Intent管理者
	Context context;
	SharedPreferences pre;
	TextView page_name;
	ProgressDialog dialog;
	SharedPreferences.Editor editor;
	HashMap<String, String> params; //线程传参
	String method="";
	/**
	 * Last parsed response, written by the worker thread and read by the handler. DrawInfo
	 * replaces it with its inner "datas" object.
	 */
	JSONObject ret;
	String key="";
	ZZTestAdapter adapter;
	LayoutInflater inflater;
	MyDialog mydialog;
	AsyncImageLoad asyncImageLoad;
	JSONArray res;
	ImageView return_btn;
	float screen_width;
	float screen_height;
	ToastView loading_toast;
	String user_id,action,id;
	int page=1;
	String other_id;
	/**
	 * Stays empty until a type row is tapped in onClick; submit refuses to send while it is empty.
	 */
	String refund_type = "";
	/**
	 * buy_goods_num and buy_goods_price are the upper bounds for submit's checks, filled by
	 * DrawInfo. If loading fails they stay 0, so any positive entry is rejected.
	 */
	int buy_goods_num=0;
	double buy_goods_price=0.0;
	
	JSONObject extra_json;
	JSONObject order_data, shop_data, goods_data;
	String order_id,goods_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_goods_tuikuan);
		intent = getIntent();
		action=intent.getStringExtra("action");
		order_id=intent.getStringExtra("order_id");
		goods_id=intent.getStringExtra("goods_id");
		if (action==null){
			action="";
		}
		inflater = getLayoutInflater(); 
		context=OrderGoodsTuiKuan.this;
		pre = this.getSharedPreferences("com_cj_qhyb_pref",Context.MODE_PRIVATE);
		editor=pre.edit();
		user_id=pre.getString("user_id", "");
		
		page_name=(TextView) this.findViewById(R.id.page_name);
		page_name.setText("退款退货");
	
		this.findViewById(R.id.type_rel1).setOnClickListener(this);
		this.findViewById(R.id.type_rel2).setOnClickListener(this);
		
		// Not cancelable by the user; it stays up until the handler cancels it in DrawInfo or in
		// case 0.
		dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
		params= new HashMap<String, String>();
		params.put("what", "1");  //用来标识handle选择更新哪个页面
		params.put("method2", "act=member_order&op=add_refund");
		// With if_submit 0 the add_refund operation is only asked for the order and goods data;
		// submit resends the same operation with if_submit 1.
		params.put("if_submit", "0");
		params.put("order_id", order_id);
		params.put("goods_id", goods_id);
		params.put("key", pre.getString("key", ""));
		params.put("member_id", pre.getString("user_id", ""));
		new Thread(new commonThread()).start();  //开启线程，准备进行网络通信
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		//页面动画覆盖走起，请勿删除
		if(AnimationUtil.ANIM_IN!=0 && AnimationUtil.ANIM_OUT!=0){
			// Plays the transition registered through AnimationUtil.setLayout before a
			// startActivity call, then clears it so it applies only once.
			this.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();	
		}
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		 super.onBackPressed();
		 this.finish();
		 this.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);	
	}
	
	public void return_back(View v){
		OrderGoodsTuiKuan.this.finish();
		OrderGoodsTuiKuan.this.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);	
	}
	
	public void DrawInfo(){
		// The dialog is dismissed before the branch, so it closes whether the response carries an
		// error or data.
		dialog.cancel();
		String error=ret.optJSONObject("datas").optString("error");
		if (!error.equals("")){
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			this.finish();
		}else{	
			ret=ret.optJSONObject("datas");
			order_data=ret.optJSONObject("order");
			goods_data=ret.optJSONObject("goods");
			// shop_data is read later by KefuConsult; until this runs it is null and the consult
			// falls through to the no-contact toast.
			shop_data=order_data.optJSONObject("store_info");
			((TextView)this.findViewById(R.id.goods_name_tv)).setText("商品名称:"+goods_data.optString("goods_name"));
			((TextView)this.findViewById(R.id.goods_price_tv)).setText("￥"+goods_data.optString("goods_price"));
			((TextView)this.findViewById(R.id.goods_num_tv)).setText("购买数量:"+goods_data.optString("goods_num"));
			((TextView)this.findViewById(R.id.goods_refund_tv)).setText("￥"+goods_data.optString("goods_pay_price"));
			// These two values bound submit: the entered quantity and amount may not exceed what
			// was bought and paid for this line.
			buy_goods_num=goods_data.optInt("goods_num");
			buy_goods_price=goods_data.optDouble("goods_pay_price");
		}
	}
	

	/**
	 * Blank numeric fields become "0", so they fail the zero checks below with a specific toast
	 * rather than an empty-string parse.
	 */
	public void submit(View v){
		String buyer_message=((EditText)this.findViewById(R.id.content_et)).getText().toString();
		String t=((EditText)this.findViewById(R.id.refund_amount_et)).getText().toString().trim();
		if (t.equals("")){
			t="0";
		}
		double refund_amount=Double.parseDouble(t);
		t=((EditText)this.findViewById(R.id.refund_num_et)).getText().toString().trim();
		if (t.equals("")){
			t="0";
		}
		int goods_num=Integer.parseInt(t);
		if (refund_type.equals("")){
			Toast.makeText(context, "请选择申请类型", Toast.LENGTH_SHORT).show();
			return;
		}
		// Example: paid price 30.0 accepts 30 or 12.5 but rejects 30.5 and a blank field (0).
		if (refund_amount==0 || refund_amount>buy_goods_price){
			Toast.makeText(context, "退款金额非法", Toast.LENGTH_SHORT).show();
			return;
		}
		// Example: bought 2 accepts 1 or 2 but rejects 3 or 0.
		if (goods_num==0 || goods_num>buy_goods_num){
			Toast.makeText(context, "退货数量非法", Toast.LENGTH_SHORT).show();
			return;
		}
		if (buyer_message.equals("")){
			Toast.makeText(context, "请填写退款原因", Toast.LENGTH_SHORT).show();
			return;
		}
		// The lock is checked only after all validation passes, so invalid input never locks the
		// form. It stays false until handler case 0 or 2 resets it, which blocks a second
		// submission while one is in flight.
		if (!canClick){
			return;
		}
		canClick = false;
		dialog = ProgressDialog.show(OrderGoodsTuiKuan.this, "", "正在提交,请稍后....", true, false);
		params= new HashMap<String, String>();
		params.put("what", "2");  //用来标识handle选择更新哪个页面
		params.put("method2", "act=member_order&op=add_refund");
		params.put("if_submit", "1");
		params.put("order_id", order_id);
		params.put("goods_id", goods_id);
		// Numbers are sent as strings by concatenation; a refund amount of 30 becomes "30.0".
		params.put("goods_num", goods_num+"");
		params.put("refund_amount", refund_amount+"");
		params.put("refund_type", refund_type);
		params.put("buyer_message", buyer_message);
		params.put("key", pre.getString("key", ""));
		params.put("member_id", pre.getString("user_id", ""));
		new Thread(new commonThread()).start();  //开启线程，准备进行网络通信
	}
	
	/**
	 * Opens a QQ chat with the store's first presales contact. shop_data is set in DrawInfo.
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
	/**
	 * 2 线程通信 网络code以及上传下载信息，不得在主线程操作
	 * */
	class commonThread implements Runnable {
		/**
		 * Blocking post off the UI thread. Any exception, from the network or from JSON parsing,
		 * is reported as what 0 instead.
		 */
		public void run() {
			//执行网络通信
			try {
				ret = new JSONObject(DataService.AjaxPost(params,(String)params.get("method2")));
				Message message = new Message();
				// ret is assigned before the message is sent, so the handler always reads this
				// request's response.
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
	/**
	 * Created in a field initializer during construction on the main thread, so handleMessage runs
	 * on the UI thread and may touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.cancel();
				canClick=true;
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				DrawInfo();			
				break;
			case 2:
				dialog.cancel();
				canClick=true;
				dialog.cancel();
				// Success is datas.status equal to "1". Otherwise the top-level msg is shown and
				// the form stays open for a retry.
				if (ret.optJSONObject("datas").optString("status").equals("1")){
					Toast.makeText(context, "退款申请已提交，请等待工作人员处理", Toast.LENGTH_SHORT).show();
					intent=new Intent();
					intent.putExtra("flag", true);
					setResult(1, intent);
					OrderGoodsTuiKuan.this.finish();
				}else{
					Toast.makeText(context, ret.optString("msg"), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Each type row acts as one half of a radio pair: its second child is set to the pressed
		// circle, the other row's to the normal circle, and refund_type records "1" or "2".
		switch (v.getId()) {
		case R.id.type_rel1:
			((ImageView)((ViewGroup)findViewById(R.id.type_rel1)).getChildAt(1)).setImageResource(R.drawable.cb_circle_big_p);
			((ImageView)((ViewGroup)findViewById(R.id.type_rel2)).getChildAt(1)).setImageResource(R.drawable.cb_circle_big_n);
			refund_type="1";
			break;
		case R.id.type_rel2:
			((ImageView)((ViewGroup)findViewById(R.id.type_rel2)).getChildAt(1)).setImageResource(R.drawable.cb_circle_big_p);
			((ImageView)((ViewGroup)findViewById(R.id.type_rel1)).getChildAt(1)).setImageResource(R.drawable.cb_circle_big_n);
			refund_type="2";
			break;
		case R.id.title:
			intent=new Intent(context,WebInfo.class);
			intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	

}
