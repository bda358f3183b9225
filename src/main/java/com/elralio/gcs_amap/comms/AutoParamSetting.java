/*
 * Shows three number fields prefilled from saved values and, on save, returns the parsed numbers
 * in the result intent. It only reads the "setting" preferences and writes nothing to them.
 */
package com.elralio.gcs_amap.comms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elralio.gcs_amap.R;

/**
 * 基本参数设置: return height, final landing height (m) and speed (km/h), prefilled from the
 * "setting" preferences and handed back to MainActivity with result 6. An empty field gives 0,
 * which MainActivity takes as not set.
 */
public class AutoParamSetting extends Activity {
	private EditText etLandHeight, etMinLandHeight, etSpeed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_param_setting);
		etLandHeight = (EditText) findViewById(R.id.et_land_height);
		etMinLandHeight = (EditText) findViewById(R.id.et_min_land_height);
		etSpeed = (EditText) findViewById(R.id.et_speed);
		SharedPreferences preferences = getSharedPreferences("setting", Activity.MODE_PRIVATE);
		show(etLandHeight, preferences.getInt("Land_height", 0));
		show(etMinLandHeight, preferences.getInt("Min_land_height", 0));
		show(etSpeed, preferences.getInt("Speed", 0));
		findViewById(R.id.btn_param_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("Land_height", read(etLandHeight));
				intent.putExtra("Min_land_height", read(etMinLandHeight));
				intent.putExtra("Speed", read(etSpeed));
				// 6 is a custom result code, not RESULT_OK.
				setResult(6, intent);
				finish();
			}
		});
	}

	private void show(EditText edit, int value) {
		// A stored 0 leaves the field empty, so a value that is not set comes back as empty and is
		// read again as 0.
		if (value != 0)
			edit.setText(String.valueOf(value));
	}

	private int read(EditText edit) {
		String text = edit.getText().toString().trim();
		// Text that is not a whole number, such as "12.5" or one too large for an int, throws
		// NumberFormatException here.
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}
}
