/*
 * A settings screen that returns most choices to the screen that opened it as activity result
 * codes instead of acting on them itself: a chosen Bluetooth address with RESULT_OK, 10 to start
 * pairing, 9 for the map button, and 7 with a model code. PageSetting switches four tabs: paired
 * devices, a model picker built from three radio groups, copter flight settings, and version info.
 * The flight settings tab reads and writes parameters over the link through BaFactory.ba on
 * background threads. Those threads poll the shared Global.PIDParamList every 150 ms until each
 * requested entry is filled. Broadcasts from elsewhere rename or remove rows of the paired device
 * list by index.
 */
package com.elralio.gcs_amap.comms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.MAVLink.Messages.MAVLink;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.elralio.gcs_amap.ConfigActivity;
import com.elralio.gcs_amap.Global;
import com.elralio.gcs_amap.MainActivity;
import com.elralio.gcs_amap.R;
import com.elralio.gcs_amap.factory.BaFactory;
import com.elralio.gcs_amap.factory.HandlerFactory;
import com.elralio.gcs_amap.util.CopterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own listener for the three flight setting seek bars and for the save and
 * unit buttons. Every other button gets an anonymous listener in onCreate.
 */
public class ConfigBluetooth extends Activity implements OnSeekBarChangeListener,OnClickListener{
	/**
	 * Extra key for a device address. It is used on the result sent back to the caller and when
	 * reading the search screen's result.
	 */
	public static  String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Broadcast action that renames a paired device row. The intent carries the row position under
	 * "index" and the new name under "flyname".
	 */
	public static  String EXTRA_DEVICE_LIST = "elralio_ghost_driverlist";
	/**
	 * Broadcast action that drops the paired device row at the position carried in the intent's
	 * "index" extra.
	 */
	public static  String REMOVE_DEVICE = "remove_driver";
	/**
	 * Snapshot of the FlyNameList preferences taken in onCreate. Each key is shown as the device
	 * address and each value as its display name.
	 */
	Map<String, ?> fly_name_list;
	/**
	 * Rows behind the paired device list. The receiver edits this list by position, so a broadcast
	 * index must match the row order built in onCreate.
	 */
	ArrayList<HashMap<String, Object>> remoteWindowItem;
	private IntentFilter filter;
	private ImageButton btnBluetoothConnect,btnGhostSetting,scanButton ,btnOtherSetting,btnChangeMap,btnCompassSetting,btn_other_metric_conversion;
	private RadioButton  RadioButton_hq,RadioButton_nhq,RadioButton_yt,RadioButton_nyt,RadioButton_2yj,RadioButton_3yj;
	private ImageView  ImgGhost;
	private TextView tv_setting_description;
	/**
	 * The model code is the sum of these three fields: 100 or 200, plus 10 or 20, plus 1 or 2. The
	 * defaults add up to 122, the same code onCreate uses when nothing is stored.
	 */
	private int gho_hq = 100;
	private int gho_yt = 20;
	private int gho_yj = 2;
	/**
	 * Stored model code from the "setting" preferences, split into the three fields above in
	 * onCreate.
	 */
	private Integer i_Choice_ghost;
	private RadioGroup group_hq;
	private RadioGroup group_yt;
	private RadioGroup group_yj;
	private ImageButton btnAboutSetting,btnDevicePair;
	private	LinearLayout llBluebloothRight,llGhostRight,llOtherRight,llAboutRight;
    /**
     * Keeps the read loop in readCopterSeting running. It is volatile because the worker thread
     * reads it while the UI thread and the loop itself clear it.
     */
    volatile boolean settingFlag = true;
    /**
     * Same role for the write loop started by the save button.
     */
    volatile boolean wsettingFlag = true;
    /**
     * Built on the first high-speed warning and reused afterwards, so dragging the bar past the
     * threshold never stacks dialogs.
     */
    AlertDialog settingDialog;
    SeekBar copter_speed_setting,copter_takeoff_alt_setting,copter_returnL_alt_setting;
    TextView copter_speed_setting_text,copter_takeoff_alt_setting_text,copter_returnL_alt_setting_text;
    Button save_setting;
    /**
     * setting_loading shows while values are being read, and setting_all holds the bars and
     * appears once every value is in.
     */
    LinearLayout setting_loading,setting_all;
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// setContentView must run first, because every findViewById below looks up views in this
		// layout.
		setContentView(R.layout.config_bluetooth);
		
