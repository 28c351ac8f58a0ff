/*
 * Wraps a platform Dialog that is shown as soon as it is constructed, with a transparent window
 * background and dialog_layout as its content. Callers then pass their own view to initDialog,
 * which puts it in the dialog_content container and can fix that container's size. closeDialog
 * cancels the dialog. The ok and cancel listeners are only stored here.
 */
package com.cj.app.cg.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.cj.app.cg.R;

public class MyDialog {
	Window window;
	Dialog dlg;
	selectOkListener ok_listener;
	selectCancelListener cancel_listener;

    public MyDialog(Context context) {
        dlg = new Dialog(context);
        // The dialog is visible from construction, before initDialog adds any content.
        dlg.show();
        window = dlg.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.dialog_layout);
    }

    public void initDialog(View v, int iwidth, int iheight) {
        LinearLayout content_layout = (LinearLayout) window.findViewById(R.id.dialog_content);
        content_layout.addView(v);
        // A zero or negative size leaves the layout's own width or height in place; initDialog(v,
        // 600, 0) fixes only the width, at 600 pixels.
        if (iwidth > 0) {
            ViewGroup.LayoutParams params = content_layout.getLayoutParams();
            params.width = iwidth;
        }
        if (iheight > 0) {
            ViewGroup.LayoutParams params = content_layout.getLayoutParams();
            params.height = iheight;
        }
    }

	public void closeDialog() {
		dlg.cancel();
	}

	public void setSelectOkListener(selectOkListener listener) {
		ok_listener = listener;
	}

	public void setSelectCancelListener(selectCancelListener listener) {
		cancel_listener = listener;
	}

	public interface selectCancelListener {
		public void selectCancel();
	}

	public interface selectOkListener {
		public void selectOk();
	}
}
