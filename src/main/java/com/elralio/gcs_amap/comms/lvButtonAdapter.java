package com.elralio.gcs_amap.comms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.gcs_amap.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 配对过的G-Box列表: binds each map's values (from) to the row's views (to); an image view gets a
 * drawable id, a text view the text. The rename button (ItemRename) renames or removes the entry
 * in FlyNameList and tells ConfigBluetooth by broadcast.
 */
public class lvButtonAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mItems;
	private int mLayout;
	private String[] mFrom;
	private int[] mTo;

	public lvButtonAdapter(Context context, ArrayList<HashMap<String, Object>> items, int layout,
			String[] from, int[] to) {
		mContext = context;
		mItems = items;
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
		HashMap<String, Object> item = mItems.get(position);
		for (int i = 0; i < mFrom.length; i++) {
			View v = convertView.findViewById(mTo[i]);
			Object value = item.get(mFrom[i]);
			if (v instanceof ImageView)
				((ImageView) v).setImageResource((Integer) value);
			else if (v instanceof TextView)
				((TextView) v).setText(String.valueOf(value));
		}
		final String address = String.valueOf(item.get("ItemMacAddress"));
		convertView.findViewById(R.id.ItemRename).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRenameDialog(position, address);
			}
		});
		return convertView;
	}

	// Positive renames, neutral removes the entry, negative does nothing.
	private void showRenameDialog(final int position, final String address) {
		final SharedPreferences settings = mContext.getSharedPreferences("FlyNameList", 0);
		final EditText edit = new EditText(mContext);
		edit.setText(settings.getString(address, ""));
		new AlertDialog.Builder(mContext).setTitle(R.string.rename_title).setView(edit)
				.setPositiveButton(R.string.dialog_yes_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString().trim();
						if (name.length() == 0)
							return;
						settings.edit().putString(address, name).commit();
						Intent intent = new Intent(ConfigBluetooth.EXTRA_DEVICE_LIST);
						intent.putExtra("index", position);
						intent.putExtra("flyname", name);
						mContext.sendBroadcast(intent);
					}
				}).setNeutralButton(R.string.remove_device, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						settings.edit().remove(address).commit();
						Intent intent = new Intent(ConfigBluetooth.REMOVE_DEVICE);
						intent.putExtra("index", position);
						mContext.sendBroadcast(intent);
					}
				}).setNegativeButton(R.string.dialog_no_title, null).show();
	}
}