		copter_speed_setting = (SeekBar) findViewById(R.id.copter_speed_setting);
		copter_speed_setting_text = (TextView) findViewById(R.id.copter_speed_setting_text);
		copter_takeoff_alt_setting = (SeekBar) findViewById(R.id.copter_takeoff_alt_setting);
		copter_takeoff_alt_setting_text = (TextView) findViewById(R.id.copter_takeoff_alt_setting_text);
		copter_returnL_alt_setting = (SeekBar) findViewById(R.id.copter_returnL_alt_setting);
		copter_returnL_alt_setting_text = (TextView) findViewById(R.id.copter_returnL_alt_setting_text);
		save_setting  = (Button) findViewById(R.id.save_setting);
		save_setting.setOnClickListener(this);
		setting_loading = (LinearLayout) findViewById(R.id.setting_loading);
		setting_all = (LinearLayout) findViewById(R.id.setting_all);
		// The activity's onProgressChanged handles all three bars and tells them apart by view id.
		copter_speed_setting.setOnSeekBarChangeListener(this);
		copter_takeoff_alt_setting.setOnSeekBarChangeListener(this);
		copter_returnL_alt_setting.setOnSeekBarChangeListener(this);
		
		//取消对频状态
		Global.IS_PUT_UP_DP = false;
		
		btnBluetoothConnect = (ImageButton) findViewById(R.id.btn_bluetooth_connect);
		btnGhostSetting = (ImageButton) findViewById(R.id.btn_ghost_setting);
		btnOtherSetting = (ImageButton) findViewById(R.id.btn_other_setting);
		btnCompassSetting = (ImageButton) findViewById(R.id.btn_other_compass);
		btn_other_metric_conversion =(ImageButton) findViewById(R.id.btn_other_metric_conversion);
		btnAboutSetting = (ImageButton) findViewById(R.id.btn_about_setting);
		btnDevicePair = (ImageButton) findViewById(R.id.btn_other_pair);
		btnChangeMap = (ImageButton) findViewById(R.id.btn_other_map);
   	    ImageView TitlePairedDevice       = (ImageView) findViewById(R.id.im_paired_driver);
   	    
   	    llBluebloothRight = (LinearLayout) findViewById(R.id.ll_blueblooth_right);
   	    llGhostRight      = (LinearLayout) findViewById(R.id.ll_ghost_right);
   	    llOtherRight      = (LinearLayout) findViewById(R.id.ll_other_right);
   	    llAboutRight      = (LinearLayout) findViewById(R.id.ll_about_right);	
   	    
   	    ImageButton btnGhostSave = (ImageButton) findViewById(R.id.btn_ghost_save);
   	    LinearLayout ll_ghost_title = (LinearLayout) findViewById(R.id.ll_ghost_title);
   	    ImgGhost = (ImageView) findViewById(R.id.Img_ghost);
   	    tv_setting_description = (TextView) findViewById(R.id.setting_description);
   	    
   	    group_hq = (RadioGroup) findViewById(R.id.radioGroup_hq);
        group_yt = (RadioGroup) findViewById(R.id.radioGroup_yt);
        group_yj = (RadioGroup) findViewById(R.id.radioGroup_yj);
        
   	    RadioButton_hq = (RadioButton) findViewById(R.id.setting_hq);
   	    RadioButton_nhq = (RadioButton) findViewById(R.id.setting_nhq);
   	    RadioButton_yt = (RadioButton) findViewById(R.id.setting_yt);
   	    RadioButton_nyt = (RadioButton) findViewById(R.id.setting_nyt);
   	    RadioButton_2yj = (RadioButton) findViewById(R.id.setting_2yj);
   	    RadioButton_3yj = (RadioButton) findViewById(R.id.setting_3yj);
   	    
		
   	    // Sizes scale a fixed pixel design by Global.rateX. With a rateX of 0.5 the tab buttons
   	    // come out 150 by 70 pixels.
   	    btnBluetoothConnect.setLayoutParams(new LayoutParams((int)(300 * Global.rateX),(int)(140 * Global.rateX)));
   	    btnGhostSetting.setLayoutParams(new LayoutParams((int)(300 * Global.rateX),(int)(140 * Global.rateX)));
   	    btnOtherSetting.setLayoutParams(new LayoutParams((int)(300 * Global.rateX),(int)(140 * Global.rateX)));
   	    btnAboutSetting.setLayoutParams(new LayoutParams((int)(300 * Global.rateX),(int)(140 * Global.rateX)));
   	    
