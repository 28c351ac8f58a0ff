/*
 * Static helpers: the login state kept in the com_cj_qhyb_pref prefs, a phone-number check, an
 * installed-package check and two bitmap transforms that each return a new bitmap and leave the
 * input unchanged.
 */
package com.cj.app.cg.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cj.app.cg.Login;
import com.cj.app.cg.R;

import java.util.regex.Pattern;

public class Common {
	/** True when a member is logged in; otherwise Login is opened and false returned. */
	public static boolean CheckIfLogin(Context context) {
		SharedPreferences pre = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		// Logged in means a non-empty user_id; a missing key reads as empty.
		if (!pre.getString("user_id", "").equals("")) {
			return true;
		}
		Intent intent = new Intent(context, Login.class);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The animation is stored in AnimationUtil for the calling screen's onPause to apply, as
		// Settings does.
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		context.startActivity(intent);
		return false;
	}

	/** Forgets the stored member and login key. */
	public static void loginOut(Context context) {
		// Only these six keys are removed; other prefs, such as shuoshuo_cover, stay.
		SharedPreferences.Editor editor = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE).edit();
		editor.remove("user_id");
		editor.remove("key");
		editor.remove("username");
		editor.remove("store_id");
		editor.remove("role_id");
		editor.remove("is_caigou");
		// commit writes synchronously, so a CheckIfLogin right after this sees no member.
		editor.commit();
	}

	/** A mainland mobile number: 11 digits starting with 13, 14, 15, 17 or 18. */
	public static boolean isMobileNum(String mobiles) {
		// The regex is anchored at both ends: 1, then one of 3, 4, 5, 7 or 8, then nine digits.
		// 13812345678 passes; 12812345678 and 1381234567 fail.
		return mobiles != null && Pattern.matches("^1[34578]\\d{9}$", mobiles);
	}

	public static boolean isAppInstall(Context context, String packageName) {
		try {
			// Any installed package resolves; NameNotFoundException means the package is not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The bitmap with its corners rounded by the given radius in pixels. */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// Clears the new bitmap to transparent. SRC_IN then keeps the source pixels only where the
		// rounded rectangle was drawn, so the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The bitmap turned by the given degrees. */
	public static Bitmap adjustPhotoRotation(Bitmap bm, int orientationDegree) {
		Matrix m = new Matrix();
		// Rotates about the centre. createBitmap with this matrix sizes the result to the rotated
		// bounds, so 90 degrees on a 200x100 bitmap gives 100x200, and filtering smooths the
		// result.
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}
}
