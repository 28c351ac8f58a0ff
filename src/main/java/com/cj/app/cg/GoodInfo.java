/*
 * Shows one product's detail screen and drives its buy, cart, favorite, review and points-exchange
 * actions. onCreate lays out the views and calls InitActivity, which posts a goods_detail request
 * on a worker thread. The three Runnable classes each post a request, store the parsed reply in a
 * shared field and send a Message whose what code comes from the request map's "what" entry.
 * mHandler then dispatches on that code, on the UI thread, to draw the detail or comments, update
 * the favorite icon, cart count or exchange result. Because commonThread reads params and writes
 * ret, each such request must be handled before the next one replaces those fields.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.FlashAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.Sys_Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodInfo extends Activity implements View.OnClickListener{

	/**
	 * Only "credit_exchange" changes the layout; a missing extra becomes "" so equals() calls stay
	 * null-free.
	 */
	String action;//调用来源
	/**
	 * Side of each square recommendation image and width of its title, set once in onCreate.
	 */
	int recommend_img_width;//推荐图片的宽度
	TextView page_name;
	float screen_width,screen_height;
	/**
	 * Index of the picture page last selected, kept by MyPageChangeListener.
	 */
	int currentItem = 0; // 当前图片的索引号
	
	/**
	 * Loaded from shop_car_shake and played on the cart button after a successful add.
	 */
	Animation shake;//购物车动画
	View good_comment_adapter,good_basic_adapter,recommend_view;
	LayoutInflater inflater;
	AsyncImageLoad asyncImageLoad;
	
	Intent intent;
	/**
	 * The five indicator dots under the picture pager; their count caps how many pictures are
	 * shown.
	 */
	private List<View> dots;//小点的
	Handler mHandler;
	
	/**
	 * Holds user_id and the request key sent with cart and favorite requests.
	 */
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	RelativeLayout shopcar_btn,cod_product_vp_rel;
	LinearLayout recommend_lin;
	
	TextView cod_product_price_old_tv,cod_review_more_tv,cod_product_title,cod_product_price_tv,shopname_tv;
	Button shopcar_count_tip,cod_attr_btn;
	ImageView return_btn,goods_collect_btn,fly_goods_img;
	 
	Context context;
	ProgressDialog dialog;
	ToastView loading_toast;
	
	MyDialog mydialog;//商品兑换时的弹出框
	/**
	 * Blocks a second exchange submit until handler case 0, 2 or 4 sets it back to true.
	 */
	Boolean canClick = true;
	
	LinearLayout cod_review_load_lin;//评价加载提示
	LinearLayout cod_product_detail_text_lin;
	LinearLayout cod_review_more_lin;
	LinearLayout cod_review_listview;//评价列表
	LinearLayout cod_review_lin;//顾客评价外层
	LinearLayout cod_exchange_btn;//积分兑换按钮

	/**
	 * goods_id can change after onActivityResult when the spec screen answers with another goods
	 * id.
	 */
	String other_id,user_id,goods_id,goods_siteurl;
	
	JSONArray res,good_comments,spec_arr,spec_list1;//参数列表，商品评论列表 ，规格对应表，数据表
	JSONArray goods_spec,good_properties,recommend_goods,good_pictures ;	
	FlashAdapter flash_adapter;
	
	/**
	 * Both set in DrawDetail; shop_data stays null when the reply has no store_info.
	 */
	public JSONObject good_data,shop_data;//商品数据
	/**
	 * Each worker thread writes only its own reply field: cart_ret, add_car_ret, or ret for
	 * commonThread.
	 */
	JSONObject extra_json,cart_ret,add_car_ret;
	
	/**
	 * Reply of commonThread; DrawDetail replaces it with its own "datas" object.
	 */
	JSONObject ret ;//请求返回数据
	/**
	 * Request map read by commonThread when it runs: "what" picks the handler case and "method2"
	 * is passed to DataService.AjaxPost.
	 */
	HashMap<String,String> params = new HashMap<String,String>();//请求参数
	HashMap<String,String> add_car_params , cart_params,object_params;
	String method="";
	ViewPager viewPager; //对应的viewPager
	/**
	 * Next review page to fetch; getComment uses it and then adds one.
	 */
	int page=1;
	/**
	 * Quantity chosen on the spec screen, shown in the spec text and sent as the cart quantity.
	 */
	int buy_num=1,goods_storage;
	double goods_price;
	/**
	 * Set for request code 3 so handler case 2 opens the cart instead of playing the add
	 * animation.
	 */
	Boolean ifBuyNow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this screen with ExitApplication before anything else runs.
		ExitApplication.getInstance().addActivity(this); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_info);
		intent = getIntent();
		action = intent.getStringExtra("action");
		if(action==null)
			action="";
		inflater = getLayoutInflater();
		goods_id = intent.getStringExtra("goods_id");//从intent接收商品id
		context = GoodInfo.this;
		//设定sharedPreferences
		pre=getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE); 
		editor = pre.edit();
		
		screen_width = Sys_Config.getScreenWidth(this);
	 	// Pager is nearly square, e.g. a width of 1080 px gives 0.975 × 1080 = 1053 px.
	 	float pager_height = 0.975f*screen_width;//viewPager的高
		user_id = pre.getString("user_id", "");
		
		page_name = (TextView)this.findViewById(R.id.page_name);
		page_name.setText("商品详情"); 
		
		goods_collect_btn = (ImageView)this.findViewById(R.id.goods_collect_btn);
		goods_collect_btn.setVisibility(View.VISIBLE);
		goods_collect_btn.setOnClickListener(this);
		
		shopname_tv = (TextView)this.findViewById(R.id.shopname_tv);
		cod_product_vp_rel = (RelativeLayout)this.findViewById(R.id.cod_product_vp_rel);
		shake = AnimationUtils.loadAnimation(this, R.anim.shop_car_shake);
				
		//导航圆点
		dots = new ArrayList<View>();
		dots.add(this.findViewById(R.id.v_dot0));
		dots.add(this.findViewById(R.id.v_dot1));
		dots.add(this.findViewById(R.id.v_dot2));
		dots.add(this.findViewById(R.id.v_dot3));
		dots.add(this.findViewById(R.id.v_dot4));
		
		//viewpager
		viewPager = (ViewPager) findViewById(R.id.codDetailPager); 
		viewPager.getLayoutParams().height = (int)pager_height;
		flash_adapter = new FlashAdapter(this,screen_width,pager_height);
		viewPager.setAdapter(flash_adapter); 
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		cod_product_title = (TextView)this.findViewById(R.id.cod_product_title);
		cod_product_price_tv = (TextView)this.findViewById(R.id.cod_product_price_tv);
		cod_product_price_old_tv = (TextView)this.findViewById(R.id.cod_product_price_old_tv);
		// Strike-through marks the market price as the old price.
		cod_product_price_old_tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		cod_product_price_old_tv.getPaint().setAntiAlias(true);//设置抗锯齿
		
		cod_review_lin = (LinearLayout)this.findViewById(R.id.cod_review_lin);
		cod_review_listview = (LinearLayout)this.findViewById(R.id.cod_review_listview);
		cod_review_more_lin = (LinearLayout)this.findViewById(R.id.cod_review_more_lin);
		cod_review_load_lin = (LinearLayout)this.findViewById(R.id.cod_review_load_lin);
		cod_review_more_lin.setOnClickListener(this);
		
		cod_review_more_tv  = (TextView)this.findViewById(R.id.cod_review_more_tv);
		cod_product_detail_text_lin = (LinearLayout)this.findViewById(R.id.cod_product_detail_text_lin);
		

		cod_attr_btn = (Button)this.findViewById(R.id.cod_attr_btn);
		cod_attr_btn.setOnClickListener(this);
		shopcar_count_tip = (Button)this.findViewById(R.id.shopcar_count_tip);
		shopcar_btn = (RelativeLayout)this.findViewById(R.id.shopcar_btn);
		shopcar_btn.setOnClickListener(this);
		fly_goods_img = (ImageView)this.findViewById(R.id.fly_goods_img);
	    // The cast applies before the halving, so the division is integer: with 54 dp = 162 px on
	    // a 1080 px screen, (1080 − 162) / 2 = 459 px.
	    recommend_img_width = (int) (screen_width - Sys_Config.dip2px(GoodInfo.this, 54) )/2;
	    cod_exchange_btn = (LinearLayout)this.findViewById(R.id.cod_exchange_btn);
	    //兑换调用
	    if(action.equals("credit_exchange")){
	    	cod_attr_btn.setVisibility(View.GONE);
	    	LinearLayout btn_lin = (LinearLayout)this.findViewById(R.id.btn_lin);
	    	btn_lin.setVisibility(View.GONE);
	    	cod_exchange_btn.setVisibility(View.VISIBLE);
	    	LinearLayout nomarl_good_lin = (LinearLayout)this.findViewById(R.id.nomarl_good_lin);
		    nomarl_good_lin.setVisibility(View.GONE);
	    }
	    // Called last so every view the reply is drawn into is already found.
	    this.InitActivity();//进入界面调用
	}
	
	@Override
	public void onResume(){
		//随时更新购物车商品种类
		
		user_id = pre.getString("user_id", "");
		// user_id is read again on each resume, and the cart count (what 5, handler case 5) is
		// asked only when it is non-empty.
		if(!user_id.equals("")){
			cart_params = new HashMap<String,String>();
			cart_params.put("what", "5");
			cart_params.put("method2", "act=goods&op=queryCartNum");
			cart_params.put("member_id", user_id);
			new Thread(new updateCartNumThread()).start();//用于更新购物车中的商品种类
		}
		
		super.onResume();
	}
	@Override
	public void onPause(){ 
		// Screens opened from here call AnimationUtil.setLayout first; that pair is applied to
		// this transition only when both values are non-zero, then cleared.
		if(AnimationUtil.ANIM_IN!=0&&AnimationUtil.ANIM_OUT!=0){
 		super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);//使用通用的切换模式，定义见AnimationUtil
 		AnimationUtil.clear();
 		}
 		super.onPause();
 	}	
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes; the transition set after it makes the screen slide
		// back out.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closing the spec popup by a tap outside it answers no buy_num: nothing to do then.
		if(data!=null && data.getStringExtra("buy_num")!=null){
			// Codes 1, 2 and 3 are the spec screen opened from the spec button, addShopCar and
			// buyNow; all three first take the new quantity and spec.
			switch(requestCode){ 
			case 1:
			case 2:
			case 3://接收商品规格参数变化的响应信息
				String g_id = data.getStringExtra("goods_id");
				if(g_id==null)
					g_id = "";
				// buy_num must be a decimal integer string, since parseInt throws on anything
				// else.
				buy_num = Integer.parseInt(data.getStringExtra("buy_num"));
				
				// A different non-empty id reloads the whole detail for that spec, e.g. "10"
				// answered by "12"; an empty id leaves goods_id as it was and redraws nothing.
				if(!g_id.equals(goods_id)){
					if(!g_id.equals("")){
						  goods_id = g_id;
				  		  this.InitActivity();//用于更新界面
					}
				} else{
					this.DrawGoodsSpecText();//选择更改了商品规格属性
				}
				
				break;
			}

			//加入购物车
			if(requestCode == 2){
				ifBuyNow= false;
				add_car_params = new HashMap<String,String>();
				add_car_params.put("what", "2");
				add_car_params.put("method2", "act=member_cart");
				add_car_params.put("op", "cart_add");
				add_car_params.put("key", pre.getString("key", ""));
				add_car_params.put("goods_id", goods_id);
				add_car_params.put("quantity", String.valueOf(buy_num));
 				new Thread(new addCarThread()).start();//加入购物车
			}else if(requestCode==3){
				ifBuyNow= true;//立即购买
				add_car_params = new HashMap<String,String>();
				add_car_params.put("what", "2");
				add_car_params.put("method2", "act=member_cart");
				add_car_params.put("op", "cart_add");
				add_car_params.put("key", pre.getString("key", ""));
				add_car_params.put("goods_id", goods_id);
				add_car_params.put("quantity", String.valueOf(buy_num));
 				new Thread(new addCarThread()).start();//加入购物车
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	 
     /**
      * Same exit as the back button: finish, then slide out.
      */
     public void return_back(View v)//通用的返回按钮
	{		
    	finish();
    	overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out); 
	}
    
    public void InitActivity(){ //初始化界面
    	// Modal, non-cancelable progress dialog; handler case 1 or 0 cancels it.
    	dialog = ProgressDialog.show(GoodInfo.this, "", "请稍候....", true, false);
		params = new HashMap<String,String>();		
		// what 1 makes handler case 1 call DrawDetail with this reply.
		params.put("what", "1");
		params.put("method2", "act=goods");
		params.put("op", "goods_detail");
		params.put("goods_id",goods_id);
		params.put("member_id", user_id);
 		new Thread(new commonThread()).start();//启动线程，从api获取详情数据
    }
    
    public void DrawDetail(){
    	//接收详情的getJSON
    	ret = ret.optJSONObject("datas"); 
    	goods_siteurl = ret.optString("goods_siteurl");
    	//用于设置点击收藏时的状态
    	if(ret.optString("has_collect").equals("1")){
    		goods_collect_btn.setImageResource(R.drawable.goods_collect_btn2);
    	}
    	good_data = ret.optJSONObject("goods_info");//商品data
    	// optString gives "" for an absent field, so a reply without goods_state closes the
    	// screen.
    	if(good_data.optString("goods_state").equals("")){
    		Toast.makeText(context, "商品不存在或已下架", Toast.LENGTH_LONG).show();
    		finish();
    		return ;
    	}
		
    	shop_data  = ret.optJSONObject("store_info");
    	// optInt and optDouble give 0 and NaN when the field is absent.
    	this.goods_storage = good_data.optInt("goods_storage");
    	this.goods_price = good_data.optDouble("goods_price");
    	this.goods_spec = good_data.optJSONArray("goods_spec"); 
    	this.good_pictures = ret.optJSONArray("goods_image");//图片列表
    	this.spec_arr = good_data.optJSONArray("spec_arr");
    	this.spec_list1 = ret.optJSONArray("spec_list1");
    	if(shop_data!=null){
    		shopname_tv.setText(""+shop_data.optString("store_name"));//设置店铺名字
    	}
    	
    	JSONArray goods_recommend = ret.optJSONArray("goods_commend_list");//推荐列表
    	
    	cod_product_title.setText(good_data.optString("goods_name"));
		cod_product_price_tv.setText("￥"+good_data.optString("goods_price"));
		cod_product_price_old_tv.setText("￥"+good_data.optString("goods_marketprice"));
		// The check compares text, so "99.00" and "99.00" hide the old price but "99" and "99.00"
		// keep it.
		if(good_data.optString("goods_price").equals(good_data.optString("goods_marketprice"))){
			cod_product_price_old_tv.setVisibility(View.GONE); 
		}

		// Replacing null keeps length() safe and makes String.valueOf send "[]" to the spec screen
		// instead of "null".
		if(spec_arr==null){
			spec_arr = new JSONArray();
		} 
		if(spec_arr.length()==0){
			cod_attr_btn.setVisibility(View.GONE); 
		} else{
			this.DrawGoodsSpecText(); 
		}
		
		// Each picture turns on one of the five dots in dots, so at most the first five are shown.
		if(good_pictures.length()>=1){
			cod_product_vp_rel.setVisibility(View.VISIBLE);
			// Clearing first keeps a reload for another goods_id from appending to the old
			// pictures.
			flash_adapter.emptyList();
			for(int i=0;i<good_pictures .length() && i<dots.size();i++){
				dots.get(i).setVisibility(View.VISIBLE); 
				flash_adapter.addObject(good_pictures.optJSONObject(i));
			} 
			// The first picture also fills the image that flies to the cart in Scale_Translate.
			AsyncImageLoad img_load = new AsyncImageLoad(this, fly_goods_img);
			img_load.loadImage(good_pictures.optJSONObject(0).optString("image"));
		}
		
		JSONArray good_properties = good_data.optJSONArray("goods_attr");//商品属性列表
		//商品属性添加到页面
		
		if(good_properties.length()>0){
			// Old attribute rows are removed only when the new list has rows.
			cod_product_detail_text_lin.removeAllViews();
			for(int i = 0;i<good_properties.length();i++){ 
				good_basic_adapter = inflater.inflate(R.layout.good_basic_adapter, null); 
				
				TextView attr_common_name = (TextView)good_basic_adapter.findViewById(R.id.attr_common_name);
				TextView attr_common_value = (TextView)good_basic_adapter.findViewById(R.id.attr_common_value);  
				JSONObject item = good_properties.optJSONObject(i);
				attr_common_name.setText(item.optString("name")+":");
				attr_common_value.setText(item.optString("value"));
				
				cod_product_detail_text_lin.addView(good_basic_adapter);
			}
		}
		
		//添加推荐商品
		recommend_lin = (LinearLayout)this.findViewById(R.id.recommend_lin);
		// Cleared on each draw so a reload does not stack two sets of recommendations.
		recommend_lin.removeAllViews();
		recommend_lin.setOrientation(LinearLayout.HORIZONTAL);
		int padding = Sys_Config.dip2px(this, 10);
		for(int i=0;i<goods_recommend.length();i++){
			JSONObject tp  = goods_recommend.optJSONObject(i);
			recommend_view = inflater.inflate(R.layout.good_recommend_adapter, null);
			
			recommend_view.setPadding(0, 0, padding, padding);
			// Each view carries its own JSON in its tag, so the click listener reads goods_id from
			// the tapped view.
			recommend_view.setTag(tp);
			ImageView image = (ImageView)recommend_view.findViewById(R.id.image);
			asyncImageLoad = new  AsyncImageLoad(image);
			asyncImageLoad.loadImage(tp.optString("goods_image_url"));
			image.getLayoutParams().height = recommend_img_width;
			image.getLayoutParams().width = recommend_img_width;
			
			TextView title = (TextView)recommend_view.findViewById(R.id.goods_name);
			title.getLayoutParams().width = recommend_img_width;
			title.setText(tp.optString("goods_name"));
			
			TextView price = (TextView)recommend_view.findViewById(R.id.price);
			price.setText("¥"+tp.optString("goods_price"));
			
			recommend_lin.addView(recommend_view);
			
			// Opens a new GoodInfo on top of this one for the recommended goods, with the
			// push-left transition applied in onPause.
			recommend_view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					JSONObject t = (JSONObject)v.getTag();
					Intent intent = new Intent(context,GoodInfo.class);
					intent.putExtra("goods_id", t.optString("goods_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			});
		}
    }
       
    /**
     * Builds "规格:" plus each spec name and two spaces, then the quantity; specs "red" and "XL"
     * with buy_num 2 give "规格:red  XL  2件". goods_spec must already be set by DrawDetail.
     */
    public void DrawGoodsSpecText(){
    	if(this.goods_spec.length()>0){
        	String goods_spec_str = "规格:";  
        	for(int i=0;i<this.goods_spec.length();i++){
        		goods_spec_str +=  this.goods_spec.optJSONObject(i).optString("name")+"  ";
        	}
            goods_spec_str += String.valueOf(buy_num)+"件";
            cod_attr_btn.setText(goods_spec_str); 
        	}
    }
    
 	//评论-载入评论列表
	public void DrawGoodComment(){
		// Called from handler case 6 with ret holding the review reply.
		cod_review_load_lin.setVisibility(View.GONE);
		good_comments = ret.optJSONObject("datas").optJSONArray("data_list");
		// Rows are appended without clearing, so successive pages pile up in the list.
		for(int i=0;i<good_comments .length();i++){
			try { 
				good_comment_adapter = inflater.inflate(R.layout.good_comment_adapter, null);
				
				ImageView user_icon = (ImageView)good_comment_adapter.findViewById(R.id.user_icon);
				
				// getString throws when a field is missing; the catch then skips that row because
				// addView comes after.
				JSONObject item = good_comments.getJSONObject(i);
				asyncImageLoad= new AsyncImageLoad(user_icon);
				asyncImageLoad.loadImage(item.optString("member_avatar"));
				
				TextView cod_review_item_nick = (TextView)good_comment_adapter.findViewById(R.id.cod_review_item_nick);
				TextView cod_review_item_time = (TextView)good_comment_adapter.findViewById(R.id.cod_review_item_time);
				TextView cod_review_item_content = (TextView)good_comment_adapter.findViewById(R.id.cod_review_item_content);
 				cod_review_item_nick.setText(item.getString("geval_frommembername").toString());
				cod_review_item_time.setText(item.getString("geval_addtime2").toString());
				cod_review_item_content.setText(item.getString("geval_content").toString());
				
				cod_review_listview.addView(good_comment_adapter);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cod_review_more_lin.setVisibility(View.VISIBLE);
		// Only an empty page changes the text; tapping the row again still asks for the next page.
		if(good_comments.length()==0){
			cod_review_more_tv.setText("没有更多评论了!");
		}
	}

	/**
	 * Passes the current quantity, stock, price and spec arrays to the spec screen; String.valueOf
	 * turns each array into JSON text, or "null" when unset. Code 2 adds to the cart when the
	 * screen answers.
	 */
	public void addShopCar(View v){//添加到购物车 
		if(Common.CheckIfLogin(context)){//是否已经登陆
			intent = new Intent(this,GoodSpecifySelect.class);
			intent.putExtra("buy_num", buy_num);
			intent.putExtra("goods_storage", String.valueOf(goods_storage));
			intent.putExtra("goods_price", String.valueOf(goods_price));
			intent.putExtra("spec_arr", String.valueOf(spec_arr));//新规格集合 
			intent.putExtra("goods_spec", String.valueOf(goods_spec));//规格集合
			intent.putExtra("spec_list1", String.valueOf(spec_list1));
	 		startActivityForResult(intent,2);//开启选择规格界面
		}
	}
	
	/**
	 * Same request as addShopCar but with code 3, which adds to the cart and then opens it.
	 */
	public void buyNow(View v){
		if(Common.CheckIfLogin(context)){//是否已经登陆
			intent = new Intent(this,GoodSpecifySelect.class);
			intent.putExtra("buy_num", buy_num);
			intent.putExtra("goods_storage", String.valueOf(goods_storage));
			intent.putExtra("goods_price", String.valueOf(goods_price));
			intent.putExtra("spec_arr", String.valueOf(spec_arr));//新规格集合
			intent.putExtra("goods_spec", String.valueOf(goods_spec));//规格集合
			intent.putExtra("spec_list1", String.valueOf(spec_list1));
	 		startActivityForResult(intent,3);//开启选择规格界面
		}
	
	}
	
	/**
	 * Builds the exchange popup; on submit it checks a name of at least two characters and a
	 * mobile number accepted by Common.isMobileNum before sending.
	 */
	public void goodsExchange(View v){//兑换部分
		 if(Common.CheckIfLogin(context)){
		     View dialog_view = inflater.inflate(R.layout.goods_exchange_pop_box, null); 
		     
		     final Button tijiao = (Button)dialog_view.findViewById(R.id.tijiao);  
		     final EditText point_buyertruename = (EditText)dialog_view.findViewById(R.id.point_buyertruename);  
		     final EditText point_buyermobile = (EditText)dialog_view.findViewById(R.id.point_buyermobile);  
		      
		     tijiao.setOnClickListener(new View.OnClickListener(){//提交兑换信息
		    	 public void onClick(View v){
		    		
		    		 String truename = point_buyertruename.getText().toString();
		    		 String mobile = point_buyermobile.getText().toString();
		    		 if(canClick){
		    			 if(truename.length()<2){
		    				 Toast.makeText(context, "姓名长度至少2位", Toast.LENGTH_SHORT).show();
		    			 } else if(!Common.isMobileNum(mobile)){
		    				 Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
		    			 } else {
		    				 // Cleared before the request so further taps do nothing until the
		    				 // handler answers.
		    				 canClick = false;
		    				 //向网络发出请求，完成商品的兑换 
		    				 params = new HashMap<String,String>();
		    	     		 // what 4 makes handler case 4 show the exchange result.
		    	     		 params.put("what", "4");
		    	     		 params.put("method2", "act=goods&op=pointsgoods_add");
		    	     		 params.put("member_id", pre.getString("user_id", ""));
		    	     		 params.put("goods_id", goods_id);
		    	     		 params.put("point_buyertruename", truename);
		    	     		 params.put("point_buyermobile", mobile);
		    	     		 // The dialog is shown before the thread starts so the handler's
		    	     		 // cancel finds it.
		    	     		 dialog = ProgressDialog.show(GoodInfo.this, "", "请稍后....", true, false);
		    	     		 new Thread(new commonThread()).start();
		    	     		 mydialog.closeDialog();
		    			 }
				     }
		    	 }
		     });

			 // The submit listener reads this field only when tapped, so it closes this dialog.
			 mydialog = new MyDialog(this);
 		     int pop_height = (int)(screen_height / 2.5D);
 		     // Popup width is the screen width minus 40 dp.
 		     int pop_width_width = (int)screen_width - Sys_Config.dip2px(context, 40);
 		     mydialog.initDialog(dialog_view, pop_width_width, 0);
 		     
		 }
	}
	
	/**
	 * Opens the full description screen for the current goods_id.
	 */
	public void webDetailClick(View v){
		Intent intent = new Intent(this,GoodsDescActivity.class);
		intent.putExtra("goods_id", goods_id);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	
	public void goShopInfo(View v){
		// A reply without store_info names no shop to open.
		if(shop_data==null){
			return;
		}
		intent = new Intent(this,ShopInfo.class);
		// The shop screen gets the store_id from the detail reply's store_info.
		intent.putExtra("shop_id", shop_data.optString("store_id"));
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
        startActivity(intent);
	}
    

	public void reviewClick(View v){
		// First opening with page still 1 hides the more row and fetches page 1; later openings
		// only show the rows already loaded.
		if(cod_review_lin.getVisibility()==View.GONE){
			cod_review_lin.setVisibility(View.VISIBLE);
			if(page==1){
				cod_review_more_lin.setVisibility(View.GONE);
				this.getComment();
			}
		}else{
			cod_review_lin.setVisibility(View.GONE);
		}
	}
    
    //获取评论
    public void getComment(){
 		// what 6 sends the reply to DrawGoodComment; no progress dialog is shown for reviews.
 		params = new HashMap<String,String>();
 		params.put("what", "6");
 		params.put("method2", "act=goods&op=goodseval_list");
 		params.put("goods_id", goods_id);   
 		
 		// curpage carries the page number and "page" carries the page size; the first call asks
 		// curpage 1 and leaves page at 2.
 		params.put("curpage",String.valueOf(page));
 		params.put("page",String.valueOf(Sys_Config.pageSize)); 
 		page +=1;
 		new Thread(new commonThread()).start();
    }
    
    public void commonInfoClick(View v){
    	// Toggles the attribute list drawn in DrawDetail.
    	if(cod_product_detail_text_lin.getVisibility()== View.GONE){
    		cod_product_detail_text_lin.setVisibility(View.VISIBLE);
    	}else{
    		cod_product_detail_text_lin.setVisibility(View.GONE); 
    	}
    }
       
    public void KefuConsult(View v){//商品咨询
    	if(Common.CheckIfLogin(context)){ 
    	 
    		// Without a shop or with an empty contact list there is no one to ask.
    		JSONArray kefu_json = shop_data==null ? null : shop_data.optJSONArray("store_presales");
    		String qq="";
    		if(kefu_json!=null && kefu_json.length()>0){ 
    		// Chat opens only when the app with package com.tencent.mobileqq is installed; the
    		// first presales entry's "num" becomes the uin in the mqqwpa URL opened through
    		// ACTION_VIEW.
    		if(Common.isAppInstall(context, "com.tencent.mobileqq")){
    			qq = kefu_json.optJSONObject(0).optString("num");
    			if(qq.equals("")){
    				Toast.makeText(context, "该店铺未添加客服", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			String url="mqqwpa://im/chat?chat_type=wpa&uin="+qq+"&version=1";   
    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));    		
    		}else{
    			Toast.makeText(context, "请先安装手机qq", Toast.LENGTH_SHORT).show();
    		}
    		
    		}else{
    			Toast.makeText(context, "该店铺未添加客服", Toast.LENGTH_SHORT).show();
    		} 
    	} 
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
			intent = new Intent(context,WebInfo.class);
			intent.putExtra("web_data",  res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			break;
		// Code 1 only updates quantity and spec text, or reloads on a new goods_id; no cart
		// request follows.
		case R.id.cod_attr_btn:
	    	Intent intent = new Intent(this,GoodSpecifySelect.class);
			intent.putExtra("buy_num", buy_num);
			intent.putExtra("goods_storage", String.valueOf(goods_storage));
			intent.putExtra("goods_price", String.valueOf(goods_price));
			intent.putExtra("spec_arr", String.valueOf(spec_arr));//新规格集合
			intent.putExtra("goods_spec", String.valueOf(goods_spec));//规格集合
			intent.putExtra("spec_list1", String.valueOf(spec_list1));
	 		startActivityForResult(intent,1);//开启选择规格界面
			
			break;
		// Each tap fetches the next review page.
		case R.id.cod_review_more_lin:
			this.getComment();//获取评论
			break;
		case R.id.shopcar_btn://进入购物车界面
	    	intent = new Intent(this,ShoppingCart.class);
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			intent.putExtra("action", "GoodInfo");
	    	startActivity(intent);
			break;
		// what 3 sends the reply to handler case 3, where has_collect decides both the toast and
		// the icon.
		case R.id.goods_collect_btn:
			if(Common.CheckIfLogin(context)){
				params = new HashMap<String,String>();
	    		params.put("what", "3");
	    		params.put("method2", "act=member_favorites&op=favorites_add");
	    		params.put("key", pre.getString("key", ""));
	    		params.put("goods_id", goods_id);
	    		new Thread(new commonThread()).start();
			}
			break;
		default:
			break;
		}
		
	}
	 
	//购物车动画
	public void Scale_Translate(){
		// Over one second the image shrinks to 30%, fades out and moves 90% of the parent's width
		// and height toward the bottom-right, where the cart button is placed.
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f);
		scaleAnimation.setDuration(1000);//设置持续时间
		animationSet.addAnimation(scaleAnimation);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
		alphaAnimation.setDuration(1000);//设置持续时间
		animationSet.addAnimation(alphaAnimation);
		
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,0.9f,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,0.9f);  
		translateAnimation.setDuration(1000);//设置持续时间
		// The image shows only during the flight; the listener below hides it at the end.
		fly_goods_img.setVisibility(View.VISIBLE);
		animationSet.addAnimation(translateAnimation);
		fly_goods_img.startAnimation(animationSet);
		
		translateAnimation.setAnimationListener(new Animation.AnimationListener(){ 
			public void onAnimationStart(Animation animation){  
			} 
			public void onAnimationRepeat(Animation animation){
			}
			public void onAnimationEnd(Animation animation){ 
				fly_goods_img.setVisibility(View.GONE);
			}
		}); 
	}
 
	/**
	 * Posts add_car_params and keeps the reply in add_car_ret; any failure, network or JSON, sends
	 * what 0 instead.
	 */
	class addCarThread implements Runnable{
		public void run(){
			try {
				add_car_ret = new JSONObject(DataService.AjaxPost(add_car_params,add_car_params.get("method2")));
				Message message= new Message();
				message.what = Integer.parseInt(add_car_params.get("what")); 
				mHandler.sendMessage(message); 
			} catch (Exception e) {
				Message message= new Message();
				message.what = 0; 
				mHandler.sendMessage(message); 
				e.printStackTrace();
			}
		}
	}
        
    /**
     * Shared by detail, favorite, exchange and review requests (what 1, 3, 4, 6); it reads params
     * when it runs, not when it is started.
     */
    class commonThread implements Runnable{
		public void run(){
			try {
				ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
				 
				Message message= new Message();
				message.what = Integer.parseInt(params.get("what")); 
				mHandler.sendMessage(message); 
			} catch (Exception e) {
				Message message= new Message();
				message.what = 0; 
				mHandler.sendMessage(message); 
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Posts cart_params (what 5) and keeps the reply in cart_ret for handler case 5.
     */
    class updateCartNumThread implements Runnable{
		public void run(){
			try {
				cart_ret = new JSONObject(DataService.AjaxPost(cart_params,cart_params.get("method2")));
				Message message= new Message();
				message.what = Integer.parseInt(cart_params.get("what")); 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message= new Message();
				message.what = 0; 
				mHandler.sendMessage(message); 
				e.printStackTrace();
			}
		}
	}

    {
    		// Created while the activity is constructed on the main thread, so handleMessage runs
    		// there and may touch views.
    		mHandler = new Handler(){ //处理请求返回结果
				public void handleMessage(Message msg){
					switch(msg.what){
					// Any failed request lands here: it clears the buy-now flag, closes the dialog
					// and allows the exchange submit again.
					case 0:
						ifBuyNow = false;
						dialog.cancel();
						canClick = true;
						break; 
					case 1:
						dialog.cancel();
						DrawDetail();//开始绘制
						break;
					case 2:
						canClick = true;
						dialog.cancel();
						// A non-empty "error" in the reply means the add failed and is shown as
						// is.
						if(!add_car_ret.optJSONObject("datas").optString("error").equals("")){
							Toast.makeText(context, add_car_ret.optJSONObject("datas").optString("error"), Toast.LENGTH_LONG).show();
						}else{
							// ShoppingCart.doResume is set on success so the cart screen is told
							// the cart changed; the count comes from cart_goods_num.
							ShoppingCart.doResume = true;
							shopcar_count_tip.setText(add_car_ret.optJSONObject("datas").optString("cart_goods_num"));//更新购物车中的商品数量
							if(ifBuyNow){
								ifBuyNow = false;
								intent = new Intent(GoodInfo.this,ShoppingCart.class);
 								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								intent.putExtra("action", "GoodInfo");
						    	startActivity(intent);
							} else{
								Toast.makeText(context, "恭喜您，商品已添加至购物车", Toast.LENGTH_SHORT).show();
								Scale_Translate();//移动动画
								shopcar_btn.startAnimation(shake);//执行摇晃动画
							}
						}
						
						break;
					case 3:
						dialog.cancel();
						// The reply's has_collect decides the state: "1" shows it as collected,
						// anything else as removed.
						if(ret.optJSONObject("datas").optString("has_collect").equals("1")){
							Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
							goods_collect_btn.setImageResource(R.drawable.goods_collect_btn2);
						}else{
							Toast.makeText(context, "已经取消收藏", Toast.LENGTH_SHORT).show();
							goods_collect_btn.setImageResource(R.drawable.goods_collect_btn1);
						}
						break;
					case 4:
						canClick = true;
						dialog.cancel();
						// An empty error means the exchange succeeded; UserCenter.doResume is then
						// set.
						String error = ret.optJSONObject("datas").optString("error");
 						if(error!=null&&!error.equals("")){
 							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						} else{
							Toast.makeText(context, "商品兑换成功,管理人员稍后将与您联系", Toast.LENGTH_SHORT).show();
							UserCenter.doResume = true;  
						}
						
						break;
					case 5:
						// Cart count from cart_num in the reply started in onResume.
						shopcar_count_tip .setText(cart_ret.optJSONObject("datas").optString("cart_num"));
						break;
					case 6:
						DrawGoodComment();//载入评论列表
						break;
					}
				}
			}; 
	}

    //用户滑动图片，更新小圆点
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener{
    	/**
    	 * Dot that was focused before; starts at 0, the first page.
    	 */
    	private int oldPosition = 0;
        /**
         * Unfocuses the old dot and focuses the new one; position stays below five because the
         * pager holds at most five pictures.
         */
        public void onPageSelected(int position) {
            // 记录当前位置引索号
            currentItem = position;
            // 更新小圆点
            dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);
            oldPosition = position;
        }
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		public void onPageScrollStateChanged(int state) {
		}
    }

}
