/*
 * Shows the delete popup and finishes on either button, so the caller gets resultCode 3 only after
 * the delete button and the default canceled result otherwise.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to delete the tapped photo: delete answers resultCode 3, cancel answers nothing.
 */
public class DelPicActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_del_popupwindow);
		findViewById(R.id.btn_photo_del).setOnClickListener(this);
		findViewById(R.id.btn_photo_add_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_photo_del) {
			// The result is set before finish so it is the one delivered to the caller.
			setResult(3);
		}
		finish();
	}
}
