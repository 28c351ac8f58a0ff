/*
 * Shows a choose-the-specification screen for one product: it takes spec groups, the current
 * selection, stock, price and quantity from the launching intent and returns a matching goods_id
 * plus a quantity. onCreate parses the JSON extras and wires the buttons, then initGoodSpecify
 * builds one row per spec group with its options laid out two per line. Option clicks and the
 * preselection write the chosen option id into spec_str1 (group 0) or spec_str2 (group 1), and
 * clearSpecStyle resets a group's highlight. On confirm, onClick looks up the pair of ids in
 * spec_list1 and finishes with result code 1.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.util.AnimationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GoodSpecifySelectBak extends Activity implements OnClickListener{
	Button add_btn;
	Button minus_btn;
	TextView count_tv;
	Button confirm_btn;
	TextView all_price;
	double total_price = 0;
	double goods_price;
	int buy_num = 1;
	SharedPreferences pre;
	SharedPreferences.Editor editor ;
	String good_id,user_id,action,spec_str1,spec_str2;
   View good_specify_adapter;
   View good_specify_item_adapter;
   LinearLayout attr_lin,attr_lin_parent;
   LayoutInflater inflater;
   Resources resource;
   JSONArray spec_arr,goods_spec,spec_list1;
   String goods_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_specify_layout);
		// Shares the same preference file as the other screens; user_id is read here but not sent
		// anywhere by this class.
		pre = getSharedPreferences("com_cj_qhyb_pref",Context.MODE_PRIVATE);
        editor = pre.edit();
        user_id = pre.getString("user_id", "");
        Intent intent = getIntent();
        good_id = intent.getStringExtra("good_id");
        action = intent.getStringExtra("action");
        attr_lin = (LinearLayout) findViewById(R.id.attr_lin);
        inflater = getLayoutInflater();
        resource= getResources();
        TextView goods_storage_tv = (TextView) findViewById(R.id.goods_storage_tv);
        // Shows the goods_storage extra in brackets; a missing extra prints as "null".
        goods_storage_tv.setText("(库存:"+intent.getStringExtra("goods_storage")+")");
        // Defaults to 1 when the caller sends no buy_num.
        buy_num = intent.getIntExtra("buy_num", 1);
        try {
            spec_arr = new JSONArray(intent.getStringExtra("spec_arr"));
            goods_spec  = new JSONArray(intent.getStringExtra("goods_spec"));
            spec_list1 = new JSONArray(intent.getStringExtra("spec_list1"));

			} catch (JSONException e) {
				e.printStackTrace();
		}
        Log.v("a","aaaaaaaaaaaaagoods_spec"+spec_arr+"-"+spec_list1);
        goods_price = Double.parseDouble(intent.getStringExtra("goods_price"));
        all_price = (TextView) findViewById(R.id.all_price);
        // Starts by showing the unit price alone, not multiplied by buy_num; the total only
        // appears after the first plus or minus click.
        all_price.setText("￥" + goods_price );
        
        count_tv = (TextView) findViewById(R.id.count_tv);
        count_tv.setText(String.valueOf(buy_num));
        add_btn = (Button) findViewById(R.id.add_btn);
        minus_btn = (Button) findViewById(R.id.minus_btn);
        confirm_btn = (Button) findViewById(R.id.confirm_btn);
        add_btn.setOnClickListener(this);
        minus_btn.setOnClickListener(this);
        confirm_btn.setOnClickListener(this);
        attr_lin_parent = (LinearLayout) findViewById(R.id.attr_lin_parent);
        initGoodSpecify();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * The index i of each spec group is reused as a view tag and as the child index inside
	 * attr_lin, so attr_lin must hold only these group rows and in spec_arr order for
	 * clearSpecStyle to reset the right group.
	 */
	public void initGoodSpecify(){
		//动态加载出对应的div
	    if(spec_arr.length()>0){
           for(int i=0;i<spec_arr.length();i++){
              final JSONObject json = spec_arr.optJSONObject(i);
              good_specify_adapter = inflater.inflate(R.layout.good_specify_adapter, null);
              TextView text = (TextView) good_specify_adapter.findViewById(R.id.text);
              LinearLayout list = (LinearLayout) good_specify_adapter.findViewById(R.id.list);
              text.setText(json.optString("name"));
              final JSONArray arr = json.optJSONArray("arr");
              int len = arr.length();
              // Steps by two so each inflated item row holds a pair of options; for example 5
              // options give rows (0,1), (2,3) and (4), and the last row hides tv2 because 5 is
              // not less than len.
              for(int j=0;j<arr.length();j = j+2){
                 good_specify_item_adapter = inflater.inflate(R.layout.good_specify_item_adapter, null);
                 final TextView tv1 = (TextView) good_specify_item_adapter.findViewById(R.id.tv1);
                 final TextView tv2 = (TextView) good_specify_item_adapter.findViewById(R.id.tv2);
                 final JSONObject item = arr.optJSONObject(j);
                 tv1.setText(item.optString("value"));
                 // Preselects the option whose id equals goods_spec[i].spec_id; goods_spec is read
                 // by the same index as spec_arr, so both arrays must list groups in the same
                 // order.
                 if(item.optString("id").equals((goods_spec.optJSONObject(i)).optString("spec_id"))){
                	 // Only the first two groups are recorded; a third group can still be
                	 // highlighted but its id is never stored or used by confirm.
                	 if(i == 0){
                		 spec_str1 = item.optString("id");
                	 }else if(i==1){
                		 spec_str2 = item.optString("id");
                	 }
                	 tv1.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
                 }
                 if(j+1<len){
                	 final JSONObject item2 = arr.optJSONObject(j+1);
                     if(item2.optString("id").equals((goods_spec.optJSONObject(i)).optString("spec_id"))){
                    	 if(i == 0){
                       		 spec_str1 = item2.optString("id");
                       	 }else if(i==1){
                       		 spec_str2 = item2.optString("id");
                       	 }
                    	 tv2.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
                     }
                     tv2.setText(item2.optString("value"));
                     // Tags the view with its group index, not its option index, so the click
                     // handler knows which spec_str field and which group to reset.
                     tv2.setTag(i);
                     tv2.setOnClickListener(new OnClickListener(){
                     	@Override
                     	public void onClick(View v) {
                     		int pos = (Integer)v.getTag();
                     		if(pos == 0){
                      		 spec_str1 = item2.optString("id");
                      	 }else if(pos==1){
                      		 spec_str2 = item2.optString("id");
                      	 }
                     	  // Resets every option in this group first, then highlights the clicked
                     	  // view, so exactly one option per group shows the selected shape.
                     	  clearSpecStyle(pos);
                          v.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
                     	}}
                     );
                }else{
                	tv2.setVisibility(View.GONE);
                }
                tv1.setTag(i);
                tv1.setOnClickListener(new OnClickListener(){
                 @Override
                 public void onClick(View v) {
                	 int pos = (Integer)v.getTag();
              		if(pos == 0){
               		 spec_str1 = item.optString("id");
               	 }else if(pos==1){
               		 spec_str2 = item.optString("id");
               	 }
                  // Same reset-then-highlight order as the tv2 handler, using the group index
                  // stored in the tag.
                  clearSpecStyle((Integer)v.getTag());
                  v.setBackground(resource.getDrawable(R.drawable.good_specify_shape));
                 }}
                );
                list.addView(good_specify_item_adapter);
              }
              attr_lin.addView(good_specify_adapter);
           }
        } 
	    // With no spec groups the whole attribute area is hidden, leaving only the quantity
	    // controls.
	    if(spec_arr.length()==0){
	    	attr_lin_parent.setVisibility(View.GONE);
	    }
	}

	@Override
	protected void onPause() {
		// Applies a pending pair of transition animations from AnimationUtil only when both
		// resources are set, then calls AnimationUtil.clear().
		if(AnimationUtil.ANIM_IN!=0&&AnimationUtil.ANIM_OUT!=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
	    	AnimationUtil.clear();
		}
		
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	   
		   // Any touch that reaches the activity itself, rather than a button or option, closes
		   // the screen with result code 1 and an intent with no extras, so the caller gets no
		   // goods_id.
		   Intent in = new Intent();
		   setResult(1, in);
           finish();
	    return true;
	}
	
	@SuppressLint("NewApi")
	public void clearSpecStyle(int pos){
		LinearLayout v = (LinearLayout) attr_lin.getChildAt(pos).findViewById(R.id.list);
    	for(int j=0;j<v.getChildCount();j++){
    		TextView t =  (TextView) v.getChildAt(j).findViewById(R.id.tv1);
    		TextView t2 = (TextView) v.getChildAt(j).findViewById(R.id.tv2);
    		t.setBackground(resource.getDrawable(R.drawable.good_specify_style));
    		t2.setBackground(resource.getDrawable(R.drawable.good_specify_style));
    	}
	}

	@Override
	public void onClick(View v) {
		if(v == confirm_btn){
			// Builds both orders of the two chosen ids, e.g. spec_str1 "12" and spec_str2 "34"
			// give "12|34" and "34|12", so spec_list1 entries match whichever order they are
			// stored in; with one group the second part is the text "null".
			String spec_str = spec_str1+"|"+spec_str2;
			String spec_str_re = spec_str2+"|"+spec_str1;
		    if(spec_list1 == null){
			 spec_list1 = new JSONArray();
		    }
			// Every entry is checked and the last match wins; with no match goods_id keeps its
			// earlier value, which is null before any match.
			for(int i=0;i<spec_list1.length();i++){
				JSONObject tp = spec_list1.optJSONObject(i);
				Log.v("a","aaaaaaaaaaaatp"+tp+"--"+spec_str);
				if(tp.optString("spec_id").equals(spec_str)||tp.optString("spec_id").equals(spec_str_re)){
					Log.v("a","aaaaaaaaaaaaaaok");
					goods_id = tp.optString("goods_id");
				}
			}
			Intent in = new Intent();
			// Reads the quantity back from the displayed text rather than trusting the field, and
			// sends it as a String extra.
			buy_num = Integer.parseInt(count_tv.getText().toString());
			Log.v("a","aaaaaaabuy_num"+buy_num);
			in.putExtra("goods_id", goods_id);
			in.putExtra("buy_num", String.valueOf(buy_num));
			setResult(1, in);
            finish();
		}else if (v == minus_btn) {
			// Keeps the quantity at 1 or more; the plus button has no upper bound here.
			if (buy_num > 1) {
				buy_num--;
			}
			count_tv.setText(String.valueOf(buy_num));
			refreshTotalPrice();
		} else if (v == add_btn) {
			buy_num++;
			count_tv.setText(String.valueOf(buy_num));
			refreshTotalPrice();
		}
	}

	@Override
    public void onBackPressed() {  
        super.onBackPressed();  
        Intent in = new Intent();
        setResult(1, in);
        finish();
    }  

	void refreshTotalPrice() {
		// For example buy_num 3 and goods_price 20.0 give "￥60.0元"; Java's double formatting is
		// shown as is, without rounding.
		total_price = buy_num * goods_price;
		all_price.setText("￥" + total_price + "元");
	}
}
