/*
 * Activity for publishing one goods item. The user fills in name, prices and a description, picks
 * a three-level category and a type from lists fetched from the server, and attaches photos
 * through a grid. The text fields and the photo files go up in one multipart request. Every
 * network call runs on a worker thread that stores the parsed JSON in the shared field `ret` and
 * posts a message, and mHandler routes that message by its what code on the UI thread. Category
 * and type fetches pass their request through the shared `params` map, so it must be filled before
 * commonThread starts. The photo grid keeps a trailing add tile, which the counting and submit
 * code allow for.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.AddPhotoGridAdapter;
import com.cj.app.cg.adapter.PopCategoryAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.Sys_Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGoods extends Activity implements OnClickListener {
	
	Context context;
	Intent intent;
	LayoutInflater inflater;
	MyDialog my_dialog;
	ProgressDialog dialog;
	TextView page_name,sub_btn,g_cate;
	ImageView return_btn,addphoto_img;
	TextView addphoto_text;
	GridView  gView;
	AddPhotoGridAdapter grid_adapter;
	String type_id;
	EditText g_name,g_price,g_marketprice,content_et;
	String if_click = "noclick";//模拟阻塞，提交数据时禁止多次点击
	/**
	 * Last parsed server response, written by a worker thread before it posts its message and read
	 * by mHandler after that.
	 */
	JSONObject ret;
	JSONArray cateList,typeList;
	PopCategoryAdapter pop_adapter;  
	float screen_width,screen_height;
	double w;
	/**
	 * Grid position last tapped; removed from the adapter when a result code of 3 comes back.
	 */
	int cur_del_pos;
	/**
	 * cate_name builds the category path across levels, for example "A >B >C"; p_cate_id is the
	 * parent id sent as gc_id, null until a first-level pick and cleared to empty after a leaf
	 * pick.
	 */
	String cate_id = "",cate_name = "",user_id,store_id,p_cate_id;
	/**
	 * Current category depth, from 1 to 3; reset to 1 once a third-level category is picked.
	 */
	int cate_cas = 1;
	/**
	 * Shared request fields: the fetch methods replace this map and commonThread reads whichever
	 * map is current when it runs.
	 */
	HashMap<String,String> params = new HashMap<String,String>();
	public JSONObject res = null;
    /**
     * Static preferences and editor; "select_pic_operate" is written here before each picker
     * activity is launched.
     */
    public static SharedPreferences pre;
	public static Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers the screen with ExitApplication.
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_goods);
		intent = getIntent();
		// The "shop_id" extra becomes store_id, which is sent with the type fetch and the publish
		// request.
		store_id = intent.getStringExtra("shop_id");
		context = this;
		inflater = getLayoutInflater();
		//初始化屏幕大小
		screen_width = Sys_Config.getScreenWidth(this);
		screen_height = Sys_Config.getScreenHeight(this);
		// Cell size is one fifth of the width left after 55dp. For example, on a 1080px screen
		// where 55dp is 165px: (1080 - 165) / 5 = 183px.
		w = (screen_width-Sys_Config.dip2px(context, 55))/5;
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		g_name = (EditText) this.findViewById(R.id.g_name);
		g_price = (EditText) this.findViewById(R.id.g_price);
		g_marketprice = (EditText) this.findViewById(R.id.g_marketprice);
		g_cate = (TextView) this.findViewById(R.id.g_cate);
		content_et = (EditText) this.findViewById(R.id.content_et);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("发布商品");
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);

		//用户晒图，加载图片列表
		addphoto_img = (ImageView) this.findViewById(R.id.addphoto_img);
		addphoto_img.getLayoutParams().width = (int) w;
		addphoto_img.getLayoutParams().height = (int) w;
		addphoto_text = (TextView) this.findViewById(R.id.addphoto_text);
		// The adapter gets the same square cell size, so the photo tiles match the add button.
		grid_adapter = new AddPhotoGridAdapter(this, (float) w, (float) w);
		gView = (GridView) findViewById(R.id.photo_create_grid);
		gView.setAdapter(grid_adapter);
		gView.setOnItemClickListener(new OnItemClickListener(){ 
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				int grid_size = grid_adapter.getCount();
				String absolutePath = grid_adapter.getImageByPos(position);
				cur_del_pos = position;

				// The add tile is the entry "PHOTO_GRID_ITEM_ADD". Tapping it opens the picker
				// with request 1; tapping any other tile opens DelPicActivity with request 2.
				if(absolutePath == "PHOTO_GRID_ITEM_ADD"){
					// The count includes the add tile. With max_post_num 9, nine photos plus the
					// tile give 10 > 9, so the limit toast appears instead of the picker.
					if(grid_size>Sys_Config.max_post_num){
						Toast.makeText(context, "亲，最多只能上传"+Sys_Config.max_post_num+"张图片哦",Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(context,SelectPicActivity.class);
						// The flag is committed before the picker starts, so it is already stored
						// when the picker runs.
						editor.putString("select_pic_operate", "add_photo");
						editor.commit();
						startActivityForResult(intent, 1);
					}
				}else{
					Intent intent = new Intent(context,DelPicActivity.class);
					editor.putString("select_pic_operate", "add_photo");
					editor.commit();
					startActivityForResult(intent, 2);
				}
			}
		});
		//初始化分类弹窗adapter
		pop_adapter = new PopCategoryAdapter(this);

	}
	public void onResume(){
		super.onResume();
	}
	public void onPause(){
		super.onPause();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, not requestCode: 1 carries new paths in "ret_photo_list", and 3
		// removes the tile at cur_del_pos.
		switch (resultCode) {
		case 1:
			String[] ret_photo_list = data.getStringArrayExtra("ret_photo_list");
			// Once a photo is in, the adapter count includes the trailing add tile. With
			// max_post_num 9 and 3 photos plus the tile (count 4), up to 9 - 3 = 6 new paths are
			// taken and the rest are dropped; with no photo yet, up to 9.
			int max_ret_length = Sys_Config.max_post_num - Math.max(grid_adapter.getCount() - 1, 0);

			// A missing list gives a length of 0, and the grid is then left unchanged.
			int for_length = ret_photo_list == null ? 0 : ret_photo_list.length; 
			if(ret_photo_list != null && ret_photo_list.length > max_ret_length){
				for_length = max_ret_length;
			}
			if(ret_photo_list!=null){
				// Drops the last entry so that the add tile re-appended below stays at the end.
				grid_adapter.removeLast();
				for(int i = 0; i < for_length;i++){
					grid_adapter.addObject(ret_photo_list[i]);
				}
				grid_adapter.addObject("PHOTO_GRID_ITEM_ADD");
			// Once photos are in the grid, the standalone add button and its text are hidden.
			addphoto_text.setVisibility(View.GONE);
			addphoto_img.setVisibility(View.GONE);
			}
			break;
		case 3:
			grid_adapter.delObject(cur_del_pos);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 获取子分类
	 */
	public void getCateListThread()
	{
		// Non-cancelable dialog; mHandler closes it in case 3 on success or case 0 on failure.
		dialog = ProgressDialog.show(this, "","请稍候....",true,false);
		params = new HashMap<String,String>();
		// "what" picks the mHandler case that receives the result: 3 rebuilds the category dialog.
		params.put("what", "3");
		params.put("method", "act=goods_class");
		params.put("key", pre.getString("key", ""));
		params.put("gc_id", p_cate_id);
		new Thread(new commonThread()).start();

	}
	/**
	 * 获取类型
	 */
	public void getTypeListThread()
	{
		dialog = ProgressDialog.show(this, "","请稍候....",true,false);
		params = new HashMap<String,String>();
		// Code 4 routes the response to setType.
		params.put("what", "4");
		params.put("method", "act=goods&op=gettype");
		params.put("store_id", store_id);
		new Thread(new commonThread()).start();
	}
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	@Override
	public void onClick(View v) {
		if(v == sub_btn){
			String g_name_str = g_name.getText().toString();
			String g_price_str = g_price.getText().toString();
			String g_marketprice_str = g_marketprice.getText().toString();
			String content_et_str = content_et.getText().toString();
			String cate_name_str = g_cate.getText().toString();
			// This list includes the add tile, so a size above 1 means at least one photo.
			ArrayList file_path_list = grid_adapter.getFilePathList();
			// Checks run in order, and the first failure shows a toast and stops the submit.
			if(g_name_str.length()<2){
				Toast.makeText(context, "商品名称长度至少为2", Toast.LENGTH_SHORT).show();
				return;
			}
			if(g_price_str.equals("")){
				Toast.makeText(context, "店铺价格不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			if(g_marketprice_str.equals("")){
				Toast.makeText(context, "市场价格不能为空",Toast.LENGTH_SHORT).show();
				return;
			}
			// cate_id is set only by a third-level category pick in setCate.
			if(cate_id.equals("")){
				Toast.makeText(context, "请选择商品分类",Toast.LENGTH_SHORT).show();
				return;
			}
			if(file_path_list.size()>1){
				ArrayList<File> file_list = new ArrayList<File>();
				// Stops one short of the end: the final entry is the add tile, not a photo.
				for(int i=0;i<file_path_list.size()-1;i++)  
				{  
					File f = new File(file_path_list.get(i).toString());
					file_list.add(f);
				}
				params = new HashMap<String,String>();
				params.put("g_name", g_name_str);
				params.put("g_price", g_price_str);
				params.put("g_marketprice", g_marketprice_str);
				// type_id is sent as it is; no type selection is required here.
				params.put("type_id", type_id);
				params.put("cate_id", cate_id);
				params.put("store_id", store_id);
				params.put("cate_name", cate_name_str);
				params.put("content", content_et_str);
				// Stock is always sent as "10000".
				params.put("g_storage", "10000");
				post_advice(params,file_list);
			}else{
				Toast.makeText(context, "至少上传一张商品图片",Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}
	/**
	 * Same action as tapping the add tile: opens the picker with request code 1.
	 */
	public void addPhoto(View v) {
		Intent intent = new Intent(this,SelectPicActivity.class);
		editor.putString("select_pic_operate", "add_photo");
		editor.commit();
		startActivityForResult(intent, 1);

	}

	//json请求数据并处理handler回传
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.cancel();
				break;
			case 1:
				dialog.cancel();
				// A non-empty datas.error is shown as a toast, and the form is kept so it can be
				// resubmitted.
				String error = ret.optJSONObject("datas").optString("error");
				if(error!=null&&!error.equals("")){
					Toast.makeText(context, error,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// On success the fields, category, type and photo grid are all cleared for the
				// next item.
				g_name.setText("");
				g_price.setText("");
				g_marketprice.setText("");
				content_et.setText("");
				g_cate.setText("");
				type_id = "";
				cate_id = "";
				TextView tv = (TextView) findViewById(R.id.type_tv);
				tv.setText("");
				grid_adapter.emptyList();
				Toast.makeText(context, "商品发布成功",
						Toast.LENGTH_SHORT).show();

				break;
			case 2:
				dialog.cancel();
				break;
			case 3:
				dialog.cancel();
				// Categories are read from datas.class_list, while the type response at case 4 has
				// its array directly under datas.
				cateList = ret.optJSONObject("datas").optJSONArray("class_list");
				setCate();
				break;
			case 4:
				dialog.cancel();
				typeList = ret.optJSONArray("datas");
				setType();
				break;
			}
		}
	};
	public void post_advice(final HashMap<String,String> fields,final ArrayList<File> files)
	{
		// Starts an upload only when the flag reads "noclick", and sets it to "hasclick" before
		// the thread starts.
		if(if_click=="noclick"){
			if_click = "hasclick";
			dialog = ProgressDialog.show(this, "","正在发布,请稍后....",true,false);
			new Thread(new Runnable() {	
				@Override
				public void run() {
					try {
						// The flag is reset as soon as the worker runs, before the upload
						// finishes.
						if_click = "noclick";
						String actionUrl = Sys_Config.api_url+"act=goods&op=goods_publish";
						user_id = pre.getString("user_id", "");
						// Multipart upload of the fields and files. Any exception, from the
						// network or from JSON parsing, posts code 2 instead of 1.
						String infomation = MyHttpService.uploadMulSubmit(actionUrl, fields, files);
						ret = new JSONObject(infomation);
						Message msg=new Message();  
						msg.what=1;  
						mHandler.sendMessage(msg); 
					} catch (Exception e) {
						Message msg=new Message();  
						msg.what=2;  
						mHandler.sendMessage(msg);  
						if_click = "noclick";
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	public void cateClick(View v){
		getCateListThread();
	}
	public void typeClick(View v){
		getTypeListThread();
	}
	/*
         给信息选择分类赋值
	 */
	public void setCate() {
		// The adapter is emptied and a new dialog view is inflated on every call, so each level
		// shows only its own list.
		pop_adapter.emptyList();
		View dialog_view = inflater.inflate(R.layout.list_dialog, null);
		ListView dialog_list = (ListView) dialog_view.findViewById(R.id.dialoglist);
		dialog_list.setAdapter(pop_adapter);
		
		String list_dlg_title = "";
		if(cate_cas==1){
			list_dlg_title = "请选择商品分类";
		}else if(cate_cas==2){
			list_dlg_title = "请选择商品分类";
		}else if(cate_cas==3){
			list_dlg_title = "请选择商品分类";
		}
		((TextView) dialog_view.findViewById(R.id.list_dlg_title)).setText(list_dlg_title);
		for (int i = 0; i < cateList.length(); ++i) {
			JSONObject item = cateList.optJSONObject(i);
			try {
				// Each item's gc_name is also stored under cat_name.
				item.put("cat_name", item.optString("gc_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pop_adapter.addObject(item);
		}
		my_dialog = new MyDialog(this);
		// The dialog is the screen width minus 40dp and half the screen height.
		int pop_width_width = (int) screen_width - Sys_Config.dip2px(context, 40);
		my_dialog.initDialog(dialog_view, pop_width_width, (int)(screen_height/2));
		dialog_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject json = pop_adapter.getItem(position).get("json");
				p_cate_id = json.optString("gc_id");
				// Levels 1 and 2 go one level deeper, append the name with " >" and fetch the
				// children of the picked gc_id. Level 3 is the leaf: it sets cate_id, resets the
				// depth and parent, shows the full path and clears the builder.
				if(cate_cas==1||cate_cas==2){
					cate_cas = cate_cas + 1;
					cate_name = cate_name + json.optString("gc_name") + " >";
					my_dialog.closeDialog();
					getCateListThread();
				}else{
					p_cate_id = "";
					cate_id = json.optString("gc_id");
					cate_cas = 1;
					cate_name = cate_name + json.optString("gc_name");
					my_dialog.closeDialog();
					g_cate.setText(cate_name);
					cate_name = "";
				}

			}
		});
	}
	public void setType() {
		pop_adapter.emptyList();
		View dialog_view = inflater.inflate(R.layout.list_dialog, null);
		ListView dialog_list = (ListView) dialog_view.findViewById(R.id.dialoglist);
		dialog_list.setAdapter(pop_adapter);
		
		String list_dlg_title = "请选择商品类型";
		((TextView) dialog_view.findViewById(R.id.list_dlg_title)).setText(list_dlg_title);
		for (int i = 0; i < typeList.length(); ++i) {
			JSONObject item = typeList.optJSONObject(i);
			try {
				// Type items get the same gc_name-to-cat_name copy, and their label is later read
				// back from cat_name.
				item.put("cat_name", item.optString("gc_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pop_adapter.addObject(item);
		}
		my_dialog = new MyDialog(this);
		int pop_width_width = (int) screen_width - Sys_Config.dip2px(context, 40);
		my_dialog.initDialog(dialog_view, pop_width_width, (int)(screen_height/2));
		dialog_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject json = pop_adapter.getItem(position).get("json");
				// The type_id of the picked row is kept for the publish request, and its cat_name
				// is shown in type_tv.
				type_id = json.optString("type_id");
				my_dialog.closeDialog();
				TextView tv = (TextView) findViewById(R.id.type_tv);
				tv.setText(json.optString("cat_name"));
			}
		});
	}
	/**
	 * Posts the shared params to the method named in params, parses the response into ret, and
	 * signals the code stored under "what". Any failure posts 0, which only closes the progress
	 * dialog.
	 */
	class commonThread implements Runnable{
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(params,params.get("method")));
				Message msg=new Message();  
				msg.what=Integer.parseInt(params.get("what"));  
				mHandler.sendMessage(msg);    
			} catch (Exception e) {
				Message msg=new Message();  
				msg.what=0;  
				mHandler.sendMessage(msg);  
				e.printStackTrace();
			}
		}
	}
}