   	    btnDevicePair.setLayoutParams(new LayoutParams((int)(150 * Global.rateX),(int)(191 * Global.rateX)));
   	    btnChangeMap.setLayoutParams(new LayoutParams((int)(150 * Global.rateX),(int)(191 * Global.rateX)));
   	    btnCompassSetting.setLayoutParams(new LayoutParams((int)(150 * Global.rateX),(int)(191 * Global.rateX)));
   	    btn_other_metric_conversion.setLayoutParams(new LayoutParams((int)(150 * Global.rateX),(int)(191 * Global.rateX)));
   	    // The unit button is handled in the activity's own onClick, unlike the other tool buttons.
   	    btn_other_metric_conversion.setOnClickListener(this);
   	ImgGhost.setLayoutParams(new LayoutParams((int)(296 * Global.rateX),(int)(296 * Global.rateX)));
   	    TitlePairedDevice.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,(int)(140 * Global.rateX)));
   	 tv_setting_description.setLayoutParams(new LayoutParams((int)(450 * Global.rateX),LayoutParams.WRAP_CONTENT));
   	    btnGhostSave.setLayoutParams(new LayoutParams((int)(213 * Global.rateX),(int)(65 * Global.rateX)));
   	    ll_ghost_title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,(int)(140 * Global.rateX)));
   	
        // This default makes leaving by Back report a cancel. Every other way out sets its own
        // code: 10 pair, 9 map, 7 model, RESULT_OK connect.
        setResult(Activity.RESULT_CANCELED);
		// Calibration is refused while MAVLink.armed is set. The static ConfigActivity.enterType
		// is set before the start call. Request code 1021 is also the result code that
		// onActivityResult checks for when the calibration screen returns.
		btnCompassSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!MAVLink.armed){
					Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);  
			        ConfigActivity.enterType = 1;    
			        startActivityForResult(intent, COMMPASS_FINISH);
				}else{
					ToastUtil.showLongToast(getApplicationContext(), "飞机在解锁状态不能校准磁罗盘...");
				}
			}
		});
		
		
		btnBluetoothConnect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// PageSetting takes tab ids 1 to 4, and each tab button just selects its own page.
				PageSetting(1);
			}
		});
		
		btnGhostSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PageSetting(2);
			}
		});
		btnOtherSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PageSetting(3);
			}
		});
		btnAboutSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PageSetting(4);
			}
		});
		
		btnDevicePair.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When the link is up, the caller gets result 10 and this screen closes. Otherwise
				// a dialog asks for a connection first, and its OK button sets Global.IS_PUT_UP_DP
				// and jumps to the device tab.
				if(Global.BLUE_TOOTH_CONNECTION){
					Intent intent = new Intent();  
					setResult(10, intent);  
					finish();  
				}else{
					AlertDialog isExit = new AlertDialog.Builder(ConfigBluetooth.this).setTitle("提示").setMessage("请连接G-Box,再进行对频.").setPositiveButton("确定",new DialogInterface.OnClickListener() {    
					     @Override    
					     public void onClick(DialogInterface dialog, int which) {
					    	 Global.IS_PUT_UP_DP = true;
					    	 PageSetting(1);
					    }
					 }).show();
				}
				
				
			}
		});
		
		// With a missing MapType the normal map is assumed, and the button shows the satellite image.
		if(getIntent().getIntExtra("MapType", AMap.MAP_TYPE_NORMAL) == AMap.MAP_TYPE_NORMAL){
			btnChangeMap.setImageResource(R.drawable.change_satellitemap_btn);
		}else{
			btnChangeMap.setImageResource(R.drawable.change_commonmap_btn);
		}
		
		// A tap only returns result 9; what that means is left to the caller.
		btnChangeMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();  
				setResult(9, intent);  
				finish();  
			}
		});
		
		
		//ghost版本
		TextView GhostVersion = (TextView) findViewById(R.id.ghost_version);
		// The version name is read for the fixed package name. If that package isn't found, the
		// stack trace is printed and the text keeps whatever the layout gave it.
		try {
			GhostVersion.setText("GHOST " + getPackageManager().getPackageInfo("com.elralio.gcs_amap", 0).versionName);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		scanButton 		  = (ImageButton) findViewById(R.id.device_scan);
   	    scanButton.setLayoutParams(new LayoutParams((int)(103 * Global.rateX),(int)(103 * Global.rateX)));
		// The search screen runs with request code 5, but onActivityResult branches on the search
		// screen returning result code 5.
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(ConfigBluetooth.this, ConfigBluetoothSearch.class);  
                startActivityForResult(serverIntent, 5);
			}
		});
		
		// Each group listener sets one part of the model code and redraws the preview, so the
		// picture follows every change. The first button of each group picks 100, 10 and 1
		// respectively.
		group_hq.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.setting_hq) {
                    gho_hq=100;
                    set_ghost_images();
                }else{
                    gho_hq=200;
                    set_ghost_images();
                }
            }
        });
		
		group_yt.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.setting_yt) {
                    gho_yt=10;
                    set_ghost_images();
                }else{
                    gho_yt=20;
                    set_ghost_images();
                }
            }
        });
		
		group_yj.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.setting_2yj) {
                    gho_yj=1;
                    set_ghost_images();
                }else{
                    gho_yj=2;
                    set_ghost_images();
                }
            }
        });
		
        //匹配过的设备
        ListView pairedListView = (ListView)findViewById(R.id.device_paired);
        //重命名广播接受器
        filter = new IntentFilter(EXTRA_DEVICE_LIST); 
        // One receiver is registered for both actions. The filter field is reused, so it ends up
        // holding only the second filter. onDestroy unregisters the receiver once, which covers
        // both actions.
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(REMOVE_DEVICE); 
        registerReceiver(mReceiver, filter);        
        
        //读取配对过的蓝牙驱动表
        SharedPreferences settings = getSharedPreferences("FlyNameList",0);
        fly_name_list = settings.getAll();
        remoteWindowItem = new ArrayList<HashMap<String, Object>>();
				
        for (Map.Entry<String, ?> entry : fly_name_list.entrySet()) {
	    	HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.setting_ghost);

			
			// The row whose key equals BaFactory.ba.getBlueDev() gets the connected suffix, but
			// only while Global.BLUE_TOOTH_CONNECTION is set.
			if(Global.BLUE_TOOTH_CONNECTION){
				if (BaFactory.ba.getBlueDev().equals(entry.getKey())) 
				{
					map.put("ItemName", entry.getValue()+getString(R.string.bluetoothconnected) );
				}
				else{
					map.put("ItemName", entry.getValue());
				}
			}else{
				map.put("ItemName", entry.getValue());
			}
			
			
	        map.put("ItemRename", R.drawable.setting_edit);
	        map.put("ItemMacAddress", entry.getKey());
			remoteWindowItem.add(map);
        }
		
		// The four keys map in order onto the four views of the lvitem layout.
		listItemAdapter = new lvButtonAdapter(this, remoteWindowItem, R.layout.lvitem,
            new String[]{"ItemImage", "ItemName", "ItemRename", "ItemMacAddress"},
            new int[]{R.id.ItemImage, R.id.ItemName,R.id.ItemRename, R.id.ItemAddress}); 
        pairedListView.setAdapter(listItemAdapter);
        // Row taps go to mpaireDeviceClickListener, which reads the address back out of the row
        // map.
        pairedListView.setOnItemClickListener(mpaireDeviceClickListener);
		Map<String, Integer> params = new HashMap<String, Integer>();
		SharedPreferences preferences_custom = ConfigBluetooth.this.getSharedPreferences("setting", Activity.MODE_PRIVATE);
		// With nothing stored, the code is 122.
		params.put("Choice_ghost",preferences_custom.getInt("Choice_ghost",122));
		i_Choice_ghost = params.get("Choice_ghost");
		
		// Integer division splits the code into its parts. For a stored 212 the fields become
		// 212/100*100 = 200, 212/10%10*10 = 10 and 212%10 = 2.
		gho_hq = i_Choice_ghost/ 100 * 100;
		gho_yt = i_Choice_ghost/ 10 % 10 * 10;
		gho_yj = i_Choice_ghost % 10;
		
		// Each group is checked from its field, and any value other than 100, 10 or 1 selects the
		// second button. The group listeners are already attached, so a check change here also
		// runs them.
		if(gho_hq == 100){
			RadioButton_hq.setChecked(true);
		}else{
			RadioButton_nhq.setChecked(true);
		}
		
		if(gho_yt == 10){
			RadioButton_yt.setChecked(true);
		}else{
			RadioButton_nyt.setChecked(true);
		}
		
		if(gho_yj == 1){
			RadioButton_2yj.setChecked(true);
		}else{
			RadioButton_3yj.setChecked(true);
		}
		
		// The preview is drawn once more here so it matches the loaded code even if no listener
		// ran.
		set_ghost_images();
		
		// The caller can open a given tab through the PageId extra; without it the device tab
		// shows. An id of 3 starts reading flight settings straight away.
		int firstPageId = getIntent().getIntExtra("PageId", 1);
		PageSetting(firstPageId);
	}

	
	/**
	 * The index in each broadcast is a position in remoteWindowItem. After each edit the adapter
	 * is notified, so the list redraws from the changed rows.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 // Both checks run for every intent, and an action matching neither changes nothing.
			 if(action.equals(EXTRA_DEVICE_LIST)){
				Bundle bundle = intent.getExtras();
				remoteWindowItem.get(bundle.getInt("index")).put("ItemName", bundle.getString("flyname"));
					        	                                   
				listItemAdapter.notifyDataSetChanged();
			 }
			 if(action.equals(REMOVE_DEVICE)){
				 Bundle bundle = intent.getExtras();
				 remoteWindowItem.remove(bundle.getInt("index"));
					        	                                   
				 listItemAdapter.notifyDataSetChanged();
				}
		 }
    };

   @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // The branch depends only on the result code. Result 5 from the search screen is passed on
       // as RESULT_OK with the chosen address.
       if(resultCode == 5 ){
	        // The address comes from the search screen's data and is passed back unchanged under
	        // the same key. Global.MAC is not set on this path, unlike in connectBlueTooth.
	        String macAddress = data.getStringExtra(EXTRA_DEVICE_ADDRESS);
	        Intent intent = new Intent();  
			intent.putExtra(EXTRA_DEVICE_ADDRESS, macAddress);  
			setResult(Activity.RESULT_OK, intent);  
			finish();  
       }else if(resultCode == COMMPASS_FINISH){
    	   // MainActivity is reached through the handler stored under its TAG in HandlerFactory
    	   // and is sent PUT_UP_AutoParamSetting. The screen closes whether or not a handler was
    	   // found.
    	   Handler h = HandlerFactory.handlers.get(MainActivity.TAG);
           if (h != null) {
        	   Message msg = Message.obtain(h);
               msg.what = MainActivity.PUT_UP_AutoParamSetting;
               msg.sendToTarget();
               finish();
        	}
           finish();
       }
    }
   
   
   
   /**
    * The address goes both into Global.MAC and back to the caller with RESULT_OK, then the screen
    * closes.
    */
   private void connectBlueTooth(String mac) {
	   Intent intent = new Intent();  
	   Global.MAC = mac;
	   intent.putExtra(EXTRA_DEVICE_ADDRESS, mac);  
       setResult(Activity.RESULT_OK, intent);  
       finish();
   }
   @Override 
	   protected void onDestroy() {  
	       super.onDestroy();  
	       // The null check and the reset to null mean the receiver is unregistered only once.
	       if (mReceiver != null) {
		       unregisterReceiver(mReceiver);  
		       mReceiver = null;
	       }
	       // The reading and saving threads end with the screen.
	       settingFlag = false;
	       wsettingFlag = false;
       }
   
   /**
    * Adapter over remoteWindowItem; the receiver calls notifyDataSetChanged on it after each edit.
    */
   lvButtonAdapter listItemAdapter;
   private AdapterView.OnItemClickListener mpaireDeviceClickListener = new AdapterView.OnItemClickListener() {
       public void onItemClick(AdapterView<?> av, View v, int position, long id) {
    	   // The adapter hands back the row map built in onCreate, so the ItemMacAddress value is
    	   // the device's preferences key.
    	   HashMap<String, String> item= (HashMap<String, String>)av.getAdapter().getItem(position);
    	   final String info = item.get("ItemMacAddress").toString();    
    	   // When CopterUtil.isConnection returns true for this address, a confirm dialog comes
    	   // first. Only its positive button connects; the negative button just closes the dialog.
    	   // Otherwise the address is returned at once.
    	   if(CopterUtil.getInstance().isConnection(info)){
    		  final AlertDialog dialog = new AlertDialog.Builder(ConfigBluetooth.this)
				.setTitle(ConfigBluetooth.this.getString(R.string.dialog_title))
				.setMessage(ConfigBluetooth.this.getString(R.string.are_you_sure_reconnect))
				.setPositiveButton(ConfigBluetooth.this.getString(R.string.dialog_yes_title), new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which) {
		             
		            	connectBlueTooth(info);
		            }
				}).setNegativeButton(R.string.dialog_no_title, null).create();
    		  dialog.show();
    	   }else{
    		   connectBlueTooth(info);
    	   }
       
       }
   };
   
   /**
    * Adds the three fields into the model code. Codes 111, 112 and 121 bring up an alert and the
    * screen stays open. Any other code goes back to the caller with result 7 under Choice_ghost.
    * The "setting" preferences are not written here.
    */
   public void ghost_save(View v){
	   int ghost_img_num;
	   ghost_img_num = gho_hq + gho_yt + gho_yj;
	   if(ghost_img_num == 111 || ghost_img_num == 112 || ghost_img_num == 121){
		    AlertDialog isExit = new AlertDialog.Builder(ConfigBluetooth.this).setTitle("提示").setMessage("选择的机型搭配不能使用!").
			        setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("确定", null).show();
	   }else{
		 Intent intent = new Intent();
		 intent.putExtra("Choice_ghost", ghost_img_num);   
		 setResult(7, intent);
		 finish();
	   }
    }
    /**
     * Picks the picture and text for the current code. A code outside the eight listed falls back
     * to the 122 picture.
     */
    private void set_ghost_images() {
    	int ghost_img_num;
    	ghost_img_num = gho_hq + gho_yt + gho_yj;
    	switch(ghost_img_num){
		case 111:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_111));
			tv_setting_description.setText("有护圈，有云台，二叶桨\n该机型搭配不建议使用。");
			break;
		case 112:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_112));
			tv_setting_description.setText("有护圈，有云台，三叶桨\n该机型搭配不建议使用。");
			break;
		case 121:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_121));
			tv_setting_description.setText("有护圈，无云台，二叶桨\n该机型搭配不建议使用。");
			break;
		case 122:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_122));
			tv_setting_description.setText("有护圈，无云台，三叶桨\n标准飞行版。");
			break;
		case 211:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_211));
			tv_setting_description.setText("无护圈，有云台，二叶桨\n标准航拍版。");
			break;
		case 212:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_212));
			tv_setting_description.setText("无护圈，有云台，三叶桨\n");
			break;
		case 221:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_221));
			tv_setting_description.setText("无护圈，无云台，二叶桨\n");
			break;
		case 222:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_222));
			tv_setting_description.setText("无护圈，无云台，三叶桨\n");
			break;
		default:
			ImgGhost.setImageDrawable(getResources().getDrawable(R.drawable.ghost_pic_122));
			tv_setting_description.setText("有护圈，无云台，三叶桨\n");
			break;
    	}
    }
    
    /**
     * Each known id highlights one tab button, shows its right-hand panel and hides the other
     * three. Any other id leaves the screen as it is.
     */
    private void PageSetting(int id) {
		switch (id) {
		case 1:
			btnBluetoothConnect.setImageDrawable(getResources().getDrawable(R.drawable.setting_bluetooth_red));
			btnGhostSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_ghost_black));
			btnOtherSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_other));
			btnAboutSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_about));
			llBluebloothRight.setVisibility(View.VISIBLE);
	   	    llGhostRight.setVisibility(View.GONE);
	   	    llOtherRight.setVisibility(View.GONE);
	   	    llAboutRight.setVisibility(View.GONE);
			break;
		case 2:
			btnBluetoothConnect.setImageDrawable(getResources().getDrawable(R.drawable.setting_bluetooth_black));
			btnGhostSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_ghost_red));
			btnOtherSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_other));
			btnAboutSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_about));
			llBluebloothRight.setVisibility(View.GONE);
	   	    llGhostRight.setVisibility(View.VISIBLE);
	   	    llOtherRight.setVisibility(View.GONE);
	   	    llAboutRight.setVisibility(View.GONE);
			break;
		case 3:
			btnBluetoothConnect.setImageDrawable(getResources().getDrawable(R.drawable.setting_bluetooth_black));
			btnGhostSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_ghost_black));
			btnOtherSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_other_press));
			btnAboutSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_about));
			llBluebloothRight.setVisibility(View.GONE);
	   	    llGhostRight.setVisibility(View.GONE);
	   	    llOtherRight.setVisibility(View.VISIBLE);
	   	    llAboutRight.setVisibility(View.GONE);
	   	    // Every visit to this tab clears the four values and starts a fresh read thread.
	   	    readCopterSeting();
			break;
		case 4:
			btnBluetoothConnect.setImageDrawable(getResources().getDrawable(R.drawable.setting_bluetooth_black));
			btnGhostSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_ghost_black));
			btnOtherSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_other));
			btnAboutSetting.setImageDrawable(getResources().getDrawable(R.drawable.setting_about_press));
			llBluebloothRight.setVisibility(View.GONE);
	   	    llGhostRight.setVisibility(View.GONE);
	   	    llOtherRight.setVisibility(View.GONE);
	   	    llAboutRight.setVisibility(View.VISIBLE);
	   	    
			break;
		default: 
			break;
		}
	}
    
 
    
    
	/**
	 * Request code for the calibration screen, and also the result code that onActivityResult
	 * looks for.
	 */
	public static final int COMMPASS_FINISH = 1021;
    
	/**
	 * Shows the loading view and hides the settings, then fills four entries of
	 * Global.PIDParamList by polling when connected. Without a connection only a toast appears,
	 * and both views stay hidden.
	 */
	private void readCopterSeting(){
		settingFlag = true;
		setting_loading.setVisibility(View.VISIBLE);
		setting_all.setVisibility(View.GONE);
		if(!Global.BLUE_TOOTH_CONNECTION){
    		ToastUtil.showLongToast(getApplicationContext(),"请先连接G-Box,再进行飞机设置.");
    		setting_loading.setVisibility(View.GONE);
    	}else{
    		// A null entry marks a value as wanted. The worker treats any non-null value as
    		// received.
    		Global.PIDParamList.put("RTL_ALT" , null);
    		Global.PIDParamList.put("WPNAV_SPEED" , null);
    		Global.PIDParamList.put("TAKE_OFF_ARL" , null);
    		Global.PIDParamList.put("RTL_ALT_FINAL" , null);
    		  // Poll the copter until every parameter has been read back
    		  new Thread(new Runnable() {
    		        public void run() {
    		        	// Each 150 ms pass sends one request, for the first entry still null, in
    		        	// the order RTL_ALT, WPNAV_SPEED, TAKE_OFF_ARL, RTL_ALT_FINAL. The same
    		        	// request repeats every pass until its entry fills.
    		        	while(settingFlag){
    				        if(!Global.BLUE_TOOTH_CONNECTION){
    				        	runOnUiThread(new Runnable() {
    				        	    public void run() {
    				        	    	setting_loading.setVisibility(View.GONE);
    				        	    	ToastUtil.showLongToast(getApplicationContext(),"G-Box 已断开,请连接..");
    				        			Log.e("RTL_ALT", Global.PIDParamList.get("RTL_ALT")+"");
    				        			Log.e("WPNAV_SPEED", Global.PIDParamList.get("WPNAV_SPEED")+"");
    				        	    }
    				        	});
    				        	
    				        	// Clearing the flag ends the loop after this pass, but the request
    				        	// and the sleep below still run once more.
    				        	settingFlag = false;
    				        }
    			        	if(Global.PIDParamList.get("RTL_ALT") == null){
    			        		
    			        		BaFactory.ba.request_read("RTL_ALT");
    							
    				    	}else if(Global.PIDParamList.get("WPNAV_SPEED") == null){
    				    		
    				    		BaFactory.ba.request_read("WPNAV_SPEED");
    				    		
			    		}else if(Global.PIDParamList.get("TAKE_OFF_ARL") == null){
			    			
			    			// TAKE_OFF_ARL is asked for as mission item 1, the slot where the save
			    			// loop writes the takeoff item.
			    			BaFactory.ba.GetWP((short)1);
			    			
		        		}else if(Global.PIDParamList.get("RTL_ALT_FINAL") == null){
		        			BaFactory.ba.request_read("RTL_ALT_FINAL");
			    			
	        			}else{
	        				// Once all four entries are filled, the panel is shown on the UI
	        				// thread and the loop stops.
	        				runOnUiThread(new Runnable() {
			        			public void run() {
			        				setting_loading.setVisibility(View.GONE);
			        				setting_all.setVisibility(View.VISIBLE);
			        				// These conversions invert the ones in save_setting. RTL_ALT
			        				// 1500 gives progress (1500-200)/100 = 13, and saving gives
			        				// back (13+2)*100 = 1500. A WPNAV_SPEED of 833.33 gives
			        				// 833.33*3.6/100-10 = 20 (rounded, as the float is a hair
			        				// under). TAKE_OFF_ARL 5 gives progress 2.
			        				copter_returnL_alt_setting.setProgress((int) ((Global.PIDParamList.get("RTL_ALT").floatValue()-200.0F)/100.0));
					        		copter_speed_setting.setProgress((int) Math.round(Global.PIDParamList.get("WPNAV_SPEED").floatValue() * 3.6/100.0 -10.0));
					        		// Takeoff progress is the value minus 3, the reverse of the +3
					        		// added for display and saving.
					        		copter_takeoff_alt_setting.setProgress(Global.PIDParamList.get("TAKE_OFF_ARL").intValue()-3);
			    					Log.e("RTL_ALT", Global.PIDParamList.get("RTL_ALT")+"");
				    				Log.e("WPNAV_SPEED", Global.PIDParamList.get("WPNAV_SPEED")+"");
				    				Log.e("RTL_ALT_FINAL", Global.PIDParamList.get("RTL_ALT_FINAL")+"");
						    	}
			    				});
			    				//通知数据加载完毕
			    				
			    				settingFlag = false;
		        			
	    			    		
	        			}
			        	try {
	    					Thread.sleep(150);
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
			    	}
		        }}).start();
    	}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// progress is read again from the bar. Each bar then adds its own offset, and the result
		// is the same value save_setting builds from.
		progress = seekBar.getProgress();
		switch (seekBar.getId()) {
		case R.id.copter_speed_setting:
			progress = progress+10;
			// A bar progress of 20 or more, shown as 30, brings up the warning, and only when it
			// isn't already on screen.
			if(progress >= 30){
				//弹出提示
				if(settingDialog == null){
					settingDialog = new AlertDialog.Builder(this).setTitle("提醒").setMessage("注意：GHOST进入高速飞行模式，请注意飞行安全").setPositiveButton("确定",new DialogInterface.OnClickListener() {    
						@Override    
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					 }).create();
				}
				if(!settingDialog.isShowing()){
					settingDialog.show();
				}
			}
			// The displayed text comes from Global.getSpeed, getALT and getDistance, each given
			// the offset value.
			copter_speed_setting_text.setText(getString(R.string.copter_speed_text) + " " + Global.getSpeed(progress));
			break;
		case R.id.copter_returnL_alt_setting:
			progress = progress+2;
			copter_returnL_alt_setting_text.setText(getString(R.string.copter_returnL_alt_text) + " " + Global.getALT(progress));
			break;
		case R.id.copter_takeoff_alt_setting:
			progress = progress+3;
			copter_takeoff_alt_setting_text.setText(getString(R.string.copter_takeoff_text) + " " + Global.getDistance(progress));
			break;
		
		default:
			break;
		}
	}
	/**
	 * Only onProgressChanged updates the text, so touch start and stop need nothing.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_other_metric_conversion:
		 	String title = "Message";
	        String message = "";
			// Flips the global unit flag and tells the user which unit is now in use.
			if(Global.METRICCONVERSION){
				Global.METRICCONVERSION = false;
				message = "当前显示的单位长度为 米";
			}
			else{
				Global.METRICCONVERSION = true;
				message = "当前显示的单位长度为 英尺";
			}
				
			AlertDialog menuDialog = new AlertDialog.Builder(ConfigBluetooth.this)
					.setTitle(title)
					.setMessage(message)
					.setNegativeButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									
									// OK zeroes the three bars, switches to the flight settings
									// tab and closes the screen.
									copter_speed_setting.setProgress(0);
									copter_takeoff_alt_setting.setProgress(0);
									copter_returnL_alt_setting.setProgress(0);
									
									PageSetting(3);
									finish();
								}
							}).create();
			menuDialog.show();	
			break;
		case R.id.save_setting:
			// Saving is refused while armed. Otherwise the button text changes, and the write loop
			// decides when the button comes back.
			if(MAVLink.armed){
				ToastUtil.showLongToast(getApplicationContext(),"在解锁状态不能进行设置..");
			}else{
				final View btnView = view;
				((Button)btnView).setText("正在保存设置");
				wsettingFlag = true;
				// The button stays disabled until the write loop reports success, or until it
				// ends on a lost connection.
				btnView.setEnabled(false);
				
				// With bar values 20, 13 and 2, speed is (20+10)*100/3.6 = 833.33, alt is
				// (13+2)*100 = 1500 and takeOffAlt is 2+3 = 5.
				final float speed = (float) ((copter_speed_setting.getProgress() + 10)*100/3.6);
				final float alt = (copter_returnL_alt_setting.getProgress() + 2)*100;
				final float takeOffAlt = copter_takeoff_alt_setting.getProgress()+3;
				
				// Clearing these three marks them as pending. TAKE_OFF_ARL is not cleared, so the
				// loop never waits on it.
				Global.PIDParamList.put("WPNAV_SPEED",null);
				Global.PIDParamList.put("RTL_ALT",null);
				Global.PIDParamList.put("RTL_ALT_FINAL",null);
				
				// Both mission items use zero latitude and longitude. Only their index, altitude,
				// command and frame differ.
				final LatLng temp_ll = new LatLng(0, 0);
				 new Thread(new Runnable() {
				        public void run() {
				        	while(wsettingFlag){
				        		// A lost connection ends the loop before anything more is sent and
				        		// gives the button back.
				        		if(!Global.BLUE_TOOTH_CONNECTION){
				        			runOnUiThread(new Runnable() {
				        			    public void run() {
				        			    	ToastUtil.showLongToast(getApplicationContext(),"G-Box 已断开,请连接..");
				        			    	((Button)btnView).setText("保存设置");
				        			    	btnView.setEnabled(true);
				        			    }
				        			});
				        			break;
				        		}
								// Every pass resends the two-item mission: a plain waypoint at
								// index 0 and the takeoff at index 1 with takeOffAlt. It then
								// sends one parameter, the first of WPNAV_SPEED, RTL_ALT and
								// RTL_ALT_FINAL whose entry is still null.
								BaFactory.ba.setWPCount((short) 2);
								
								BaFactory.ba.SetWP(temp_ll, (short) 0, 0, (short) MAVLink.MAV_CMD.WAYPOINT.getValue(), (short) MAVLink.MAV_FRAME.GLOBAL.getValue());
								BaFactory.ba.SetWP(temp_ll, (short) 1, takeOffAlt, (short) MAVLink.MAV_CMD.TAKEOFF.getValue(), (short) MAVLink.MAV_FRAME.GLOBAL_RELATIVE_ALT.getValue());
					        	
				        		if(Global.PIDParamList.get("WPNAV_SPEED") == null){
				        			Log.e("speed",String.valueOf(speed));
				        			BaFactory.ba.setParamB("WPNAV_SPEED", speed);
						    	}else if (Global.PIDParamList.get("RTL_ALT") == null) {
				    				BaFactory.ba.setParamB("RTL_ALT", alt);
								}else if (Global.PIDParamList.get("RTL_ALT_FINAL") == null) {
									// RTL_ALT_FINAL gets takeOffAlt times 100, so a takeoff value
									// of 5 is sent as 500.
									BaFactory.ba.setParamB("RTL_ALT_FINAL", takeOffAlt*100);//最终高度
								}
				        		else{
				        			// With all three entries filled, the loop reports success and
				        			// gives the button back.
				        			runOnUiThread(new Runnable() {
				        			    public void run() {
								        		ToastUtil.showLongToast(getApplicationContext(),"写入设置成功");
								        		((Button)btnView).setText("保存设置");
								        		btnView.setEnabled(true);
							        		 }
								        	});
				        			// The flag is cleared here on the worker, so no further pass
				        			// resends the mission or repeats the toast.
				        			wsettingFlag = false;
				        		}
				        		try {
			    					Thread.sleep(150);
			    				} catch (InterruptedException e) {
			    					e.printStackTrace();
			    				}
					    	}
				    	}
				    }).start();
			}
			break;

		default:
			break;
		}
	}
}
