/*
 * Public-field record for one image with no behavior; callers fill and read its fields directly.
 */
package com.cj.app.cg.util;

import android.graphics.Bitmap;

import java.util.List;

public class ImageInfo {
		
	public int id;
		
	public String displayName;
	
	public String path;//数据库缓存路径
	
	public String path_x;//网络路径
	
	public String picturecount;
	
	public List tag;
	
	public Bitmap icon;
}
