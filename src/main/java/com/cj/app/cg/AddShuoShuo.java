/*
 * Lets the user write a text share with up to nine photos and upload it. A photo grid, sized from
 * the screen width, ends with an add tile. Tapping that tile opens a picker for a result, and
 * tapping a photo opens a delete screen; onActivityResult then merges the returned paths or
 * removes the remembered position. The submit button turns the grid paths into files, and
 * post_advice sends them with the text on a worker thread. mHandler reports the outcome on the
 * main thread through the shared res field.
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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.AddPhotoGridAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.Sys_Config;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布说说
 */
public class AddShuoShuo extends Activity implements View.OnClickListener  {
	Context context;
	/**
	 * Static and public, so other classes can reach the preference store opened here; it is
	 * reassigned on every onCreate.
	 */
	public static SharedPreferences.Editor editor;
	public static SharedPreferences pre;
	GridView gView; 
	AddPhotoGridAdapter grid_adapter;
	TextView page_name,addphoto_text,sub_btn;
	ImageView addphoto_img;
	LinearLayout feedback_orderno_lin;
	TextView feedback_orderno;
	ProgressDialog dialog;
	ImageView return_btn;
	EditText content_et;
	/**
	 * Written by the upload thread before it sends message 1, and read by mHandler only after that
	 * message arrives.
	 */
	public JSONObject res;
	/**
	 * Reused across submissions; each upload overwrites uid and content in place.
	 */
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * "noclick" lets post_advice start an upload and "hasclick" makes it do nothing.
	 */
	String if_click="noclick";
	/**
	 * Grid position of the photo last tapped, kept so a delete result (code 3) knows which entry
	 * to drop.
	 */
	int cur_del_pos;
	float screen_width;
	double w;
	String user_id; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_shuoshuo);
        context = this;
        getIntent();
        
        screen_width = Sys_Config.getScreenWidth(AddShuoShuo.this);
        // Side of one square tile: the screen width less a 55 dp margin, split five ways; e.g.
        // 1080 px wide with a 165 px margin gives 183 px.
        w = (screen_width - Sys_Config.dip2px(context, 55)) / 5;
        
        pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);   
	    editor = pre.edit();

	    return_btn=(ImageView) findViewById(R.id.return_btn); 
		return_btn.setVisibility(View.VISIBLE);
		
	    InitUI();
	 	
		grid_adapter = new AddPhotoGridAdapter(AddShuoShuo.this,(float)w,(float)w);
		gView = (GridView) findViewById(R.id.photo_create_grid);
		gView.setAdapter(grid_adapter);  
		//只能选择9
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) { 
				// The count includes the add tile, so 10 means nine photos are already in the
				// grid.
				int grid_size = grid_adapter.getCount();
				String absolutePath = grid_adapter.getImageByPos(position);
				cur_del_pos = position;
				if(absolutePath == "PHOTO_GRID_ITEM_ADD"){ //点击添加照片
					if (grid_size >= 10) {
						ToastView toast = new ToastView(AddShuoShuo.this, "亲，最多只能选择9张图片");	
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						Intent intent = new Intent(AddShuoShuo.this, SelectPicActivity.class);
						// The operation name is committed to preferences before the picker starts.
						editor.putString("select_pic_operate", "add_photo");
						editor.commit();					
						startActivityForResult(intent, 1);
					}
				} else{ 
					//点击照片，进入删除页面
					Intent intent = new Intent(AddShuoShuo.this, DelPicActivity.class);
					editor.putString("select_pic_operate", "add_photo");
					editor.commit();
					// Only result code 3 from here changes the grid, by deleting cur_del_pos.
					startActivityForResult(intent, 2);
				} 
			} 
		}); 
    }
    @Override 
    public void onResume() { 
        super.onResume(); 
    }

    @Override
    public void onPause() {
        super.onPause(); 
    
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Branches on the result code, not the request code, so the two screens are told apart by
		// what they return.
		switch (resultCode) { 
			case 1: 		 
				String[] ret_photo_list = data.getStringArrayExtra("ret_photo_list");
				//选择的图片，需要根据grid当前长度进行增加
				int max_ret_length = 10 - grid_adapter.getCount();
				int for_length = ret_photo_list.length;
				//如果还需要的图片长度小于选择的长度，则以还需要的长度来
				if(ret_photo_list.length>max_ret_length){
					for_length = max_ret_length;
				}
				if (ret_photo_list != null) {
					// Drops the trailing add tile so new photos go before it; it is appended again
					// after the loop, keeping it last.
					grid_adapter.removeLast();
					for (int i = 0; i < for_length; i++) {
						grid_adapter.addObject(ret_photo_list[i]);
					}
					grid_adapter.addObject("PHOTO_GRID_ITEM_ADD");
					// The standalone add block is hidden once photos are in the grid.
					addphoto_text.setVisibility(View.GONE);
					addphoto_img.setVisibility(View.GONE);
				}
			break;
			case 3: //删除grid
				grid_adapter.delObject(cur_del_pos); 
			break; 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void InitUI(){
		feedback_orderno_lin = (LinearLayout) findViewById(R.id.feedback_orderno_lin);
		feedback_orderno = (TextView) findViewById(R.id.feedback_orderno);
		
		page_name=(TextView) findViewById(R.id.page_name);
	    page_name.setText("发布图文分享");
		
		sub_btn=(TextView) findViewById(R.id.sub_btn);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);
		
		content_et = (EditText)findViewById(R.id.content_et);
		
		//设置添加图片块的宽高与grid中的宽高一样
		addphoto_img = (ImageView)findViewById(R.id.addphoto_img);
		// Sizes the standalone add block to the same w used for grid tiles.
		addphoto_img.getLayoutParams().width = (int)w;
		addphoto_img.getLayoutParams().height = (int)w;
		addphoto_text = (TextView)findViewById(R.id.addphoto_text);
	}
 
	public void return_back(View v) {
		this.finish();
		this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }
    /**
     * 退出函数
     */
    @Override
    public void onBackPressed() {        	
    	super.onBackPressed();
    	this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }
	@Override
	public void onClick(View v) {
		if(v == sub_btn){
			String content = content_et.getText().toString();
			// Only non-empty text can be posted; photos alone are not enough.
			if(!content.equals("")){
				//获取grid中的图片路径，过滤掉添加图片的图标
				ArrayList file_path_list = grid_adapter.getFilePathList();
				ArrayList<File> file_list = new ArrayList();
				// Stops before the last entry, which is the add tile; e.g. four entries give three
				// files.
				for(int i=0;i<file_path_list.size()-1;i++){
					File f = new File(file_path_list.get(i).toString());
					file_list.add(f);
				}
				post_advice(content,file_list);
			}else{
				ToastView toast = new ToastView(this, "请填写图文分享内容");		
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	//添加图片
	public void addPhoto(View v){
		Intent intent = new Intent(AddShuoShuo.this, SelectPicActivity.class);
		editor.putString("select_pic_operate", "add_photo");
		editor.commit();					
		startActivityForResult(intent, 1);
	}
	//提交图文分享
	public void post_advice(final String content,final ArrayList<File> f_list){
		if(if_click=="noclick"){
			if_click = "hasclick";
			// Not cancelable by the user, so it stays until mHandler cancels it.
			dialog = ProgressDialog.show(AddShuoShuo.this, "", "正在发布,请稍后....", true, false); 
			new Thread(new Runnable() { 
				public void run() { 
					try { 
						// The flag is cleared as soon as the worker runs, so another post is
						// accepted from then on.
						if_click="noclick"; 
						String actionUrl = Sys_Config.api_url+"friendquan_api/addShuoshuo/";
						user_id = pre.getString("user_id", "");
						params.put("uid", user_id);
						// The text is URL-encoded as UTF-8; uid is sent as stored.
						params.put("content", URLEncoder.encode(content,"utf-8"));
						
						// Blocking upload; any exception here, including a reply that is not JSON,
						// leads to message 2.
						String infomation = MyHttpService.uploadMulSubmit(actionUrl, params, f_list);
						res = new JSONObject(infomation);
						Message message = new Message(); 
						message.what = 1; 
						mHandler.sendMessage(message);
					} catch (Exception e) { 
						Message message = new Message(); 
						message.what = 2; 
						mHandler.sendMessage(message);
						if_click="noclick"; 
						e.printStackTrace(); 
					}  
				} 
			}).start(); 
		}
	}
	//处理发布结果
    Handler mHandler = new Handler() { 
		public void handleMessage(Message msg) { 
	       	switch (msg.what) { 
	           case 1: 
	        	   // A refusal, e.g. no member, keeps the page so the post can be sent again.
	        	   if (!res.optJSONObject("datas").optString("error").equals("")) {
	        		   dialog.cancel();
	        		   Toast.makeText(AddShuoShuo.this, res.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
	        		   break;
	        	   }
	        	   // Success closes the dialog and leaves the page with the back-slide animation.
	        	   Toast.makeText(AddShuoShuo.this, "图文分享发布成功", Toast.LENGTH_SHORT).show();
		           dialog.cancel(); //关闭提示框 
		           AddShuoShuo.this.finish();
		           AddShuoShuo.this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
		       break; 
	           case 2: 
		           // A failed upload only closes the dialog; the text and photos stay so the user
		           // can submit again.
		           dialog.cancel(); //关闭提示框 
		       break; 
	       } 
		} 
	}; 
}
