/*
 * Holds mutable static settings that the rest of the app reads and writes directly, plus pixel
 * helpers based on a Context's display metrics.
 */
package com.cj.app.cg.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings: the shop server's address, page sizes, limits and screen helpers.
 */
public class Sys_Config {
	// The one server setting; api_url is derived from it. Tests point both at the server they start.
	public static String web_root = "http://127.0.0.1:8080/";
	/**
	 * Concatenated once, when the class loads. Assigning web_root later leaves api_url on the old
	 * address unless it is assigned too.
	 */
	public static String api_url = web_root + "mobile/index.php?";

	public static int pageSize = 10;
	// Photos per goods or post, and per complaint.
	public static int max_post_num = 9;
	public static int max_tousu_post_num = 5;
	// The seller account the payment page is asked to pay.
	public static String ali_username = "shop_alipay";
	// Field separator of a push payload (title, content, from, to); used as a split regex.
	public static String message_sep = "#@#";

	// Decoded pictures by URL, shared by every image loader thread.
	public static Map<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, double dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
		// example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}
}
