/*
 * Shows an AlertDialog with the update_dialog layout as soon as it is built, and routes its ok and
 * cancel buttons to listeners set later through the setters. setMessage fills the content text
 * view. closeDialog cancels the dialog; the buttons do not close it themselves.
 */
package com.cj.app.cg.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cj.app.cg.R;

public class UpdateDialog {
	Window window;
	AlertDialog dlg;
	TextView update_content;
	selectOkListener ok_listener;
	selectCancelListener cancel_listener;
	
	public UpdateDialog(Context context){
		dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		window = dlg.getWindow();
		window.setContentView(R.layout.update_dialog);
		update_content = (TextView)window.findViewById(R.id.update_content);
		Button ok = (Button) window.findViewById(R.id.update_id_ok);
		// The listener field is read at click time, so a listener set after construction is the
		// one called.
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ok_listener.selectOk();
		}
	});
	    Button cancel = (Button)window.findViewById(R.id.update_id_cancel);
	    cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				cancel_listener.selectCancel();
				
			}
	    	
	    });
	}
	public void closeDialog() {
		dlg.cancel();
	}
	public void setMessage(String msg){
		// Text can be set at any time after construction, because the view is found once in the
		// constructor.
		update_content.setText(msg);
	}
	public void setSelectOkListener(selectOkListener listener) {
		ok_listener = listener;
	}
	public void setSelectCancelListener(selectCancelListener listener) {
		cancel_listener = listener;
	}
	public interface selectOkListener{
		public void selectOk();
	}
	public interface selectCancelListener{
		public void selectCancel();
	}
}
