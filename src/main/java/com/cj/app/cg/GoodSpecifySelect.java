/*
 * Lets the user choose a goods variant and a quantity from JSON passed in the launching Intent,
 * then returns the choice as activity result code 1. onCreate parses spec_arr (groups and their
 * values), goods_spec (the current variant's id per group) and spec_list1 (variant records).
 * initGoodSpecify draws each group and preselects the current value into spec_str1 or spec_str2.
 * Clicking a value rewrites those fields and restyles its group through clearSpecStyle, and the
 * plus and minus buttons change buy_num and the shown total. Confirm maps the chosen ids to a
 * goods_id through spec_list1 and returns it with buy_num, while back or an unhandled touch
 * returns code 1 with no extras.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.util.AnimationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class GoodSpecifySelect extends Activity implements View.OnClickListener {
	LayoutInflater inflater;
	View good_specify_adapter, good_specify_item_adapter;
	
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	
	String action, user_id;
	String goods_id,spec_str1,spec_str2;
	String good_id;
	
	TextView all_price,count_tv;
	double goods_price;
	double total_price=0;
	/**
	 * Starts at 1, is replaced by the "buy_num" extra when present, and the minus button never
	 * takes it below 1.
	 */
	int buy_num = 1;
	
	Button add_btn,minus_btn,confirm_btn;
	
	LinearLayout attr_lin,attr_lin_parent;
	JSONArray spec_arr,spec_list1,goods_spec;
	Resources resource;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_specify_layout);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		Intent intent = getIntent();
		good_id = intent.getStringExtra("good_id");
		action = intent.getStringExtra("action");

		attr_lin = (LinearLayout) findViewById(R.id.attr_lin);
		inflater = this.getLayoutInflater();
		resource = this.getResources();
		
		TextView goods_storage = (TextView) findViewById(R.id.goods_storage_tv);
		goods_storage.setText("(库存:"+intent.getStringExtra("goods_storage")+")");
		
		buy_num = intent.getIntExtra("buy_num", 1);
				

		// The three arrays are parsed in one try block, so a failure stops the rest and leaves
		// them null; the confirm handler replaces a null spec_list1 with an empty array.
		try {
			spec_arr = new JSONArray(intent.getStringExtra("spec_arr"));
			goods_spec = new JSONArray(intent.getStringExtra("goods_spec"));
			spec_list1 = new JSONArray(intent.getStringExtra("spec_list1"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The goods_price extra must be a numeric string; parseDouble throws on null or on
		// non-numeric text.
		goods_price = Double.parseDouble(intent.getStringExtra("goods_price"));
		all_price = (TextView)findViewById(R.id.all_price);
		// The first price shown is the unit price without 元, even when buy_num starts above 1;
		// refreshTotalPrice switches it to the total.
		all_price.setText("￥"+goods_price);
		
		count_tv = (TextView)findViewById(R.id.count_tv);
		count_tv.setText(String.valueOf(buy_num));
		
		add_btn = (Button)findViewById(R.id.add_btn);
		minus_btn = (Button)findViewById(R.id.minus_btn);
		confirm_btn = (Button)findViewById(R.id.confirm_btn);
		
		add_btn.setOnClickListener(this);
		minus_btn.setOnClickListener(this);
		confirm_btn.setOnClickListener(this);
		
		attr_lin_parent = (LinearLayout)findViewById(R.id.attr_lin_parent);
				
		initGoodSpecify();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void initGoodSpecify() {
		if (spec_arr.length() > 0) {
			// Group i of spec_arr pairs with goods_spec entry i and becomes child i of attr_lin,
			// since groups are added in order; clearSpecStyle relies on that index.
			for (int i = 0; i < spec_arr.length(); i++) {
				final JSONObject json = spec_arr.optJSONObject(i);
				good_specify_adapter = inflater.inflate(
						R.layout.good_specify_adapter, null);
				TextView text = (TextView) good_specify_adapter
						.findViewById(R.id.text);
				LinearLayout list = (LinearLayout) good_specify_adapter
						.findViewById(R.id.list);

				text.setText(json.optString("name"));

				final JSONArray arr = json.optJSONArray("arr");
				int len = arr.length();
				// Values are laid out two per row, arr[j] in tv1 and arr[j+1] in tv2; e.g. five
				// values give rows at j = 0, 2 and 4, with tv2 hidden in the last row.
				for (int j = 0; j < arr.length(); j += 2) {
					// 初始化
					good_specify_item_adapter = inflater.inflate(
							R.layout.good_specify_item_adapter, null);
					final TextView tv1 = (TextView) good_specify_item_adapter
							.findViewById(R.id.tv1);
					TextView tv2 = (TextView) good_specify_item_adapter
							.findViewById(R.id.tv2);
					
					final JSONObject item = arr.optJSONObject(j);
					tv1.setText(item.optString("value"));
					// Highlights the value whose id equals this group's spec_id in goods_spec;
					// only groups 0 and 1 record it, so a third group is drawn but plays no part
					// in the lookup.
					if(item.optString("id").equals(goods_spec.optJSONObject(i).optString("spec_id"))){
						if(i==0){
							spec_str1 = item.optString("id");
						}else if(i==1){
							spec_str2 = item.optString("id");
						}
						//标记当前商品规格
						tv1.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
					}
					//如果存在第二个属性按钮
					if (j + 1 < len) {
						final JSONObject item2 = arr.optJSONObject(j + 1);
						if(item2.optString("id").equals(goods_spec.optJSONObject(i).optString("spec_id"))){
							if(i==0){
								spec_str1 = item2.optString("id");
							}else if(i==1){
								spec_str2 = item2.optString("id");
							}
							//标记当前商品规格
							tv2.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
						}
						tv2.setText(item2.optString("value"));
						// The tag holds the group index, not the value's position, so the click
						// knows whether to set spec_str1 or spec_str2 and which group to reset.
						tv2.setTag(i);
						tv2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int pos = (Integer)v.getTag();
								if(pos==0){
									spec_str1=item2.optString("id");
								}else if(pos==1){
									spec_str2=item2.optString("id");
								}
								//重置该组规格的样式
								clearSpecStyle(pos);
								//选中样式
								v.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
							}
						});
					} else {
						tv2.setVisibility(View.GONE);
					}
					tv1.setTag(i);
					tv1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (Integer)v.getTag();
							if(pos==0){
								spec_str1=item.optString("id");
							}else if(pos==1){
								spec_str2=item.optString("id");
							}
							//重置该组规格的样式
							clearSpecStyle((Integer)v.getTag());
							//选中样式
							v.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
						}
					});
					list.addView(good_specify_item_adapter);
				}

				attr_lin.addView(good_specify_adapter);
			}
		}
		if(spec_arr.length()==0){
			attr_lin_parent.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onPause() {
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(
					AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	/**
	 * Any touch that reaches the activity without being handled by a child view closes it with
	 * code 1 and an empty Intent, the same result as back.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		Intent in = new Intent();
		setResult(1, in);
		finish();
		return true;
	}
	
	@SuppressLint("NewApi") 
	public void clearSpecStyle(int pos) {
		// Resets every value in group pos, hidden tv2 views included, to the plain style; the
		// caller then highlights the clicked view, so one value per group appears selected.
		LinearLayout v = (LinearLayout) attr_lin.getChildAt(pos).findViewById(R.id.list);
			for (int j = 0; j < v.getChildCount(); j++) {
				TextView t = (TextView) v.getChildAt(j).findViewById(R.id.tv1);
				TextView t2 = (TextView) v.getChildAt(j).findViewById(R.id.tv2);
				t.setBackground(resource.getDrawable(R.drawable.good_specify_style));
				t2.setBackground(resource.getDrawable(R.drawable.good_specify_style));
			}
	}

	@Override
	public void onClick(View v) {
			if(v == confirm_btn){
				
				//新建数组，防止数据为空时出现空指针异常的情况
				if(spec_list1==null){
					spec_list1=new JSONArray();
				}
				
				// A later matching entry overwrites an earlier one; if none matches, goods_id
				// keeps its previous value, which is null on the first confirm.
				for(int i=0;i<spec_list1.length();i++){
					JSONObject tp = spec_list1.optJSONObject(i);
					if(spec_arr.length()==1){
						if(tp.optString("spec_id").equals(spec_str1)){
							goods_id = tp.optString("goods_id");
						}	
					}else if(spec_arr.length()==2){

						// With two groups spec_id has the form "a|b" in either order, e.g. ids 12
						// and 40 match "12|40" or "40|12"; any other group count leaves goods_id
						// unset.
						String spec_str = spec_str1+"|"+spec_str2;
						String spec_str_re = spec_str2+"|"+spec_str1;
						
						if(tp.optString("spec_id").equals(spec_str) || tp.optString("spec_id").equals(spec_str_re)){
							goods_id = tp.optString("goods_id");
						}
					}
				}
				
				Intent in = new Intent();
				// Read back from count_tv, which mirrors buy_num after every button press; it is
				// returned as a String extra, although it arrived as an int extra.
				buy_num=Integer.parseInt(count_tv.getText().toString());
				in.putExtra("goods_id", goods_id);
				in.putExtra("buy_num", String.valueOf(buy_num));
				setResult(1, in);
				finish();
			}else if(v == minus_btn){
				if(buy_num>1){
					buy_num--;
				}
				count_tv.setText(String.valueOf(buy_num));
				refreshTotalPrice();
			}else if(v == add_btn){
				buy_num++;
				count_tv.setText(String.valueOf(buy_num));
				refreshTotalPrice();
			}
	}
	
	/**
	 * Also returns code 1 with an empty Intent, so no goods_id or buy_num is passed.
	 */
	public void onBackPressed(){
		super.onBackPressed();
		Intent in = new Intent();
		setResult(1, in);
		finish();
	}
	
	void refreshTotalPrice(){
		// Multiplies quantity by unit price; e.g. buy_num 3 at 12.5 shows "￥37.5元".
		total_price = buy_num*goods_price;
		all_price.setText("￥"+total_price+"元");
	}

}
