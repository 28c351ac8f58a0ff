/*
 * Opens as a three-button popup: browse, camera or cancel. Browsing walks external storage into a
 * folder list, then into one folder's grid. In add_photo mode taps toggle entries in selected, up
 * to Sys_Config.max_post_num, and sub_btn sends them; other modes take the first tapped picture at
 * once. Camera and grid picks both go through done, which either returns the paths or hands one
 * file to upload. The upload thread stores the reply in ret, and mHandler applies it on the main
 * thread.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.Sys_Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Photo picker. Pref select_pic_operate says what for: "add_photo" answers resultCode 1 with the
 * chosen paths in ret_photo_list; "edit_head" uploads one picture as the member's avatar;
 * "change_shuoshuo_cover" uploads one as the friend-posts cover, keeps its path in pref
 * shuoshuo_cover and answers resultCode 1. Pictures come from the device's storage, grouped by
 * folder, or from the camera.
 */
public class SelectPicActivity extends Activity implements View.OnClickListener {
	Context context;
	SharedPreferences pre;
	String operate;
	File camera_file;
	ProgressDialog dialog;
	JSONObject ret;
	/**
	 * Paths chosen in add_photo mode, in tap order; done returns them in that order.
	 */
	List<String> selected = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		// Defaults to add_photo when the pref was never set.
		operate = pre.getString("select_pic_operate", "add_photo");
		setContentView(R.layout.photo_add_popupwindow);
		findViewById(R.id.btn_photo_select).setOnClickListener(this);
		findViewById(R.id.btn_photo_camera).setOnClickListener(this);
		findViewById(R.id.btn_photo_add_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_photo_select:
			showFolders();
			break;
		case R.id.btn_photo_camera:
			// A millisecond timestamp gives each shot a new file name. mkdirs creates DCIM/Camera
			// if it is missing, and EXTRA_OUTPUT makes the camera app write to this file.
			camera_file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + System.currentTimeMillis() + ".jpg");
			camera_file.getParentFile().mkdirs();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camera_file));
			startActivityForResult(intent, 1);
			break;
		// sub_btn exists only after showPictures has set the grid layout.
		case R.id.sub_btn:
			done(selected);
			break;
		// Reached by the cancel button.
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The exists check covers a camera that returned OK without writing the file.
		if (requestCode == 1 && resultCode == RESULT_OK && camera_file.exists()) {
			List<String> paths = new ArrayList<String>();
			paths.add(camera_file.getPath());
			done(paths);
		}
	}

	/** The storage's pictures by folder, folders by path. */
	Map<String, List<String>> findPictures() {
		// A TreeMap keeps the folder list sorted by path.
		Map<String, List<String>> folders = new TreeMap<String, List<String>>();
		scan(Environment.getExternalStorageDirectory(), folders);
		return folders;
	}

	void scan(File dir, Map<String, List<String>> folders) {
		// listFiles returns null for an unreadable directory, which ends that branch of the walk.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			// Folders whose names start with a dot are skipped. Files are matched on the
			// lowercased extension, so IMG.JPG counts; for example, /sdcard/DCIM/a.jpg is filed
			// under the key /sdcard/DCIM.
			if (f.isDirectory() && !name.startsWith(".")) {
				scan(f, folders);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				// A folder gets a key only when it holds a picture, so pics.get(0) in showFolders
				// always exists.
				if (!folders.containsKey(dir.getPath())) {
					folders.put(dir.getPath(), new ArrayList<String>());
				}
				folders.get(dir.getPath()).add(f.getPath());
			}
		}
	}

	void showFolders() {
		setContentView(R.layout.photo_list);
		final Map<String, List<String>> folders = findPictures();
		// dirs copies the sorted keys so that list positions map to folders.
		final List<String> dirs = new ArrayList<String>(folders.keySet());
		ListView list = (ListView) findViewById(R.id.listView);
		// The resource id is 0 because getView inflates its own row layout.
		list.setAdapter(new ArrayAdapter<String>(context, 0, dirs) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.photo_list_adapter, parent, false);
				}
				// The folder's first picture, in scan order, serves as its cover.
				List<String> pics = folders.get(dirs.get(position));
				((ImageView) convertView.findViewById(R.id.pic_dir_img)).setImageBitmap(thumbnail(pics.get(0)));
				((TextView) convertView.findViewById(R.id.pic_dir_name)).setText(new File(dirs.get(position)).getName());
				((TextView) convertView.findViewById(R.id.pic_dir_count)).setText(pics.size() + "张");
				return convertView;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPictures(folders.get(dirs.get(position)));
			}
		});
	}

	void showPictures(final List<String> pics) {
		setContentView(R.layout.photo_gridlayout);
		final TextView sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setOnClickListener(this);
		// The done button shows only in add_photo mode, because the other modes finish on the
		// first tap.
		sub_btn.setVisibility(operate.equals("add_photo") ? View.VISIBLE : View.GONE);
		GridView grid = (GridView) findViewById(R.id.photo_grid);
		final BaseAdapter adapter = new ArrayAdapter<String>(context, 0, pics) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.photo_grid_adapter, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.photo_img)).setImageBitmap(thumbnail(pics.get(position)));
				// The check mark follows selected, so notifyDataSetChanged after a tap redraws it.
				convertView.findViewById(R.id.photo_check_img)
						.setVisibility(selected.contains(pics.get(position)) ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = pics.get(position);
				// Outside add_photo, a tap picks that one picture at once.
				if (!operate.equals("add_photo")) {
					List<String> one = new ArrayList<String>();
					one.add(path);
					done(one);
				} else if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= Sys_Config.max_post_num) {
					Toast.makeText(context, "亲，最多只能选择" + Sys_Config.max_post_num + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
				}
				// The label counts selected after the change, for example 完成(2) after two picks.
				sub_btn.setText("完成(" + selected.size() + ")");
				adapter.notifyDataSetChanged();
			}
		});
	}

	android.graphics.Bitmap thumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 decodes a quarter of the width and height, or 1/16 of the pixels; a
		// 4000x3000 photo comes out as 1000x750.
		options.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, options);
	}

	void done(List<String> paths) {
		// An empty list, such as done with nothing selected, closes the screen with no result.
		if (paths.isEmpty()) {
			finish();
		} else if (operate.equals("add_photo")) {
			setResult(1, new Intent().putExtra("ret_photo_list", paths.toArray(new String[paths.size()])));
			finish();
		} else {
			// Only the first path is uploaded; outside add_photo every list holds one path.
			upload(new File(paths.get(0)));
		}
	}

	/** Uploads the picture as the avatar (edit_head) or as the friend-posts cover. */
	void upload(final File file) {
		dialog = ProgressDialog.show(context, "", "正在上传,请稍后....", true, false);
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("key", pre.getString("key", ""));
					params.put("uid", pre.getString("user_id", ""));
					// edit_head goes to the member avatar op; any other operate, such as
					// change_shuoshuo_cover, goes to the cover endpoint. Both are appended to
					// Sys_Config.api_url.
					String method = operate.equals("edit_head") ? "act=member_index&op=avatar_upload" : "friendquan_api/uploadCover/";
					ArrayList<File> files = new ArrayList<File>();
					files.add(file);
					ret = new JSONObject(MyHttpService.uploadMulSubmit(Sys_Config.api_url + method, params, files));
					message.what = 1;
				} catch (Exception e) {
					message.what = 0;
					e.printStackTrace();
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.cancel();
			// what 0 (a network or parse failure) leaves datas null, which shows 上传失败; a server
			// error shows its own text. Both keep the screen open.
			JSONObject datas = msg.what == 1 ? ret.optJSONObject("datas") : null;
			if (datas == null || !datas.optString("error").equals("")) {
				Toast.makeText(context, datas == null ? "上传失败" : datas.optString("error"), Toast.LENGTH_SHORT).show();
				return;
			}
			if (operate.equals("change_shuoshuo_cover")) {
				// The value is taken from the reply's shuoshuo_cover field and written with commit
				// before the screen closes.
				pre.edit().putString("shuoshuo_cover", datas.optString("shuoshuo_cover")).commit();
			} else {
				UserCenter.doResume = true; // the Me tab shows the new avatar
				Toast.makeText(context, "头像修改成功", Toast.LENGTH_SHORT).show();
			}
			// Both upload modes answer resultCode 1 with no data.
			setResult(1);
			finish();
		}
	};
}
