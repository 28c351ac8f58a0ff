/*
 * Shows a complaint form for one order, taken from the "order_id" extra. Header and footer refresh
 * callbacks call startListThread, which posts to complain_new on a worker thread. That thread
 * stores the reply in ret and sends mHandler the code from params "what"; the handler then draws
 * the goods rows in DrawList. The user picks a subject, types a description per goods row and the
 * complaint text, and collects photos in grid_adapter through the picker and delete screens.
 * submit checks the form, builds the goods strings and calls post_advice, which uploads everything
 * as multipart; mHandler case 3 reports the result. The fields ret and params are written on
 * worker threads and read on the UI thread.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.AddPhotoGridAdapter;
import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.Sys_Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderTouSu extends Activity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	String input_complain_content, input_goods_problem,
			input_goods_check;
	ImageView return_btn, addphoto_img;
	String action;
	GridView gView;
	Context context;
	int goods_content_et_height;
	ProgressDialog dialog;
	TextView page_name, addphoto_text;
	MyDialog mydialog;
	ZZTestAdapter adapter;
	float screen_width, screen_height;
	Intent intent;
	double w;
	LayoutInflater inflater;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String id;
	LinearLayout order_list_lin;
	/**
	 * Blocks double submission. submit sets it false before uploading, and only handler cases 0
	 * and 3 set it back to true.
	 */
	Boolean canClick = true;
	String user_id, other_id, order_id;
	/**
	 * Goods array from the last DrawList; onClick also reads it for the title view.
	 */
	JSONArray res;
	JSONObject extra_json;
	/**
	 * A new map is built before each request by startListThread or post_advice, then read by the
	 * worker thread.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Last parsed server reply. A worker thread sets it before sending its message, and handler
	 * cases 1, 2 and 3 and DrawList read it.
	 */
	JSONObject ret;
	String method = "";
	String key = "", role_id = "";
	PullToRefreshView mPullToRefreshView;
	/**
	 * Set to 1 on header refresh and increased on footer refresh.
	 */
	int page = 1;
	AsyncImageLoad asyncImageLoad;
	String if_click = "noclick";
	AddPhotoGridAdapter grid_adapter;
	/**
	 * Set on every grid tap, before the result comes back, so onActivityResult result 3 knows
	 * which item to remove.
	 */
	int cur_del_pos;// 当前正删除的photo的位置;
	/**
	 * Stays empty until a subject row is tapped, and submit will not send while it is empty. It
	 * holds a number, a comma and a label.
	 */
	String input_complain_subject = "";
	HashMap<String, String> object_params;
	ToastView loading_toast;
	String goodsid_and_content = "";// 组合的商品和问题描述
	/**
	 * Handles messages from the worker threads. Codes 1 and 2 end the header or footer refresh and
	 * redraw. Code 0 handles any failure, and code 3 handles the reply to submit.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				DrawList();
				break;
			case 2:
				if (dialog != null) dialog.cancel();
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
			case 0:
				canClick = true;
				if (dialog != null) dialog.cancel();
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				Toast.makeText(context, "接口返回数据格式出错",
						0).show();
				break;
			case 3:
				canClick = true;
				dialog.cancel();
				// A datas.status of "1" means the complaint was accepted, and the screen closes.
				// Otherwise the top-level msg is shown and the form stays open, with canClick
				// already reset so the user can send again.
				if (ret.optJSONObject("datas").optString("status").equals("1")) {
					Toast.makeText(context, "订单投诉成功，感谢您的参与",
							0).show();
					finish();
				}else{
					Toast.makeText(context, ret.optString("msg"),
							0).show();
				}
				
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);// 加入到销毁全局管理
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_tousu);
		intent = getIntent();
		inflater = getLayoutInflater();
		context = this;
		// user_id, role_id and key come from this preference file. Each request reads key again.
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		screen_width = Sys_Config.getScreenWidth(this);
		user_id = pre.getString("user_id", "");
		role_id = pre.getString("role_id", "");
		// The order id goes into both the list request and the complaint upload.
		order_id = intent.getStringExtra("order_id");

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("订单投诉");
		// 计算高度与宽度
		goods_content_et_height = Sys_Config.dip2px(context, 40f);
		

		findViewById(R.id.type_rel1).setOnClickListener(this);
		findViewById(R.id.type_rel2).setOnClickListener(this);
		
		// Thumbnail side is the screen width minus dip2px(55), split into five. If dip2px gives
		// 165 on a 1080-wide screen, w is (1080 - 165) / 5 = 183.
		w = (screen_width - Sys_Config.dip2px(context, 55)) / 5f;
		addphoto_img = (ImageView) findViewById(R.id.addphoto_img);
		addphoto_img.getLayoutParams().width = (int) w;
		addphoto_img.getLayoutParams().height = (int) w;

		addphoto_text = (TextView) findViewById(R.id.addphoto_text);

		grid_adapter = new AddPhotoGridAdapter(this, (float) w, (float) w);
		gView = (GridView) findViewById(R.id.photo_create_grid);
		gView.setAdapter(grid_adapter);

		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int grid_size = grid_adapter.getCount();
				String image_path = grid_adapter.getImageByPos(position);
				cur_del_pos = position;
				// 点击添加按钮，进入相册选择
				if (image_path == "PHOTO_GRID_ITEM_ADD") {
					// The count includes the trailing add item. With a maximum of 5, four photos
					// plus the add item give 5 and the picker still opens. Five photos give 6, and
					// the toast is shown instead.
					if (grid_size > Sys_Config.max_tousu_post_num) {
						Toast.makeText(context,
								"亲，最多只能上传" + Sys_Config.max_tousu_post_num
										+ "张图片哦", 0).show();
					} else {
						Intent intent = new Intent(context,
								SelectPicActivity.class);
						// Tells the picker screen which operation to perform through preferences.
						// commit writes synchronously, before the picker starts.
						editor.putString("select_pic_operate", "add_photo");
						editor.commit();
						startActivityForResult(intent, 1);
					}
				} else {
					// 点击图片，看大图，可删除
					Intent intent = new Intent(context, DelPicActivity.class);
					editor.putString("select_pic_operate", "add_photo");
					editor.commit();
					// onActivityResult branches on the result code, not on this request code.
					// Result 3 removes the item at cur_del_pos.
					startActivityForResult(intent, 2);
				}
			}
		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Starts the first refresh as the screen opens; the data arrives through the refresh
		// listeners.
		mPullToRefreshView.headerRefreshing();
		order_list_lin = (LinearLayout) findViewById(R.id.order_list_lin);
	}

	@Override
	public void onResume() {
		PullToRefreshView.ifFooterLoading = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		// 如已设定跳转动画，则应用该动画并清除
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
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

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	// 画出list
	public void DrawList() {
		// The server reports problems in datas.error. Any nonempty value is shown, and the screen
		// closes before anything is drawn.
		String error=ret.optJSONObject("datas").optString("error");
		if(!error.equals("")){
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		int good_image_width = Sys_Config.dip2px(context, 63.3);
		// Clears the old rows first, so each load replaces the rows instead of adding to them.
		order_list_lin.removeAllViews();
		res = ret.optJSONObject("datas").optJSONObject("order_info")
				.optJSONArray("extend_order_goods");
		final JSONObject order_info = ret.optJSONObject("datas").optJSONObject(
				"order_info");
		// A single store block holds every goods row. submit later finds the rows through
		// cart_good_lin inside order_list_lin.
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
		store_name.setText(order_info.optString("store_name"));
		store_goods_count.setText("");
		store_goods_total.setText("");
		if (res != null) {
			for (int i = 0; i < res.length(); i++) {
				final JSONObject item = res.optJSONObject(i);
				View view = inflater
						.inflate(R.layout.order_goods_adapter, null);
				// The goods JSON is kept as the row's tag, and submit reads rec_id from it.
				view.findViewById(R.id.order_goods_lin).setTag(item);

				EditText content_et = ((EditText) view
						.findViewById(R.id.content_et));
				content_et.setVisibility(View.VISIBLE);

				ImageView goods_image = (ImageView) view
						.findViewById(R.id.goods_image);
				TextView price = (TextView) view.findViewById(R.id.price);
				TextView goods_title = (TextView) view
						.findViewById(R.id.goods_title);
				TextView goods_count = (TextView) view
						.findViewById(R.id.goods_count);

				// A new loader is made for each image, bound to that row's ImageView. The field
				// keeps only the last one.
				asyncImageLoad = new AsyncImageLoad(goods_image);
				asyncImageLoad.loadImage(item.optString("goods_image_url"));

				goods_image.getLayoutParams().width = good_image_width;
				goods_image.getLayoutParams().height = good_image_width;

				goods_title.setText(item.optString("goods_name"));
				price.setText("¥" + item.optString("goods_price"));
				goods_count.setText(item.optString("goods_num"));

				EditText et = (EditText) view.findViewById(R.id.content_et);
				et.setHint("问题描述");
				et.setHintTextColor(Color.parseColor("#959595"));
				et.getLayoutParams().height = goods_content_et_height;
				et.setMinHeight(goods_content_et_height);

				goods_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reuses the intent field and passes the goods id to the detail screen.
						intent = new Intent(context, GoodInfo.class);
						intent.putExtra("goods_id", item.optString("goods_id"));
						AnimationUtil.setLayout(R.anim.push_left_in,
								R.anim.push_left_out);
						startActivity(intent);
					}
				});
				cart_good_lin.addView(view);
			}
		}
		order_list_lin.addView(convertView);
	}

	// 获取所有投诉商品的问题描述
	public void submit(View v) {
		// Each goods row of the order adds "rec_id|content", joined by "@" with none after the
		// last. For example, rec_id 11 with the text "broken" gives "11|broken", and
		// input_goods_check gets "11|". The content may be empty.
		goodsid_and_content = "";
		input_goods_check = "";
		String goods_id = "", content = "";
		EditText et;
		View cur_view;
		// Needs DrawList to have run, since the goods rows are looked up under order_list_lin.
		ViewGroup rows = (ViewGroup) order_list_lin.findViewById(R.id.cart_good_lin);
		int count = rows.getChildCount();
		for (int j = 0; j < count; j++) {
			cur_view = (rows.getChildAt(j))
					.findViewById(R.id.order_goods_lin);
			goods_id = ((JSONObject) cur_view.getTag()).optString("rec_id");
			et = (EditText) (rows.getChildAt(j))
					.findViewById(R.id.content_et);
			content = "" + et.getText().toString();
			if (j == count - 1) {
				goodsid_and_content = goodsid_and_content + goods_id + "|"
						+ content;
			} else {
				goodsid_and_content = goodsid_and_content + goods_id + "|"
						+ content + "@";
			}
			input_goods_check = input_goods_check + goods_id + "|";
		}

		// 获取投诉内容
		input_complain_content = ((TextView) findViewById(R.id.content_et_tousu))
				.getText().toString();

		// 以下为表单校验及防止重复提交的判断
		if (input_complain_subject.equals("")) {
			Toast.makeText(context, "请选择投诉主题", Toast.LENGTH_SHORT).show();
		} else if (input_complain_content.equals("")) {
			Toast.makeText(context, "投诉内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// The upload goes ahead only when canClick is true; a second tap while sending returns
			// here.
			if (canClick) {
				canClick = false;

			} else {
				return;
			}
			ArrayList file_path_list = grid_adapter.getFilePathList();

			// 最后一项为+号，不上传
			ArrayList<File> file_list = new ArrayList<File>();
			for (int i = 0; i < file_path_list.size() - 1; i++) {
				File f = new File(file_path_list.get(i).toString());
				file_list.add(f);
			}

			// The dialog cannot be cancelled by the user; the handler closes it in case 0 or 3.
			dialog = ProgressDialog.show(OrderTouSu.this, "", "正在发布,请稍后....",
					true, false);

			// 开启子线程，发起请求
			post_advice(file_list);
		}
	}

	// 开启子线程，请求数据
	public void startListThread(String what) {
		params = new HashMap<String, String>();
		// The "what" entry comes back as the handler message code. "method2" names the endpoint
		// passed to DataService.AjaxPost.
		params.put("what", what);
		params.put("method2", "act=member_order&op=complain_new");
		params.put("order_id", order_id);
		params.put("key", pre.getString("key", ""));
		params.put("member_id", pre.getString("user_id", ""));

		Thread thread = new Thread(new commonThread());
		thread.start();
	}

	/**
	 * Runs the list request. Any exception, including unparsable JSON or a non-numeric "what",
	 * becomes message 0.
	 */
	class commonThread implements Runnable {
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(params,
						params.get("method2")));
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

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		String[] ret_photo_list;
		// Result 1 adds photos chosen in the picker, and result 3 deletes the tapped photo. Other
		// results change nothing.
		switch (resultCode) {
		case 1:
			ret_photo_list = intent.getStringArrayExtra("ret_photo_list");
			if (ret_photo_list == null) {
				break;
			}
			// Once a photo is in, the count from grid_adapter includes the trailing add item. With
			// max_tousu_post_num 5 and two photos plus the add item, 5 - 2 = 3 more are accepted
			// and extra picks are dropped; with no photo yet, up to 5.
			int max_ret_length = Sys_Config.max_tousu_post_num
					- Math.max(grid_adapter.getCount() - 1, 0);
			int for_length = ret_photo_list.length;
			if (ret_photo_list.length > max_ret_length) {
				for_length = max_ret_length;
			}
			// 去掉末尾的+号，加入选中的图片后再补上+号
			grid_adapter.removeLast();
			// Runs for_length + 1 times. Indexes below for_length add photos, and the last pass
			// adds the add item back. With for_length 2, the order is photo 0, photo 1, then the
			// add item.
			for (int i = 0; i <= (for_length); i++) {
				if (i == for_length) {
					grid_adapter.addObject("PHOTO_GRID_ITEM_ADD");// 加+号
				} else {
					grid_adapter.addObject(ret_photo_list[i]);
				}
			}
			// Once photos are in the grid, the separate add image and its hint are hidden.
			addphoto_text.setVisibility(View.GONE);
			addphoto_img.setVisibility(View.GONE);
			break;
		case 3:
			grid_adapter.delObject(cur_del_pos);
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// 添加image的方法
	public void addPhoto(View v) {
		// Opens the same picker as the grid's add item, but without the grid's count check.
		Intent intent = new Intent(this, SelectPicActivity.class);
		editor.putString("select_pic_operate", "add_photo");
		editor.commit();
		startActivityForResult(intent, 1);
	}

	/**
	 * Sends the form fields and the photo files in one multipart request. The reply is parsed into
	 * ret and handed to the handler as code 3; any failure sends code 0.
	 */
	public void post_advice(final ArrayList<File> f_list) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String actionUrl = Sys_Config.api_url
							+ "act=member_order&op=complain_save";
					params = new HashMap<String, String>();
					params.put("member_id", user_id);
					params.put("input_order_id", order_id);
					params.put("input_complain_subject", input_complain_subject);
					params.put("input_complain_content", input_complain_content);
					// The combined goods string goes under input_goods_problem. input_goods_check
					// holds only rec_ids, each followed by "|".
					params.put("input_goods_problem", goodsid_and_content);
					params.put("input_goods_check", input_goods_check);
					params.put("key", pre.getString("key", ""));
					String infomation = MyHttpService.uploadMulSubmit(
							actionUrl, params, f_list);
					ret = new JSONObject(infomation);
					Message message = new Message();
					message.what = 3;
					mHandler.sendMessage(message);
				} catch (Exception e) {
					Message message = new Message();
					message.what = 0;
					mHandler.sendMessage(message);
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
			intent = new Intent(context, WebInfo.class);
			// Reads the fourth entry (index 3) of the goods array from the last DrawList.
			intent.putExtra("web_data", res.optJSONObject(3)
					.optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			break;
		case R.id.type_rel1:
			((ImageView) ((ViewGroup) findViewById(R.id.type_rel1))
					.getChildAt(1)).setImageResource(R.drawable.cb_circle_big_p);
			((ImageView) ((ViewGroup) findViewById(R.id.type_rel2))
					.getChildAt(1)).setImageResource(R.drawable.cb_circle_big_n);
			// The two subject rows act as a single choice: the tapped row's second child gets the
			// pressed circle, and the other row gets the normal one.
			input_complain_subject = "3,售后保障服务";
			break;
		case R.id.type_rel2:

			((ImageView) ((ViewGroup) findViewById(R.id.type_rel2))
					.getChildAt(1)).setImageResource(R.drawable.cb_circle_big_p);
			((ImageView) ((ViewGroup) findViewById(R.id.type_rel1))
					.getChildAt(1)).setImageResource(R.drawable.cb_circle_big_n);
			input_complain_subject = "2,未收到货";
			break;
		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Footer refresh sends code "2", so the handler also closes the progress dialog if one is
		// shown.
		page++;
		startListThread("2");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header refresh resets page and sends code "1".
		page = 1;
		startListThread("1");
	}
}
