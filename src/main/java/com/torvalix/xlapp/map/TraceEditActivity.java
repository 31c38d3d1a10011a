/*
 * Edits one stored trace line. It loads the record by the id extra and lets the user change the
 * memo, start and end times, description, mi text and line type. It then saves or deletes the
 * record through TraceDBHelper. A missing or zero id disables saving. When isBackRemove is set,
 * both the title-bar back button and the hardware back key delete the trace instead of just
 * closing.
 */
package com.torvalix.xlapp.map;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

public class TraceEditActivity extends AbstractActivity {

	EditText editContent, editStartTime, editEndTime,editDesc,editMi;
	Button btnSave;
	/**
	 * Id of the trace being edited. It stays 0 when none was passed, and both save and delete use
	 * that value.
	 */
	int id;
	private static final String TAG = "TraceEditActivity";
	
	Spinner spinner1;
	boolean isBackRemove=false;
	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.trace_edit_layout);
		editContent = (EditText) findViewById(R.id.editContent);
		editStartTime = (EditText) findViewById(R.id.editStartTime);
		editEndTime = (EditText) findViewById(R.id.editEndTime);
		editDesc = (EditText) findViewById(R.id.editDesc);
		editMi = (EditText) findViewById(R.id.editMi);
		 btnSave = (Button) findViewById(R.id.btnSave);
		
		spinner1=(Spinner)findViewById(R.id.spinner1);
		spinner1.setAdapter( new LineTypeAdapter(this));
		editContent.setSelectAllOnFocus(true);
		isBackRemove = this.getIntent().getBooleanExtra("isBackRemove", false);
	
		// A missing id extra reads as 0, which is treated as no trace.
		if (getIntent() == null
				|| getIntent().getIntExtra("id", 0) == 0) {
			Toast.makeText(this, R.string.trace_edit_activity_1, 0).show();
			btnSave.setEnabled(false);
		
		} else {
			id = getIntent().getIntExtra("id", 0);
			
			TraceDBHelper db=new TraceDBHelper(this);
			// The helper is closed right after one read, and the record's fields are copied into
			// the views.
			TraceMain tm= db.getMainById(id);
			db.close();
			
			editContent.setText(tm.memo);
			editStartTime.setText(tm.beginTime);
			editEndTime.setText(tm.endTime);
			editMi.setText(tm.mi);
			// Line type is stored as the spinner position, so the item order in LineTypeAdapter
			// defines what each stored value means.
			spinner1.setSelection(tm.lineType);
		
			editDesc.setText(tm.desc);
			
		}

		if (titleBar != null) {
			titleBar.setOnItemclickListner(CustomNavBar.ClickType_LEFT_IMAGE, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isBackRemove){
						onClickDelete(v);
					}else{
						finish();
					}
					
				}
			});
		}
	}

	public void onClickSave(View v) {
		// Validation runs in order: the memo must not be empty, then both times must parse with
		// StringTools.sdf_full. Any failure shows a toast and leaves the record untouched.
		if (editContent.getText().toString().equals("")) {
			Toast.makeText(this, R.string.trace_edit_activity_2, 0).show();
			return;
		}

		try {
			StringTools.sdf_full.parse(editStartTime.getText().toString());
			StringTools.sdf_full.parse(editEndTime.getText().toString());
		} catch (Exception e) {
			Toast.makeText(this, R.string.trace_edit_activity_3, 1)
					.show();
			return;
		}
	
		TraceDBHelper db = new TraceDBHelper(this);
		// Updates the row in place, using the texts as typed and the spinner position as the line
		// type.
		db.updateMain(id, editStartTime.getText().toString(), editEndTime
				.getText().toString(), editContent.getText().toString(),editMi.getText().toString(),
				spinner1.getSelectedItemPosition(),
				editDesc.getText().toString());

		db.close();

		Logger.d("spinner1.getSelectedItemPosition()="+spinner1.getSelectedItemPosition());
		setResult(RESULT_OK);
		finish();
	
	}

	public void onClickDelete(View v) {
		Logger.d("删除线路。。。");
		// Delete failures are swallowed, and the caller still gets RESULT_OK.
		try {
			TraceDBHelper db = new TraceDBHelper(this);
			db.deleteMain(id);

			db.close();
		} catch (Exception e) {

		}

		setResult(RESULT_OK);
		finish();
	}

	public void onClickClose(View v) {
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	 @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	       // Matches the title-bar handler so both back paths behave the same. Returning true
	       // stops the default back handling.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	           if (isBackRemove) {
	               onClickDelete(null);
	           } else {
	               finish();
	           }
	             return true;
	     }else return super.onKeyDown(keyCode, event);
	   }
	 
}
