/*
 * Shows an order-confirmation screen for the cart items whose ids arrive in the "cart_ids" extra,
 * then submits the order. onCreate starts two background requests at once: one for the saved
 * address list and one for buy_step1 settlement data. Each worker thread stores its result in a
 * field and posts a Message, and the message's what code (0 error, 1 addresses, 2 settlement, 3
 * order submitted, 4 payment page) picks the branch mHandler runs on the main thread. Settlement
 * data fills in the address block, the payment choices and the per-store goods list, and the goods
 * list also computes the totals. codSubmit sends buy_step2, and for the online option the handler
 * may fetch a payment page and open it in PayWebActivity.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance extends Activity implements OnClickListener {
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	Intent intent;
	/**
	 * Request parameters that commonThread and orderPayThread read when they run. Each request
	 * builds a fresh map and assigns it here just before starting its thread, and its "what" entry
	 * becomes the mHandler case.
	 */
	HashMap<String, String> params;
	HashMap<String, String> addr_params;
	ProgressDialog dialog;
	/**
	 * Last response parsed by commonThread. It is written on a worker thread and read by mHandler
	 * cases 2 and 3 after their message arrives, and any later request overwrites it.
	 */
	JSONObject ret;
	JSONObject addr_ret;
	JSONArray addr_list_arr;
	JSONObject goodsList;
	JSONArray payList;

	Context context;
	String user_id;
	String pay_ret_htm;
	JSONObject check_order_ret;
	Boolean can_submit = true;
	Boolean canClick = true;
	String paymentJSONString;
	String area_info;
	/**
	 * After drawGoodList this is the goods total plus freight, rounded to two decimals. The
	 * predeposit toggle splits it into pay_total_price and pay_available_predeposit.
	 */
	double total_price;
	/**
	 * Amount left to pay after any predeposit is used; it is sent as WIDtotal_fee when paying
	 * online.
	 */
	double pay_total_price;
	double pay_available_predeposit;
	double freight_price;
	/**
	 * Balance read from datas.available_predeposit in the settlement response; the toggle can draw
	 * on it.
	 */
	double available_predeposit;

	TextView cod_shopcar_totalselect_price;
	TextView cod_name;
	TextView cod_detail_addr;
	TextView cod_base_addr;
	TextView cod_tel;
	AsyncImageLoad asyncImageLoad;
	LinearLayout cod_goodslist_lin;
	LinearLayout cod_pay_group;
	LinearLayout cod_addr_has_lin;
	TextView cod_addr_none_lin;
	LinearLayout remainder_lin;
	ImageView remainder_cb;
	ProgressBar loading_bar;// 加载进度条
	float screen_width;
	float screen_height;

	LayoutInflater inflater;
	TextView page_name;
	View pay_group_adapter;
	TextView freight_tv;
	TextView goods_total_tv;

	String address_id = "";// 地址ID 当有addr_id返回时，改变其值为返回值
	String pay_name = "";// 支付方式
	String pd_pay = "0";// 是否选择使用预存款
	String cart_ids;// 非立即购买的情况下 多个购物车商品拼接的字符串
	MyDialog mydialog;
	int finalOrder_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_orders);
		screen_width = Sys_Config.getScreenWidth(this);
		screen_height = Sys_Config.getScreenHeight(this);
		// These preferences supply user_id and the "key" value that is sent with every request.
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		intent = getIntent();
		context = Balance.this;
		inflater = getLayoutInflater();

		cart_ids = intent.getStringExtra("cart_ids");

		// Stays up until mHandler case 0 or 2 cancels it; the false cancelable argument keeps the
		// user from dismissing it while loading.
		dialog = ProgressDialog.show(Balance.this, "", "请稍后....", true, false);

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("确认订单");
		loading_bar = (ProgressBar) findViewById(R.id.loading_bar);
		cod_addr_has_lin = (LinearLayout) findViewById(R.id.cod_addr_has_lin);
		cod_addr_none_lin = (TextView) findViewById(R.id.cod_addr_none_lin);
		cod_base_addr = (TextView) findViewById(R.id.cod_base_addr);
		cod_detail_addr = (TextView) findViewById(R.id.cod_detail_addr);
		cod_name = (TextView) findViewById(R.id.cod_name);
		cod_tel = (TextView) findViewById(R.id.cod_tel);
		cod_pay_group = (LinearLayout) findViewById(R.id.cod_pay_group);
		cod_goodslist_lin = (LinearLayout) findViewById(R.id.cod_goodslist_lin);
		cod_addr_none_lin.setOnClickListener(this);
		cod_addr_has_lin.setOnClickListener(this);
		remainder_lin = (LinearLayout) findViewById(R.id.remainder_lin);
		remainder_cb = (ImageView) findViewById(R.id.remainder_cb);
		remainder_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.stat_remainder_lin).setVisibility(View.VISIBLE);
				findViewById(R.id.stat_paynum_lin).setVisibility(View.VISIBLE);
				// Turning predeposit on covers as much of total_price as the balance allows. For
				// example, total 100 with balance 30 gives pay 70 and deposit 30, while balance
				// 150 gives pay 0 and deposit 100. Turning it off restores the full price and zero
				// deposit.
				if (pd_pay.equals("0")) {
					if (available_predeposit >= total_price) {
						pay_total_price = 0;
						pay_available_predeposit =total_price;
					} else {
						pay_total_price = total_price - available_predeposit;
						pay_available_predeposit =available_predeposit;
					}
					pd_pay = "1";
					remainder_cb.setImageResource(R.drawable.cb_circle_big_p);
				} else {
					pay_total_price =total_price;
					pay_available_predeposit = 0;
					pd_pay = "0";
					remainder_cb.setImageResource(R.drawable.cb_circle_big_n);
				}
				((TextView) findViewById(R.id.stat_remainder_tv)).setText("￥"+pay_available_predeposit);
				((TextView) findViewById(R.id.stat_paynum_tv)).setText("￥"+pay_total_price);
			}
		});

		freight_tv = (TextView) findViewById(R.id.freight_tv);
		goods_total_tv = (TextView) findViewById(R.id.goods_total_tv);
		cod_shopcar_totalselect_price = (TextView) findViewById(R.id.cod_shopcar_totalselect_price);

		// 封装后台请求参数
		addr_params = new HashMap<String, String>();
		// A "what" of 1 routes the reply to setAddressInfo in mHandler.
		addr_params.put("what", "1");
		addr_params.put("method2", "act=member_address");
		addr_params.put("op", "address_list");
		addr_params.put("key", pre.getString("key", ""));

		// 开线程获取地址列表
		new Thread(new getAddressListThread()).start();
		getBalanceInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Picks the panel only from whether the address list is empty; the address text itself comes
	 * from setAddressDetail.
	 */
	public void setAddressInfo() {
		if (addr_list_arr.length() == 0) {
			cod_addr_none_lin.setVisibility(View.VISIBLE);
			cod_addr_has_lin.setVisibility(View.GONE);

		} else {
			cod_addr_none_lin.setVisibility(View.GONE);
			cod_addr_has_lin.setVisibility(View.VISIBLE);
		}
	}

	// 请求结算信息
	public void getBalanceInfo() {
		// A fresh map with "what" 2, so the reply goes to setInfo. It requests buy_step1 for the
		// joined cart ids, with ifcart 1.
		params = new HashMap<String, String>();
		params.put("what", "2");
		params.put("method2", "act=member_buy");
		params.put("op", "buy_step1");
		params.put("cart_id", cart_ids);
		params.put("ifcart", "1");

		params.put("key", pre.getString("key", ""));
		new Thread(new commonThread()).start();
	}

	// 填充地址数据
	public void setAddressDetail(JSONObject json) {
		// With a null address, the panels and address_id are left as they were, so codSubmit keeps
		// refusing while address_id is still empty.
		if (json != null) {
			cod_addr_none_lin.setVisibility(View.GONE);
			cod_addr_has_lin.setVisibility(View.VISIBLE);
			cod_base_addr.setText(json.optString("area_info"));
			// Kept so onActivityResult can tell whether a newly chosen address lies in a different
			// area.
			area_info = json.optString("area_info");
			cod_detail_addr.setText(json.optString("address"));
			cod_name.setText(json.optString("true_name"));
			cod_tel.setText(json.optString("mob_phone"));
			address_id = json.optString("address_id");
		}
	}

	/**
	 * Reads datas from the buy_step1 reply, then draws the address, the payment options and the
	 * goods list in that order. drawGoodList sets the totals that the predeposit toggle and
	 * payment later rely on.
	 */
	public void setInfo() {
		addr_ret = ret.optJSONObject("datas").optJSONObject("address_info");
		goodsList = ret.optJSONObject("datas").optJSONObject("store_cart_list");
		// 设置余额显示
		available_predeposit = ret.optJSONObject("datas").optDouble("available_predeposit");
		((TextView) findViewById(R.id.remainder_tv)).setText("￥"+available_predeposit);

		setAddressDetail(addr_ret);
		drawPayGroup();
		drawGoodList();

	}

	// 绘制支付方式
	public void drawPayGroup() {
		try {
			// Two fixed choices; each "val" (offline or online) is what gets sent as pay_name.
			payList = new JSONArray(
					"[{'pay_name':'货到付款','val':'offline'},{'pay_name':'支付宝','val':'online'}]");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Clears old rows so a redraw after reloading settlement data doesn't add duplicates.
		cod_pay_group.removeAllViews();
		String[] checked_arr = new String[payList.length()];
		for (int i = 0; i < payList.length(); i++) {
			pay_group_adapter = getLayoutInflater().inflate(
					R.layout.pay_group_adapter, null);
			TextView title = (TextView) pay_group_adapter
					.findViewById(R.id.title);
			TextView brief = (TextView) pay_group_adapter
					.findViewById(R.id.brief);
			final ImageView cb = (ImageView) pay_group_adapter
					.findViewById(R.id.cb);
			checked_arr[i] = "noCheck";
			cb.setImageResource(R.drawable.cb_circle_big_n);
			try {
				title.setText(payList.getJSONObject(i).getString("pay_name"));
				// The row index is the tag, so the click listener can map the tapped view back to
				// its payList entry.
				pay_group_adapter.setTag(i);
				cod_pay_group.addView(pay_group_adapter);
				pay_group_adapter.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						pay_name = payList.optJSONObject(pos).optString("val");
						// Choosing online shows the predeposit row and the summary lines, and
						// offline hides them. While the row is hidden, codSubmit omits pd_pay.
						if (pay_name.equals("online")) {
							remainder_lin.setVisibility(View.VISIBLE);

							findViewById(R.id.stat_remainder_lin).setVisibility(View.VISIBLE);
							findViewById(R.id.stat_paynum_lin).setVisibility(View.VISIBLE);
						} else {
							remainder_lin.setVisibility(View.GONE);

							findViewById(R.id.stat_remainder_lin).setVisibility(View.GONE);
							findViewById(R.id.stat_paynum_lin).setVisibility(View.GONE);
						}

						if (checked_arr[(Integer) pay_group_adapter.getTag()].equals("noCheck")) {
							// Resets every row's checkmark and then marks the tapped one, so only
							// one option looks selected.
							for (int i = 0; i < cod_pay_group.getChildCount(); i++) {
								ImageView tmp = (ImageView) cod_pay_group
										.getChildAt(i).findViewById(R.id.cb);
								tmp.setImageResource(R.drawable.cb_circle_big_n);
							}
							cb.setImageResource(R.drawable.cb_circle_big_p);
						}
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 绘制商品列表
	public void drawGoodList() {
		// Reset so that reloading after an address change does not add on to the previous sum.
		total_price = 0;
		// 先清空
		cod_goodslist_lin.removeAllViews();
		// Each key of store_cart_list is one store's entry. The loop adds one store block per
		// entry, with a row for each of its goods nested inside.
		Iterator nameItr = goodsList.keys();
		String key;
		int k = 0;
		int good_image_width = Sys_Config.dip2px(context, 63.3);
		while (nameItr.hasNext()) {
			k++;
			key = nameItr.next().toString();
			View convertView = LayoutInflater.from(context).inflate(
					R.layout.shopcart_adapter, null);

			TextView store_name = (TextView) convertView
					.findViewById(R.id.store_name);
			TextView store_goods_count = (TextView) convertView
					.findViewById(R.id.store_goods_count);
			TextView store_goods_total = (TextView) convertView
					.findViewById(R.id.store_goods_total);
			LinearLayout cart_good_lin = (LinearLayout) convertView
					.findViewById(R.id.cart_good_lin);
			JSONObject json = new JSONObject();
			try {
				json = goodsList.getJSONObject(key);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			// 首次则取运费
			if (k == 1)
				freight_price = json.optDouble("shop_freight_total");

			// The store JSON is kept on the view so its click listener can read store_id without
			// capturing the loop variable.
			store_name.setTag(json);
			store_name.setText(json.optString("store_name"));
			store_name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject json = (JSONObject) v.getTag();
					intent = new Intent(context, ShopInfo.class);
					intent.putExtra("shop_id", json.optString("store_id"));
					AnimationUtil.setLayout(R.anim.push_left_in,
							R.anim.push_left_out);
					startActivity(intent);
				}
			});

			JSONArray cart_goods = json.optJSONArray("goods_list");
			cart_good_lin.removeAllViews();
			// store_goods_num counts units for this store's caption, while total_price keeps
			// adding goods_total across every store.
			int store_goods_num = 0;
			for (int j = 0; j < cart_goods.length(); j++) {
				final JSONObject item = cart_goods.optJSONObject(j);
				View view = inflater.inflate(
						R.layout.order_goods_adapter, null);
				ImageView goods_image = (ImageView) view
						.findViewById(R.id.goods_image);
				TextView price = (TextView) view.findViewById(R.id.price);
				TextView goods_title = (TextView) view
						.findViewById(R.id.goods_title);
				TextView goods_count = (TextView) view
						.findViewById(R.id.goods_count);
				asyncImageLoad = new AsyncImageLoad(goods_image);
				asyncImageLoad.loadImage(item.optString("goods_image_url"));
				// Width and height both use the pixel size of 63.3dp, so the image is square.
				goods_image.getLayoutParams().width = good_image_width;
				goods_image.getLayoutParams().height = good_image_width;
				goods_title.setText(item.optString("goods_name"));
				price.setText("¥" + item.optString("goods_price"));
				goods_count.setText(item.optString("goods_num"));
				store_goods_num = store_goods_num + item.optInt("goods_num");
				total_price += item.optDouble("goods_total");
				goods_image.setTag(item);
				goods_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject json = (JSONObject) v.getTag();
						intent = new Intent(context, GoodInfo.class);
						intent.putExtra("goods_id", json.optString("goods_id"));
						AnimationUtil.setLayout(R.anim.push_left_in,
								R.anim.push_left_out);
						startActivity(intent);
					}
				});
				cart_good_lin.addView(view);
			}

			store_goods_count.setText("共" + store_goods_num + "件商品,合计:");
			store_goods_total.setText("¥"
					+ json.optString("store_goods_total"));
			cod_goodslist_lin.addView(convertView);

		}
		// Locale.US keeps '.' as the decimal separator so Double.parseDouble can read the result.
		// For example, a sum of 10.1+20.2 (30.299999999999997 as a double) formats as "30.30" and
		// parses back to 30.3.
		DecimalFormat df = new DecimalFormat("#.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
		total_price = Double.parseDouble(df.format(total_price));
		goods_total_tv.setText("¥" + total_price);
		freight_tv.setText("¥" + freight_price);
		// The goods total is shown first, and only then is freight added to give the order total.
		// pay_total_price is reset to that full total, the same as having no predeposit applied.
		total_price = freight_price + total_price;
		total_price = Double.parseDouble(df.format(total_price));
		pay_total_price = total_price;
		cod_shopcar_totalselect_price.setText("¥" + total_price);
		((TextView) findViewById(R.id.stat_paynum_tv)).setText("￥"+pay_total_price);
	}

	public void codSubmit(View v) {
		// The address is checked before the payment choice, so a missing address is reported
		// first; the request is only built once both are set.
		if (address_id.equals("")) {
			Toast.makeText(context, "收货地址未填写", Toast.LENGTH_SHORT).show();
		} else if (pay_name.equals("")) {
			Toast.makeText(context, "请选择一种支付方式", Toast.LENGTH_SHORT).show();
		} else {
			params = new HashMap<String, String>();
			// "what" 3 routes the reply to the order-result branch of mHandler.
			params.put("what", "3");
			dialog = ProgressDialog.show(Balance.this, "", "请稍候....", true,
					false);
			params.put("method2", "act=member_buy");
			params.put("op", "buy_step2");
			params.put("cart_id", cart_ids);
			params.put("ifcart", "1");
			params.put("address_id", address_id);
			// pd_pay is sent only while the predeposit row is visible, that is, when online
			// payment is chosen.
			if(remainder_lin.getVisibility()==View.VISIBLE)
			params.put("pd_pay", pd_pay);
			params.put("pay_name", pay_name);
			params.put("key", pre.getString("key", ""));
			new Thread(new commonThread()).start();
		}

	}

	@Override
	public void onClick(View v) {
		// Both address panels open MyAddrDetail with the current addr_ret as a string; if no
		// address has been loaded, that string is "null".
		switch (v.getId()) {
		case R.id.cod_addr_has_lin: {
			Intent intent = new Intent(Balance.this, MyAddrDetail.class);
			intent.putExtra("addr_ret", String.valueOf(addr_ret));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			// Request code 1 is what onActivityResult checks for.
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.cod_addr_none_lin: {
			Intent intent = new Intent(Balance.this, MyAddrDetail.class);
			intent.putExtra("addr_ret", String.valueOf(addr_ret));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivityForResult(intent, 1);
			break;
		}
		}
	}

	// 返回按钮
	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	@Override
	protected void onPause() {
		// The transition stored by AnimationUtil.setLayout before startActivity is applied here
		// and then cleared, so it is used once.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned intent is expected to carry the chosen address as JSON under "strJson".
		if (requestCode == 1 && data != null) {
			Bundle b = data.getExtras();
			try {
				addr_ret = new JSONObject(b.getString("strJson"));
				String s = addr_ret.optString("area_info");
				// A different area reloads the settlement data, which may carry other freight, and
				// setInfo redraws everything. The same area only refreshes the address text.
				if (!s.equals(area_info))
					getBalanceInfo();
				else
					setAddressDetail(addr_ret);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the "what" code from params when the reply parses as JSON. Any exception, from the
	 * network or from parsing, posts 0 instead.
	 */
	class commonThread implements Runnable {
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(params, params.get("method2")));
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

	/**
	 * Uses its own addr_params and writes addr_list_arr, so it does not compete with commonThread
	 * over params or ret.
	 */
	class getAddressListThread implements Runnable {
		public void run() {
			try {
				JSONObject tmp = new JSONObject(DataService.AjaxPost(
						addr_params, addr_params.get("method2")));
				addr_list_arr = tmp.optJSONObject("datas").optJSONArray(
						"address_list");
				// 给handler发送消息
				Message message = new Message();
				message.what = Integer.parseInt(addr_params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created as a field while the activity is constructed, so it handles messages on the main
	 * thread, where views may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 出错
				// Closes the progress dialog that is showing and re-enables canClick, for a
				// failure in any request.
				dialog.cancel();
				canClick = true;
				break;
			case 1:
				setAddressInfo();
				break;
			case 2:
				dialog.cancel();
				setInfo();
				break;
			case 3:
				dialog.cancel();
				String error = ret.optJSONObject("datas").optString("error");
				// Set before the error check, so the cart is flagged for refresh whether or not
				// the order succeeded.
				ShoppingCart.doResume = true;// 订单提交成功后，触发购物车的刷新
				if (error.equals("") || error == null) {
					// The payment serial comes from datas.pay_sn.pay_sn, and online orders also
					// read pay_status from the same object.
					final String pay_sn = ret.optJSONObject("datas")
							.optJSONObject("pay_sn").optString("pay_sn");
					Toast.makeText(context, "恭喜您，下单成功", Toast.LENGTH_LONG).show();
					if (pay_name.equals("online")) {
						// 判断是否需要跳入支付流程，pay_status 为 1 时直接返回
						final String pay_status = ret.optJSONObject("datas")
								.optJSONObject("pay_sn")
								.optString("pay_status");
						Log.v("a", "aaaaaaaaaaaaret"+ ret +"-"+ pay_sn+"-"+pay_status);
						// A pay_status of "1" means no payment step is needed, so the screen just
						// closes.
						if (pay_status.equals("1")) {
							finish();
							overridePendingTransition(R.anim.back_left_in,
									R.anim.back_left_out);
						} else {
							View view = getLayoutInflater().inflate(
									R.layout.alert_dialog, null);

							TextView title = (TextView) view
									.findViewById(R.id.title);
							TextView content = (TextView) view
									.findViewById(R.id.content);
							content.setText("订单已生成成功，是否马上支付");
							Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);
							Button btn_cancel = (Button) view
									.findViewById(R.id.btn_cancel);
							mydialog = new MyDialog(context);
							// The dialog is sized to the screen width less 40dp.
							int window_width = (int) screen_width
									- Sys_Config.dip2px(context, 40);
							int window_height = (int) (screen_height / 3);
							mydialog.initDialog(view, window_width, 0);
							btn_ok.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mydialog.closeDialog();
									dialog = ProgressDialog.show(Balance.this,
											"", "请稍候....", true, false);
									// A new map for the payment request: pay_sn becomes the trade
									// number and pay_total_price the amount, so any predeposit
									// share is left out.
									params = new HashMap<String, String>();
									params.put("WIDseller_email",
											Sys_Config.ali_username);
									params.put("WIDout_trade_no", pay_sn);
									params.put("WIDsubject", "订单名称");
									params.put("WIDtotal_fee", pay_total_price + "");
									new Thread(new orderPayThread()).start();
								}
							});

							btn_cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mydialog.closeDialog();
									finish();
									overridePendingTransition(
											R.anim.back_left_in,
											R.anim.back_left_out);
								}
							});

						}
					} else {
						finish();
						overridePendingTransition(R.anim.back_left_in,
								R.anim.back_left_out);
					}
				} else {
					Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				// Opens the returned payment HTML in PayWebActivity and closes this screen.
				dialog.cancel();
				intent = new Intent(context, PayWebActivity.class);
				intent.putExtra("html", pay_ret_htm);
				AnimationUtil.setLayout(R.anim.push_left_in,
						R.anim.push_left_out);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	// 请求支付宝支付页面
	class orderPayThread implements Runnable {
		/**
		 * The reply is kept as a raw string, not parsed as JSON. Success posts 4 and any exception
		 * posts 0.
		 */
		public void run() {
			try {
				pay_ret_htm = DataService.orderPay(params);
				Message message = new Message();
				message.what = 4;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
}
