/*
 * Shows the logged-in user's shopping cart grouped by store, and lets the user tick items, change
 * quantities, delete the ticked items or go on to checkout. Each network call builds a fresh
 * params map and runs commonThread on a background thread; mHandler gets the JSON reply on the UI
 * thread and picks a branch by the "what" code. Code 1 rebuilds every row in InitShopCart.
 * Selection lives in each item's JSONObject, kept as a view tag under "ifNotChecked"; item toggles
 * adjust selected_price step by step, and getSelectIds reads the tags back to build id strings for
 * checkout and deletion. canClick lets only one quantity edit or delete run at a time, and the
 * static doResume allows one reload per return after onStop.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.PullToRefreshView;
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

/**
 * 购物车Activity
 */
public class ShoppingCart extends Activity implements OnClickListener,
		OnHeaderRefreshListener {
	Context context;
	/**
	 * Set false when a quantity edit or delete request starts, and set back to true by the handler
	 * for codes 0, 3 and 4. While it is false, further edits and deletes are not sent.
	 */
	Boolean canClick = true;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	/**
	 * Request map for the next background call. Each caller puts a new map here before starting
	 * commonThread, which keeps the reference it finds when it is constructed.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	HashMap<String, String> object_params;
	String method = "";
	String id;
	String other_id;

	Intent intent;
	/**
	 * Last JSON reply given to the handler; InitShopCart and the code 3 branch read it.
	 */
	JSONObject ret;
	/**
	 * The cart_list array of store objects from the last list reply.
	 */
	JSONArray res;

	LayoutInflater inflater;
	Button goShopping;
	ImageView return_btn;
	TextView sub_btn;
	TextView page_name;

	JSONObject extra_json;
	JSONArray dataJsonArray;

	int page = 1;
	ProgressDialog dialog;

	/**
	 * Server "sum" rounded to two decimals. Select-all copies it back into selected_price.
	 */
	double totalselect_price = 0;
	/**
	 * Running total of the ticked items. Item toggles add to it or subtract from it, and
	 * select-all sets it outright.
	 */
	double selected_price = 0;
	/**
	 * Starts true because every item starts ticked after a load.
	 */
	Boolean ifSelectAll = true;
	ImageView cod_shopcar_all_rb;
	String user_id;
	Button codShopcarDeleteAll;
	LinearLayout totalselect_lin, shopcart_lin;
	TextView totalselect_tv;
	String action;
	LinearLayout cod_shopcar_nodata_lin, cod_shopcar_list_bottom_lin;

	TextView cod_shopcar_nodata_tv;
	TextView cod_shopcar_totalselect_price;
	Button cod_shopcar_result_but;
	RelativeLayout cod_shopcar_rel;
	int totalselect_count;
	/**
	 * The handler clears this when it reverts a rejected quantity. The next text change then skips
	 * sending and sets it back to true, so the revert itself is not posted.
	 */
	Boolean ifUpdateCount = true;
	MyDialog mydialog;
	float screen_width, screen_height;

	/**
	 * True while in edit mode, when sub_btn reads "完成" and the quantity controls are shown.
	 */
	public static Boolean check_state = false;
	PullToRefreshView mPullToRefreshView;
	public static Boolean can_edit_good_num = true;

	String select_cart_ids = "";
	String select_cart_num_ids = "";
	AsyncImageLoad asyncImageLoad;
	int good_image_width;
	ToastView loading_toast;
	/**
	 * True after onCreate and after every onStop. onResume uses it up to start one refresh, so
	 * coming back from another screen reloads the cart, but a resume with no stop before it does
	 * not.
	 */
	public static Boolean doResume = true;

	/**
	 * Quantity and row of the item last edited, recorded before the request is sent so the handler
	 * can restore them if the server reports an error.
	 */
	String cur_edit_goods_num;
	View cur_edit_goods_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopcar_layout);

		intent = getIntent();
		inflater = getLayoutInflater();
		context = this;
		screen_width = Sys_Config.getScreenWidth(this);
		// Image edge in pixels, used as both width and height of every goods image.
		good_image_width = Sys_Config.dip2px(context, 63.3);

		// The "user_id" entry decides the logged-in state, and "key" is sent with every request.
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		dialog = new ProgressDialog(ShoppingCart.this);

		editor = pre.edit();
		user_id = pre.getString("user_id", "");

		// 顶部条
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("购物车");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setText("编辑");
		// 加入点击监听
		sub_btn.setOnClickListener(this);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.GONE);

		action = intent.getStringExtra("action");
		goShopping = (Button) findViewById(R.id.goShopping);
		cod_shopcar_list_bottom_lin = (LinearLayout) findViewById(R.id.cod_shopcar_list_bottom_lin);
		cod_shopcar_list_bottom_lin.setVisibility(View.GONE);

		// An intent without "action" becomes the empty string, so the equals call below cannot
		// throw. Opened from GoodInfo, the screen shows its back arrow instead of the go-shopping
		// button.
		if (action == null) {
			action = "";
		}
		if (action.equals("GoodInfo")) {
			return_btn.setVisibility(View.VISIBLE);
			goShopping.setVisibility(View.GONE);
		}

		cod_shopcar_totalselect_price = (TextView) findViewById(R.id.cod_shopcar_totalselect_price);
		cod_shopcar_result_but = (Button) findViewById(R.id.cod_shopcar_result_but);
		cod_shopcar_rel = (RelativeLayout) findViewById(R.id.cod_shopcar_rel);
		cod_shopcar_nodata_lin = (LinearLayout) findViewById(R.id.cod_shopcar_nodata_lin);

		cod_shopcar_nodata_tv = (TextView) findViewById(R.id.cod_shopcar_nodata_tv);
		cod_shopcar_all_rb = (ImageView) findViewById(R.id.cod_shopcar_all_rb);
		cod_shopcar_all_rb.setOnClickListener(this);
		codShopcarDeleteAll = (Button) findViewById(R.id.codShopcarDeleteAll);

		totalselect_lin = (LinearLayout) findViewById(R.id.totalselect_lin);
		totalselect_tv = (TextView) findViewById(R.id.totalselect_tv);
		shopcart_lin = (LinearLayout) findViewById(R.id.shopcart_lin);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		if (user_id.equals("")) {
			Toast.makeText(context, "您还未登录", Toast.LENGTH_SHORT).show();
		}
		doResume = true;
	}

	@Override
	public void onResume() {
		PullToRefreshView.ifFooterLoading = false;

		user_id = pre.getString("user_id", "");
		// Read again on every resume because the user may have logged in on another screen since
		// onCreate.
		if (user_id.equals("")) {
			goShopping.setText("去登录");
			sub_btn.setVisibility(View.GONE);
			cod_shopcar_nodata_tv.setText("登录后将同步电脑和手机端商品....");
		} else {

			goShopping.setText("去逛逛");
			if (doResume) {
				cod_shopcar_nodata_tv.setText("购物车商品同步中....");
				// Cleared before the refresh starts, so later resumes without an onStop in between
				// skip it.
				doResume = false;
				mPullToRefreshView.headerRefreshing();
			}
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Arms the reload for the next onResume.
		doResume = true;

	};

	public void onPause() {
		// 页面左右切换动画
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Finishes with the same slide-back animation as onBackPressed.
	 */
	public void return_back(View v) {
		super.finish();
		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * 初始化购物车
	 */
	public void InitShopCart() {

		// Requires the reply to contain a "datas" object. A reply without "cart_list", such as a
		// refusal, is shown and changes nothing.
		if (ret.optJSONObject("datas").optJSONArray("cart_list") == null) {
			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Locale.US symbols keep '.' as the decimal separator, so parseDouble can read the
		// formatted text. Example: a sum of 59.699999999999996 formats to "59.70" and parses to
		// 59.7.
		Double sum = ret.optJSONObject("datas").optDouble("sum");
		java.text.DecimalFormat df = new java.text.DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
		selected_price = totalselect_price = Double.parseDouble(df.format(sum));
		UpdateTotalSelectPrice(totalselect_price);
		cod_shopcar_totalselect_price.setText("¥" + totalselect_price);
		res = ret.optJSONObject("datas").optJSONArray("cart_list");

		// A non-empty cart shows the list, the edit button and the footer. An empty cart shows the
		// placeholder text instead.
		if (res.length() > 0) {
			sub_btn.setVisibility(View.VISIBLE);
			// 如果是非空则显示购物车列表
			cod_shopcar_rel.setVisibility(View.VISIBLE);
			cod_shopcar_nodata_lin.setVisibility(View.GONE);
			cod_shopcar_list_bottom_lin.setVisibility(View.VISIBLE);
		} else {

			sub_btn.setVisibility(View.GONE);
			cod_shopcar_rel.setVisibility(View.GONE);
			cod_shopcar_nodata_lin.setVisibility(View.VISIBLE);
			cod_shopcar_list_bottom_lin.setVisibility(View.GONE);

			cod_shopcar_nodata_tv.setText("购物车还是空的赶紧去逛逛吧");
		}

		// Rows are rebuilt from scratch on each list load. Each fresh item JSONObject has no
		// "ifNotChecked", so every item is ticked again, which matches selected_price being reset
		// to the full sum above.
		shopcart_lin.removeAllViews();// 先清除

		for (int i = 0; i < res.length(); i++) {
			// 商铺title
			View convertView = LayoutInflater.from(context).inflate(R.layout.shopcart_adapter, null);

			TextView store_name = (TextView) convertView.findViewById(R.id.store_name);
			TextView store_goods_count = (TextView) convertView.findViewById(R.id.store_goods_count);
			TextView store_goods_total = (TextView) convertView.findViewById(R.id.store_goods_total);
			LinearLayout cart_good_lin = (LinearLayout) convertView.findViewById(R.id.cart_good_lin);

			JSONObject json = res.optJSONObject(i);

			store_name.setText(json.optString("store_name"));
			// The store JSON is kept on the view, so the listener reads store_id from whichever
			// name was tapped.
			store_name.setTag(json);
			store_goods_count.setText("共" + json.optString("store_goods_num") + "件商品,合计:");
			store_goods_total.setText("¥" + json.optString("store_goods_sum"));

			// 商铺商品
			JSONArray cart_goods = json.optJSONArray("cart");

			cart_good_lin.removeAllViews();

			store_name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject json = (JSONObject) v.getTag();
					intent = new Intent(context, ShopInfo.class);
					intent.putExtra("shop_id", json.optString("store_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			});

			for (int j = 0; j < cart_goods.length(); j++) {
				// One row per cart entry. The same item JSONObject is tagged on the image, the
				// tick area and the edit box.
				final JSONObject item = cart_goods.optJSONObject(j);
				final View view = inflater.inflate(R.layout.cart_goods_adapter, null);

				LinearLayout goods_cb_lin = (LinearLayout) view.findViewById(R.id.goods_cb_lin);
				ImageView goods_image = (ImageView) view.findViewById(R.id.goods_image);
				TextView price = (TextView) view.findViewById(R.id.price);
				TextView goods_title = (TextView) view.findViewById(R.id.goods_title);
				final TextView goods_count = (TextView) view.findViewById(R.id.goods_count);// 显示编辑数量
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.change_count_lin);
				ImageView minus_btn = (ImageView) view.findViewById(R.id.minus_btn);
				ImageView add_btn = (ImageView) view.findViewById(R.id.add_btn);
				final EditText et = (EditText) view.findViewById(R.id.et);

				asyncImageLoad = new AsyncImageLoad(goods_image);
				asyncImageLoad.loadImage(item.optString("goods_image_url"));

				goods_image.getLayoutParams().width = good_image_width;
				goods_image.getLayoutParams().height = good_image_width;

				goods_image.setTag(item);

				goods_title.setText(item.optString("goods_name"));
				price.setText("¥" + item.optString("goods_price"));
				goods_count.setText(item.optString("goods_num"));

				et.setText(item.optString("goods_num"));
				// The watcher takes cart_id from this tag. goods_num in the tag keeps the value
				// from the list load, which is why leaving edit mode reloads the list.
				et.setTag(item);

				goods_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject json = (JSONObject) v.getTag();
						intent = new Intent(context, GoodInfo.class);
						intent.putExtra("goods_id", json.optString("goods_id"));
						AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
						startActivity(intent);
					}
				});

				goods_cb_lin.setTag(item);
				goods_cb_lin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						JSONObject tp = (JSONObject) v.getTag();
						// Line price is unit price times quantity from the tag, for example 19.9 ×
						// 3 = 59.7. It is added when the item is ticked and subtracted when it is
						// unticked.
						double temp_price = tp.optDouble("goods_price");
						temp_price *= tp.optInt("goods_num");
						// A missing flag reads as false, so every item starts selected. This
						// matches ifSelectAll being true and selected_price starting at the
						// full sum.
						if (tp.optBoolean("ifNotChecked")) {
							ImageView goods_cb = (ImageView) v.findViewById(R.id.goods_cb);
							goods_cb.setImageResource(R.drawable.cb_circle_big_p);
							selected_price += temp_price;
							// Rounded to two decimals after each step, as in InitShopCart, so
							// repeated additions and subtractions do not show float residue such
							// as 59.699999999999996.
							selected_price = Double.parseDouble(new java.text.DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(selected_price));
							UpdateTotalSelectPrice(selected_price);
							try {
								tp.put("ifNotChecked", false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							ImageView goods_cb = (ImageView) v.findViewById(R.id.goods_cb);
							goods_cb.setImageResource(R.drawable.cb_circle_big_n);
							selected_price -= temp_price;
							java.text.DecimalFormat df = new java.text.DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
							selected_price = Double.parseDouble(df.format(selected_price));
							UpdateTotalSelectPrice(selected_price);
							try {
								tp.put("ifNotChecked", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						v.setTag(tp);
					}
				});

				// 对编辑框进行监听
				et.addTextChangedListener(new TextWatcher() {
					private CharSequence temp;

					@Override
					public void afterTextChanged(Editable s) {
						// 记录当前购买数量
						cur_edit_goods_num = goods_count.getText().toString();
						cur_edit_goods_view = view;

						// An emptied box becomes "1". That setText runs this watcher again, and
						// the inner call sends the request for 1; back here canClick is then
						// false, so no second request goes out.
						if (temp.length() == 0) {
							goods_count.setText("1");
							et.setText("1");
						} else {
							goods_count.setText(temp);
						}
						int quantity = Integer.parseInt(et.getText().toString());

						// A change made while another edit or delete is running still shows in the
						// field but is not posted.
						if (canClick && ifUpdateCount) {
							canClick = false;
							params = new HashMap<String, String>();
							params.put("what", "3");
							params.put("method2", "act=member_cart");
							params.put("op", "cart_edit_quantity");
							params.put("quantity", String.valueOf(quantity));
							params.put("cart_id", ((JSONObject) et.getTag()).optString("cart_id"));
							params.put("key", pre.getString("key", ""));
							// Modal and not cancellable; the handler dismisses it when the reply
							// or a failure arrives.
							dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
							new Thread(new commonThread()).start();
						} else {
							ifUpdateCount = true;
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						temp = s;
					}
				});

				// 监听加减按钮
				add_btn.setOnClickListener(new OnClickListener() {
					// An empty box counts as 1, so plus gives 2. setText fires the watcher, which
					// sends the new quantity.
					@Override
					public void onClick(View v) {
						String text = et.getText().toString();
						if (text.equals("")) {
							text = "1";
						}
						int temp = Integer.parseInt(text);
						temp++;
						et.setText(String.valueOf(temp));
					}
				});

				minus_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = et.getText().toString();
						if (text.equals("")) {
							text = "1";
						}
						// Quantity never drops below 1: at 1 the box is set to "1" again.
						int temp = Integer.parseInt(text);
						if (temp > 1) {
							temp--;
						}
						et.setText(String.valueOf(temp));
					}
				});

				cart_good_lin.addView(view);
			}

			shopcart_lin.addView(convertView);

		}
	}

	// 访问http接口获取数据
	public void startListThread(String what) {

		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("method2", "act=member_cart");
		params.put("op", "cart_list");
		params.put("key", pre.getString("key", ""));
		new Thread(new commonThread()).start();
	}

	// 去逛逛
	public void goShopping(View v) {

		if (user_id.equals("")) {
			intent = new Intent(context, Login.class);
			startActivity(intent);
		} else {
			((MainActivityTab) this.getParent()).switchActivity(0);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title: {
			intent = new Intent(context, WebInfo.class);
			intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
			break;
		case R.id.sub_btn: {
			// Leaving edit mode reloads the list, so goods_num in the item tags, and with it the
			// sums and checkout quantities, matches the edited quantities. The reload also ticks
			// every item again.
			if (check_state) {
				sub_btn.setText("编辑");
				cod_shopcar_result_but.setVisibility(View.VISIBLE);
				codShopcarDeleteAll.setVisibility(View.GONE);
				totalselect_tv.setVisibility(View.GONE);
				totalselect_lin.setVisibility(View.VISIBLE);
				check_state = false;
				showEditBox(false);

				dialog = ProgressDialog.show(ShoppingCart.this, "", "请稍候....", true, false);
				startListThread("1");

			} else {
				sub_btn.setText("完成");
				totalselect_tv.setVisibility(View.VISIBLE);
				totalselect_lin.setVisibility(View.GONE);
				cod_shopcar_result_but.setVisibility(View.GONE);
				codShopcarDeleteAll.setVisibility(View.VISIBLE);
				check_state = true;
				showEditBox(true);
			}
		}
			break;
		case R.id.cod_shopcar_all_rb: {
			// Turning select-all off zeroes the total and unticks every row. Turning it on
			// restores the full server sum, since every item is then ticked.
			if (ifSelectAll) {
				// 全部取消
				selected_price = 0;
				cod_shopcar_all_rb.setImageResource(R.drawable.cb_circle_big_n);
				UpdateTotalSelectPrice(selected_price);
				ifSelectAll = false;
				CheckAll(false);
			} else {
				// 全部勾上 ,并计算出总价 。供 局部使用

				selected_price = totalselect_price;
				cod_shopcar_all_rb.setImageResource(R.drawable.cb_circle_big_p);
				UpdateTotalSelectPrice(selected_price);
				ifSelectAll = true;
				CheckAll(true);
			}
		}
			break;
		default:
			break;
		}

	}

	// 更新选中价格
	public void UpdateTotalSelectPrice(double t_price) {
		cod_shopcar_totalselect_price.setText("¥" + t_price);
	}

	/**
	 * Walks every store block and item row, sets the tick image and writes ifNotChecked = !flag
	 * into the same JSONObject that item toggles and getSelectIds read. It leaves selected_price
	 * alone; callers set that.
	 */
	public void CheckAll(Boolean flag) {
		for (int i = 0; i < shopcart_lin.getChildCount(); i++) {
			LinearLayout cart_good_lin = (LinearLayout) shopcart_lin.getChildAt(i).findViewById(R.id.cart_good_lin);

			for (int j = 0; j < cart_good_lin.getChildCount(); j++) {

				LinearLayout goods_cb_lin = (LinearLayout) cart_good_lin.getChildAt(j).findViewById(R.id.goods_cb_lin);

				JSONObject tp = (JSONObject) goods_cb_lin.getTag();

				if (flag) {
					((ImageView) cart_good_lin.getChildAt(j).findViewById(R.id.goods_cb))
							.setImageResource(R.drawable.cb_circle_big_p);
				} else {
					((ImageView) cart_good_lin.getChildAt(j).findViewById(R.id.goods_cb))
							.setImageResource(R.drawable.cb_circle_big_n);
				}

				try {
					tp.put("ifNotChecked", !flag);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				goods_cb_lin.setTag(tp);

			}
		}
	}

	// 去编辑功能
	public void showEditBox(Boolean flag) {
		for (int i = 0; i < shopcart_lin.getChildCount(); i++) {
			LinearLayout cart_good_lin = (LinearLayout) shopcart_lin.getChildAt(i).findViewById(R.id.cart_good_lin);
			for (int j = 0; j < cart_good_lin.getChildCount(); j++) {
				if (flag) {
					((LinearLayout) cart_good_lin.getChildAt(j).findViewById(R.id.change_count_lin))
							.setVisibility(View.VISIBLE);
				} else {
					((LinearLayout) cart_good_lin.getChildAt(j).findViewById(R.id.change_count_lin))
							.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 结算按钮
	 * 
	 * @param v
	 */
	public void resultOrders(View v) {

		// Must run first: it recounts the ticked items and rebuilds the id strings from the
		// current tags.
		getSelectIds();
		if (totalselect_count < 1) {
			Toast.makeText(context, "至少选择一个商品进行结算", Toast.LENGTH_SHORT).show();
		} else {
			// 跳转到结算页面
			Intent intent = new Intent(this, Balance.class);
			// Entries have the form cartId|num and end with a comma; items 12 with quantity 2 and
			// 15 with quantity 1 give "12|2,15|1,".
			intent.putExtra("cart_ids", select_cart_num_ids);
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}

	/**
	 * 删除选中的商品
	 * 
	 * @param v
	 */
	public void deleteAll(View v) {
		// Builds select_cart_ids now. The OK handler reads the field later, when it sends the
		// delete.
		getSelectIds();

		View dialog_view = getLayoutInflater().inflate(R.layout.alert_dialog, null);

		TextView title = (TextView) dialog_view.findViewById(R.id.title);
		TextView content = (TextView) dialog_view.findViewById(R.id.content);
		content.setText("确定删除这" + String.valueOf(totalselect_count) + "种商品?");

		Button btn_ok = (Button) dialog_view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) dialog_view.findViewById(R.id.btn_cancel);

		mydialog = new MyDialog(this);

		int pop_height = (int) (screen_height / 3);
		// Dialog width is the screen width minus 40dp.
		int pop_width_width = (int) screen_width - Sys_Config.dip2px(context, 40.0);

		mydialog.initDialog(dialog_view, pop_width_width, 0);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				mydialog.closeDialog();
				// The "what" code 4 makes the handler reload the list after deleting.
				if (canClick) {
					canClick = false;
					params = new HashMap<String, String>();
					params.put("what", "4");
					params.put("method2", "act=member_cart");
					params.put("op", "cart_del");
					params.put("cart_ids", select_cart_ids);
					params.put("key", pre.getString("key", ""));
					dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
					new Thread(new commonThread()).start();
				}
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog.closeDialog();
			}
		});

	}

	/**
	 * 获取选择id
	 */
	public void getSelectIds() {

		select_cart_ids = "";
		totalselect_count = 0;
		select_cart_num_ids = "";
		for (int i = 0; i < shopcart_lin.getChildCount(); i++) {
			LinearLayout cart_lin = (LinearLayout) shopcart_lin.getChildAt(i).findViewById(R.id.cart_good_lin);

			for (int j = 0; j < cart_lin.getChildCount(); j++) {

				LinearLayout goods_cb_lin = (LinearLayout) cart_lin.getChildAt(j).findViewById(R.id.goods_cb_lin);
				JSONObject json = (JSONObject) goods_cb_lin.getTag();
				if (!json.optBoolean("ifNotChecked")) {// 被选中的
					totalselect_count++;
					select_cart_ids += json.optString("cart_id") + "|";
					select_cart_num_ids += json.optString("cart_id") + "|" + json.optString("goods_num") + ",";
				}
			}
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Posted on the view, so the request starts on the UI thread one second after the pull.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				startListThread("1");
			}
		}, 1000);
	}

	/**
	 * Runs off the UI thread with the params map that was current when it was made, so callers
	 * must build a fresh params map before starting it. The "what" entry chooses the handler branch (1 list, 3
	 * quantity edit, 4 delete), and any failure, including a non-JSON reply, is reported as 0.
	 */
	class commonThread implements Runnable {
		// The params of the request being started, kept from later requests' maps.
		HashMap<String, String> params = ShoppingCart.this.params;
		public void run() {
			try {
				// The "method2" entry is passed as its own argument, apart from the params map. A
				// non-JSON reply throws and falls through to code 0.
				JSONObject ret = new JSONObject(DataService.AjaxPost(params, params.get("method2")));
				Message message = new Message();
				message.obj = ret;
				message.what = Integer.parseInt(params.get("what"));
				// The handler processes the message on the UI thread, so all view changes happen
				// there, not in this thread.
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
	 * Created during construction on the UI thread, so messages are handled on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each request's own reply, so a list load and an edit do not read each other's.
			if (msg.obj != null) ret = (JSONObject) msg.obj;
			switch (msg.what) {
			// A failure stops both refresh indicators, closes the progress dialog and allows edits
			// and deletes again.
			case 0:
				canClick = true;
				dialog.cancel();
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// canClick is not touched because list loads never clear it.
			case 1:
				dialog.cancel();
				mPullToRefreshView.onHeaderRefreshComplete();
				InitShopCart();
				break;
			case 3:// 编辑商品数量

				canClick = true;
				dialog.cancel();

				// The reply must have "datas". Any non-empty error is shown as a stock shortage,
				// and both views go back to the recorded quantity. ifUpdateCount is cleared first
				// so that revert is not posted again.
				if (!ret.optJSONObject("datas").optString("error").equals("")) {
					ifUpdateCount = false;
					((TextView) cur_edit_goods_view.findViewById(R.id.goods_count))
							.setText(cur_edit_goods_num);
					((TextView) cur_edit_goods_view.findViewById(R.id.et))
					.setText(cur_edit_goods_num);
					Toast.makeText(context, "商品库存不足", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 4:// 删除按钮
				// The progress dialog from the delete stays open here; the code 1 branch of the
				// reload closes it.
				startListThread("1");
				canClick = true;
				break;
			default:
				break;
			}

		}
	};

}
