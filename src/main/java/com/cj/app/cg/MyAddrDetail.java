/*
 * Edits an existing delivery address or creates a new one. An address passed as JSON in the
 * addr_ret extra fills the form and supplies address_id, city_id and area_id. The region is chosen
 * through a chain of province, city and district list dialogs, each loaded by commonThread from
 * the area_list call using the id of the previous pick as parent. Saving posts address_edit or
 * address_add; a reply without datas.error returns the form, with the server-assigned id for a new
 * address, to the caller under strJson with RESULT_OK. All requests share params and ret and
 * report to mHandler by the what code.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.PopCategoryAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAddrDetail extends Activity implements View.OnClickListener {

	Intent intent;
	SharedPreferences pre;

	ProgressDialog dialog;
	TextView page_name, sub_btn;
	LayoutInflater inflater;

	Context context;
	EditText consigneeEt, telEt, detailAddrEt;
	TextView regionTv;

	String user_id;

	JSONObject ret, addr_ret;
	JSONArray ret_arr;

	MyDialog my_dialog;
	SharedPreferences.Editor editor;
	PopCategoryAdapter pop_adapter;
	HashMap<String, String> params;
	float screen_width, screen_height;
	JSONArray cityList;
	Boolean canClick = true;

	String key;
	/**
	 * Level of the next region dialog: 1 province, 2 city, 3 district; it goes back to 1 once a
	 * district is picked.
	 */
	int address_cas = 1;
	/**
	 * p_area_id is the parent sent to area_list ("" for the province level), and address_name
	 * collects the picked names, each followed by two spaces, until the district is chosen.
	 */
	String area_id = "", address_name = "", p_area_id = "", city_id = "";
	/**
	 * A non-empty address_id makes a save an edit rather than an add.
	 */
	String action, address_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_addr_detail);

		intent = getIntent();
		screen_height = Sys_Config.getScreenHeight(this);
		screen_width = Sys_Config.getScreenWidth(this);
		inflater = getLayoutInflater();
		context = this;
		pre = this.getSharedPreferences("com_cj_qhyb_pref",
				Context.MODE_PRIVATE);
		user_id = pre.getString("user_id", "");

		InitUI();
		// A missing or unparsable extra leaves addr_ret null and the form blank, so the next save
		// is an add.
		String addr_j = intent.getStringExtra("addr_ret");
		if (addr_j != null) {
			try {
				addr_ret = new JSONObject(addr_j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (addr_ret != null) {
			consigneeEt.setText(addr_ret.optString("true_name"));
			telEt.setText(addr_ret.optString("mob_phone"));
			detailAddrEt.setText(addr_ret.optString("address"));
			regionTv.setText(addr_ret.optString("area_info"));
			city_id = addr_ret.optString("city_id");
			area_id = addr_ret.optString("area_id");
			address_id = addr_ret.optString("address_id");
		}
		pre = this.getSharedPreferences("com_cj_qhyb_pref",
				Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		pop_adapter = new PopCategoryAdapter(this);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("InflateParams")
	public void InitUI() {

		consigneeEt = (EditText) findViewById(R.id.consigneeEt);
		telEt = (EditText) findViewById(R.id.telEt);
		regionTv = (TextView) findViewById(R.id.regionTv);
		regionTv.setOnClickListener(this);
		detailAddrEt = (EditText) findViewById(R.id.detailAddrEt);

		page_name = (TextView) findViewById(R.id.page_name);
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setText("保存");
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);

	}

	public void return_back(View v) {
		finish();
		this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	public void getAddressListThread() {

		// what 3 routes the reply to setAddress; op is sent here as its own field, whereas the
		// save request puts op inside the method string.
		dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
		params = new HashMap<String, String>();
		params.put("what", "3");
		params.put("method", "act=member_address");
		params.put("op", "area_list");
		params.put("key", pre.getString("key", ""));
		params.put("area_id", p_area_id);
		new Thread(new commonThread()).start();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	public void setAddress() {
		// The adapter is emptied first, so each level shows only the list that was just loaded.
		pop_adapter.emptyList();
		View dialog_view = this.inflater.inflate(R.layout.list_dialog, null);
		ListView dialog_list = (ListView) dialog_view
				.findViewById(R.id.dialoglist);

		dialog_list.setAdapter(pop_adapter);
		String list_dlg_title = "";

		if (address_cas == 1) {
			list_dlg_title = "请选择省份";
		} else if (address_cas == 2) {
			list_dlg_title = "请选择城市";

		} else if (address_cas == 3) {
			list_dlg_title = "请选择地区";

		}
		TextView list_title = ((TextView) dialog_view
				.findViewById(R.id.list_dlg_title));
		list_title.setText(list_dlg_title);
		JSONObject item;
		// Each item gets a cat_name copy of area_name, which is the field the click handler below
		// reads to build the region text.
		for (int i = 0; i < cityList.length(); i++) {
			item = cityList.optJSONObject(i);
			try {
				item.put("cat_name", item.optString("area_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pop_adapter.addObject(item);
		}
		my_dialog = new MyDialog(this);
		// The dialog is the screen width minus dip2px(context, 40) wide and half the screen height
		// tall.
		int pop_width_width = (int) screen_width - Sys_Config.dip2px(context, 40);
		my_dialog.initDialog(dialog_view, pop_width_width,
				(int) (screen_height / 2));

		dialog_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						JSONObject json = pop_adapter
								.getItem(position).get("json");
						// p_area_id is set before the branch, so getAddressListThread fetches the
						// children of the row just tapped.
						p_area_id = json.optString("area_id");
						// Province and city levels load the next level; the district level ends the selection
						if (address_cas == 1 || address_cas == 2) {

							if (address_cas == 2) {
								city_id = json.optString("area_id");
							}
							address_cas++;
							address_name = address_name
									+ json.optString("cat_name") + "  ";
							my_dialog.closeDialog();
							getAddressListThread();

						} else {
							// Example: picking province 11, then city 1101, then district 110101
							// leaves city_id 1101, area_id 110101, p_area_id "" and level 1, with
							// regionTv showing the three names, each followed by two spaces.
							p_area_id = "";
							area_id = json.optString("area_id");
							address_cas = 1;
							address_name = address_name
									+ json.optString("cat_name") + "  ";
							my_dialog.closeDialog();
							regionTv.setText(address_name);
							address_name = "";
						}
					}
				});
	}

	public void onClick(View v) {
		if (v == sub_btn) {
			String consignee = consigneeEt.getText().toString();
			String tel = telEt.getText().toString();
			String region = regionTv.getText().toString();
			String detailAddr = detailAddrEt.getText().toString();

			// Checks run in this order and stop at the first empty field; the region is judged by
			// city_id, which comes from a prefilled address or a city pick, not from the region
			// text.
			if (consignee.equals("")) {
				Toast.makeText(context, "收货人不能为空", Toast.LENGTH_SHORT).show();
			} else if (tel.equals("")) {
				Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			} else if (city_id.equals("")) {
				Toast.makeText(context, "所在地区不能为空", Toast.LENGTH_SHORT).show();
			} else if (detailAddr.equals("")) {
				Toast.makeText(context, "详细地址不能为空", Toast.LENGTH_SHORT).show();
			} else {

				dialog = ProgressDialog
						.show(context, "", "请稍后....", true, false);
				params = new HashMap<String, String>();
				params.put("key", pre.getString("key", ""));
				params.put("area_id", area_id);
				params.put("city_id", city_id);
				params.put("true_name", consignee);
				params.put("mob_phone", tel);
				// The region text shown on screen is sent as area_info along with the ids.
				params.put("area_info", region);
				params.put("address", detailAddr);
				params.put("what", "4");
				// Edit or add is decided by address_id, so a prefilled address with an id is
				// updated in place.
				if (address_id != null && !address_id.equals("")) {
					params.put("address_id", address_id);
					params.put("method", "act=member_address&op=address_edit");
				} else {
					params.put("method", "act=member_address&op=address_add");
				}
				new Thread(new commonThread()).start();
			}
		} else if (v == regionTv) {
			// Until a district is picked, address_cas, p_area_id and address_name keep their
			// values, so tapping the region again reopens the chain at the level already reached.
			this.getAddressListThread();
		}
	}

	// Posts params and reports the "what" code to the handler (0 on failure)
	class commonThread implements Runnable {

		public void run() {
			Message message;
			try {
				String re = DataService
						.AjaxPost(params, params.get("method"));
				// ret is written before the message is sent, so the handler branch reads this
				// reply; a failed post or a non-JSON body sends what 0 and leaves ret unchanged.
				ret = new JSONObject(re);
				Log.v("a", "aaaaaaaaaaaaaret" + ret);
				message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Bound to the main thread at construction, so the branches may show dialogs, toasts and
	 * results directly.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// A failure only closes the dialog; no toast is shown and the form keeps its
				// contents.
				dialog.cancel();
				canClick = true;
				break;
			case 1:
				finish();
				MyAddrDetail.this.overridePendingTransition(
						R.anim.back_left_in, R.anim.back_left_out);
				break;
			case 3:
				dialog.cancel();
				// These are the children of the p_area_id sent with the request, which setAddress
				// shows as the next level.
				cityList = ret.optJSONObject("datas").optJSONArray("area_list");
				setAddress();
				break;
			case 4:
				dialog.cancel();
				String error = ret.optJSONObject("datas").optString("error");
				if (!error.equals("")) {
					Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
					break;
				} else {
					// A new address (no id, or an empty one) takes the id the server assigned.
					if (address_id == null || address_id.equals("")) {
						address_id = ret.optJSONObject("datas").optString(
								"address_id");
						Toast.makeText(context, "收货地址添加成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "收货地址修改成功",
								Toast.LENGTH_SHORT).show();
					}
					// The result carries the fields the form sent plus address_id, serialized with
					// String.valueOf into the strJson extra.
					intent = new Intent();
					JSONObject tp = new JSONObject();
					try {
						tp.put("city_id", city_id);
						tp.put("area_id", area_id);
						tp.put("true_name", consigneeEt.getText().toString());
						tp.put("area_info", regionTv.getText().toString());
						tp.put("address", detailAddrEt.getText().toString());
						tp.put("mob_phone", telEt.getText().toString());
						tp.put("address_id", address_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("strJson", String.valueOf(tp));
					MyAddrDetail.this.setResult(RESULT_OK, intent);
					finish();
					MyAddrDetail.this.overridePendingTransition(
							R.anim.back_left_in, R.anim.back_left_out);
				}

				break;

			default:
				break;
			}
		}
	};

}
