/*
 * Runs the main ground-control screen for a MAVLink copter reached over Bluetooth. It builds the
 * map and the control overlay in code and turns touches on the bars, the stick and the buttons
 * into MAVLink channel values and mode commands. It shows the telemetry that reaches the
 * CommunicationClient callbacks. Three clocks share state through fields and the static MAVLink
 * channel values: a 100 ms timer fills the chNout values and sends them when they differ from the
 * chNin values, a 50 ms timer posts ticks to TimeHandler for work on the UI thread, and a 500 ms
 * timer resends the entries of Global.ParamList. Copter positions pass through AntiLatLng before
 * they are drawn, and tapped map points pass through OrgLatLng before they are sent.
 */
package com.elralio.gcs_amap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MAVLink.Messages.IMAVLinkMessage;
import com.MAVLink.Messages.MAVLink;
import com.MAVLink.Messages.msg_attitude;
import com.MAVLink.Messages.msg_gps_raw_int;
import com.MAVLink.Messages.msg_heartbeat;
import com.MAVLink.Messages.msg_mission_item;
import com.MAVLink.Messages.msg_param_value;
import com.MAVLink.Messages.msg_raw_imu;
import com.MAVLink.Messages.msg_sensor_offsets;
import com.MAVLink.Messages.msg_vfr_hud;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.elralio.gcs_amap.comms.AutoBluetoothSearch;
import com.elralio.gcs_amap.comms.AutoParamSetting;
import com.elralio.gcs_amap.comms.BlutetoothReceiver;
import com.elralio.gcs_amap.comms.CommunicationClient;
import com.elralio.gcs_amap.comms.ConfigBluetooth;
import com.elralio.gcs_amap.comms.UpdateManager;
import com.elralio.gcs_amap.factory.BaFactory;
import com.elralio.gcs_amap.factory.HandlerFactory;
import com.elralio.gcs_amap.util.PreferenceUtil;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LocationSource, so AMap calls activate and deactivate and gets the phone's fixes
 * through onLocationChanged, and AMapLocationListener, so the location proxy can deliver those
 * fixes here.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class MainActivity extends FragmentActivity implements
		LocationSource, AMapLocationListener {
	// Used as the key in HandlerFactory.handlers, so other code can post to mHandler; onDestroy
	// removes the entry again.
	public final static String TAG = MainActivity.class.getSimpleName();
	// Preference keys for the last takeoff point. takeOff writes them, and onCreate reads them to
	// place the first map markers.
	public final static String TAKE_OFF_POSITION_LAT = "pTakeoffPosition_lat";
	public final static String TAKE_OFF_POSITION_LNG = "pTakeoffPosition_lng";
	// Message codes for mHandler. The callback built in initHandler acts on BLUETOOTH_CONNECTION,
	// BLUETOOTH_NOT_CONNECTION, BATTERY_CHANGE and PUT_UP_AutoParamSetting.
	public static final int BLUETOOTH_CONNECTION = 1001, BLUETOOTH_NOT_CONNECTION = 1002,
			COPTER_CONNECTION = 1003, COPTER_NOT_CONNECTION = 1004,
			BATTERY_CHANGE = 1005, PUT_UP_AutoParamSetting = 1000;

	private MapView mapView;
	private AMap myMap;
	ProgressDialog PairDialog;
	private double Latoffset = 0.0, Longoffset = 0.0;

	// Two offset tables loaded from raw resources in onCreate; AntiLatLng looks points up in acm
	// and OrgLatLng looks them up in cm.
	private ChinaOffsetMap acm, cm;

	// Map overlays. Each Polyline is removed and added again with new end points whenever a
	// position changes, so a field holds whichever line is currently on the map.
	private GroundOverlay myCopter, myTakeoffMarker;
	private Polyline myTakeoffLine, myLocLine, myTargetLine, myRouteLine;
	private Circle myPOICircle;
	// These points share one LatLng at start-up. Later updates replace the references and never
	// change the shared object.
	private LatLng pMyPosition, pCopterPosition, pTargetPosition,
			pTakeoffPosition;
	private CameraUpdate cameraUpdate;
	private Button btnTakeoff, btnArm, btnLand, btnRTL, btnLoiter,
			btnFollowMe, btnConfig;
	private HUDCircle myHUD;

	private TimeHandler myHandler;

	private ElralioScrollBar myMicroControl;
	private TextView tvStatus, tvMyStatus, tvMyRC, tv_arm,tvSatcount, tvAlt, tvSpeed,
			tvdistance, tvFlyTime, batteryVolt;
	private ImageView ivReadyTakeoffZero, ivReadyTakeoffOne, ivReadyTakeoffTwo,
			bt_status_Img, batteryImg,copter_status_Img;
	private ImageView myStatusBar;
	private ElralioVScrollBar myAltScroll, myPTZPitch;
	private ElralioHScrollBar myYawScroll, myPTZRoll;
	private FrameLayout myLayout;
	public TextView tvMyMode;

	private LocationManager lmGPS;

	private Timer myTimer, UITimer;
	public boolean displayMap;
	public String szTTS = "";

	protected boolean bMicroControl, bManualYaw, bManualAlt, bRemoteControl;
	protected boolean bScrRCLeft, bScrRCRight, bpair;
	protected boolean bFollowMe = false, bPTZX, bPTZY;
	// bReqData stays true until a heartbeat requests the data streams, and the 100 ms channel
	// timer sends nothing while it is true. bAltFirst is cleared by the first vfr_hud; until then
	// rc_channels are not copied into the outputs.
	private boolean bReqData = true, bAltFirst = true, CompassRecData = true;
	// Written from the UI thread (onDestroy) and read by the readPID worker loop, so volatile
	// makes the loop see the stop.
	volatile boolean pidFlag = true;
	protected long lFlyStartTime;
	private long lFlyTime;
	// Shared with other screens: the last kept raw_imu sample and every sample kept. A sample is
	// kept only when some magnetometer axis moved by more than 2.
	public static msg_raw_imu CompassData = new msg_raw_imu();
	public static List<msg_raw_imu> CompassDataList = new ArrayList<msg_raw_imu>();
	protected boolean bRCFirst = true, altLow;
	protected short outbatteryPer;
	protected float myzoom, bearing, roll;
	// Last mode spoken and shown. Reset to TOY on reconnect, so the next heartbeat that reports
	// any other mode is announced again.
	private MAVLink.ac2modes savemode = MAVLink.ac2modes.TOY;
	// bPerTimes counts the battery samples in tPerTimes, up to 20. v_num is the slot to overwrite
	// once the array is full.
	private int bPerTimes, v_num;
	// Voltage range that maps to 0–100 %. sys_status chooses it from the measured pack voltage.
	private float volmax = 11.6f, volmin = 10.2f;
	// Battery percent on screen. It only moves down, apart from the cap at 100 and the reset to
	// 100 after a heartbeat gap.
	private int uiBatteryPer = 100;
	private int[] tPerTimes = new int[20];
	private ImageView CompassCalibrationImg;
	private Dialog infoMessageDialog;
	private msg_heartbeat Msg_heartbeat;

	// What codes for TimeHandler. The main timer thread posts UpdateCameraPitchBar; UITimer posts
	// TakeoffTimer.
	private final int UpdateCameraPitchBar = 20, TakeoffTimer = 21;
	private boolean bBluetoothAutoConnect = true;

	private SensorManager mSensorManager;
	private SensorListener sensorListener;

	// Passed to every start and stop call on mTts; all callbacks are empty.
	private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {
		public void onSpeakBegin() {
		}

		public void onSpeakPaused() {
		}

		public void onSpeakResumed() {
		}

		public void onBufferProgress(int percent) {
		}

		public void onSpeakProgress(int percent) {
		}

		public void onCompleted(int error) {
		}
	};

	private BlutetoothReceiver mReceiver;

	/** 获取地图类型 */
	public int getMyMapType() {
		return myMap.getMapType();
	}

	public void setbBluetoothAutoConnect(boolean bBluetoothAutoConnect) {
		this.bBluetoothAutoConnect = bBluetoothAutoConnect;
	}

	// Time of the last heartbeat. A gap of more than 5 s with low throttle makes the next
	// heartbeat request the streams again.
	private long lastReadTime;
	// Set when the arm button sends its request. TimeHandler re-enables the button and says arming
	// failed after 5 s, unless an armed heartbeat cleared it first.
	protected long ArmTime;
	private Timer ParamTimer;
	private TimerTask tSetParam;
	// bArming tells an arm started from this screen apart from a copter that was already armed.
	// bTakeoff and iTakeoff drive the 3-second takeoff countdown in TimeHandler.
	protected boolean bArming, bTakeoff;
	protected int iTakeoff;
	// Last-spoken times and minimum gaps in ms: 1 for battery reports, 2 for target altitude, 3 is
	// declared with the same pattern.
	protected long TTSTime1, TTS_Interval1 = 20000;
	protected long TTSTime2, TTS_Interval2 = 15000;
	protected long TTSTime3, TTS_Interval3 = 20000;
	// TrackTime limits route points to about one per second. HeartbeatTime limits GCS heartbeats
	// to one per 500 ms.
	protected long MapTime, TrackTime, HeartbeatTime;
	private long SecondTime;
	private List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>(); // GPS卫星数

	// Time of the first back press; a second press within 3 s exits.
	private long exitTime = 0;

	// Builds mHandler on the UI thread and registers it under TAG, so code without a reference to
	// this screen can post Bluetooth, battery and settings events to it.
	private void initHandler() {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case BLUETOOTH_CONNECTION:
					// When a pairing was requested before the link came up, Global.IS_PUT_UP_DP is
					// set and pairing starts as soon as the link is up.
					Log.e("test", "BLUETOOTH_CONNECTION");
					Global.BLUE_TOOTH_CONNECTION = true;
					bBluetoothAutoConnect=true;
					if (Global.IS_PUT_UP_DP) {
						startPair();
					}
					bt_status_Img
							.setImageResource(R.drawable.bluetooth_icons_001);
					break;
				case BLUETOOTH_NOT_CONNECTION:
					bBluetoothAutoConnect=false;
					Global.BLUE_TOOTH_CONNECTION = false;
					// 断开连接的时候，飞行器状态灯为红色
					copter_status_Img
							.setImageResource(R.drawable.copter_status_img02);
					// Reconnects at once to the last chosen device; Global.MAC is set when a
					// device is picked in onActivityResult.
					if (Global.MAC != null) {
						ba.connect(Global.MAC);
					}
					bt_status_Img
							.setImageResource(R.drawable.bluetooth_icons_003);
					break;
				case BATTERY_CHANGE:
					// Vibrates and then speaks the text, cutting off any speech in progress.
					SystemUtil.shake(getApplicationContext(), 1000);
					SayA(Global.BATTERY_CHANGE_TEXT);
					break;
				case PUT_UP_AutoParamSetting:
					// Request code 1, so the result comes back through onActivityResult like the
					// other settings screens.
					Intent intent=new Intent(getApplicationContext(), AutoParamSetting.class);
					startActivityForResult(
							intent,
							1);
					break;
				default:
					break;
				}
				return false;
			}

		});
		HandlerFactory.handlers.put(TAG, mHandler);
	}

	// One receiver is registered for three filters, so the single unregisterReceiver in onDestroy
	// removes all of them.
	private void initReceiver() {
		// 监听蓝牙广播
		Log.e("注册广播", "ACTION_STATE_CHANGED");
		mReceiver = new BlutetoothReceiver();
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(mReceiver, filter);

		// 监听电量广播
		filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mReceiver, filter);
	}

	// 讯飞语音部分
	private SpeechSynthesizer mTts;

	/**
	 * 语音非打断
	 * 
	 * @param tts
	 */
	public void Say(String tts) {
		// Used for the regular reports, which should not cut each other off; alerts use SayA.
		mTts.startSpeaking(tts, mTtsListener);
	}

	/**
	 * 语音打断
	 * 
	 * @param tts
	 */
	public void SayA(String tts) {
		// Stopping first means the new text replaces whatever is being spoken, so countdown
		// numbers and warnings are not queued behind older text.
		mTts.stopSpeaking(mTtsListener);
		mTts.startSpeaking(tts, mTtsListener);
	}

	// Orientation updates feed bearing, which TimeHandler uses to rotate the map. They run only
	// while the screen is in front; onPause unregisters them.
	protected void onResume() {
		if (mSensorManager != null && sensorListener != null)
			mSensorManager.registerListener(sensorListener,
					SensorManager.SENSOR_ORIENTATION,
					SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
		mapView.onResume();
	}

	/** 反偏移纠正回显 */
	LatLng AntiLatLng(LatLng ll) {
		// GetLonLatAfterOffset takes longitude first and writes [lon, lat] into the array, so the
		// indices are swapped back when the LatLng is built.
		double[] dxyRetLngLat = new double[2];
		acm.GetLonLatAfterOffset(ll.longitude, ll.latitude, dxyRetLngLat);
		return new LatLng(dxyRetLngLat[1], dxyRetLngLat[0]);
	}

	/** 偏移纠正回显 */
	LatLng OrgLatLng(LatLng ll) {
		double[] dxyRetLngLat = new double[2];
		cm.GetLonLatAfterOffset(ll.longitude, ll.latitude, dxyRetLngLat);
		return new LatLng(dxyRetLngLat[1], dxyRetLngLat[0]);
	}

	// 检测语音组件是否安装
	private boolean checkSpeechServiceInstall() {
		List<PackageInfo> packages;
		PackageManager packageManager = getPackageManager();
		String packageName = "com.iflytek.speechcloud";
		packages = packageManager.getInstalledPackages(0);
		boolean ishave = false;
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equals(packageName)) {
				ishave = true;
				return ishave;
			} else {
				continue;
			}
		}
		return ishave;
	}

	private UpdateManager mUpdateManager;

	@SuppressLint({ "NewApi", "HandlerLeak" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flight clock counts from here until takeOff restarts it.
		lFlyStartTime = System.currentTimeMillis();

		// No pairing is pending at start, so the first BLUETOOTH_CONNECTION does not start one.
		Global.IS_PUT_UP_DP = false;// 是否需要对频
		// An 800 ms fade from full to clear, replayed on the copter status icon on each heartbeat
		// so the icon blinks while data arrives.
		alphaAnimation.setDuration(800);
		animationSet.addAnimation(alphaAnimation);

		lmGPS = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		// 检查更新
		if (mNetworkInfo != null) {
			mUpdateManager = new UpdateManager(this);
			mUpdateManager.checkUpdateInfo();
		}

		// 检测语音服务
		if (!checkSpeechServiceInstall())
		{
			if (mNetworkInfo != null) {
				mUpdateManager = new UpdateManager(this);
				mUpdateManager.InstallSpeech();
			} else {
				new AlertDialog.Builder(this)
						.setTitle("开启网络")
						.setMessage("网络未开启，请先开启网络，下载语音引擎后使用!")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
										System.exit(0);
									}
								}).show();
			}
		}

		boolean gpsEnable = lmGPS
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		// Phone GPS status feeds numSatellite, which follow-me needs to be above 4.
		lmGPS.addGpsStatusListener(statusListener);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		// Both tables must be loaded before the first position update calls AntiLatLng or
		// OrgLatLng.
		acm = new ChinaOffsetMap(getResources().openRawResource(
				R.raw.chinaoffset));
		cm = new ChinaOffsetMap(getResources().openRawResource(
				R.raw.antichinaoffset));

		// Formatting an elapsed-millisecond count as a Date in GMT gives minutes and seconds with
		// no time-zone shift: 125000 ms shows 02:05. The hour is dropped, so 3725000 ms also shows
		// 02:05.
		sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Width always takes the longer side, so the landscape layout math holds even if the
		// metrics are read in portrait.
		if (metrics.widthPixels > metrics.heightPixels) {
			Global.ScreenWidth = metrics.widthPixels;
			Global.ScreenHeight = metrics.heightPixels;
		} else {
			Global.ScreenWidth = metrics.heightPixels;
			Global.ScreenHeight = metrics.widthPixels;
		}

		// Scales every hard-coded layout coordinate from a 1280×720 design. A 1920×1080 screen
		// gives 1.5 for both; most sizes use rateX for both axes so squares stay square.
		Global.rateX = Global.ScreenWidth / 1280.0f;
		Global.rateY = Global.ScreenHeight / 720.0f;

		float orgdensity = 1.33125f;
		// Text sizes are multiplied by this. At density 2.0 it is 1.33125 / 2.0 ≈ 0.666, so a size
		// of 20 becomes about 13.3.
		Global.fontrate = orgdensity / metrics.density;

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		if (myMap == null) {
			myMap = mapView.getMap();
		}

		// 语音合成引擎
		SpeechUtility.getUtility(this).setAppid("YOUR_IFLYTEK_APPID");
		// When init succeeds (code 0) it speaks a greeting and then sets the speech speed, so the
		// greeting may use the engine's default speed.
		mTts = new SpeechSynthesizer(this, new InitListener() {
			@Override
			public void onInit(ISpeechModule module, int code) {
				if (code == 0)
				{
					mTts.startSpeaking("欢迎进入飞鸿 GHOST 的世界!", mTtsListener);
					mTts.setParameter("speed", "75");
				}
			}
		});

		// 初始化地图UI

		MyLocationStyle myLs = new MyLocationStyle();
		myLs.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.mypos));
		myLs.radiusFillColor(Color.TRANSPARENT);
		myMap.setMapType(AMap.MAP_TYPE_SATELLITE);// 设置为卫星图
		myMap.setMyLocationStyle(myLs);
		myMap.getUiSettings().setAllGesturesEnabled(true);
		myMap.getUiSettings().setZoomControlsEnabled(false);
		myMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Makes AMap call activate with its listener, and fixes are then forwarded through
		// onLocationChanged.
		myMap.setLocationSource(this);// 设置定位监听
		myMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		// 方向传感器
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Stores the orientation sensor's DATA_X value in bearing. TimeHandler rotates the map
		// with it, and attitude updates copy it to ConfigActivity.
		sensorListener = new SensorListener() {

			@Override
			public void onAccuracyChanged(int sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(int sensor, float[] values) {
				bearing = values[SensorManager.DATA_X];
			}
		};

		// 初始化地图UI End

		myTimer = new Timer();

		// Both strings must be present to replace the default coordinates; if either is missing,
		// the defaults below stay.
		String latTemp = PreferenceUtil.getString(TAKE_OFF_POSITION_LAT,
				getApplicationContext());
		String lngTemp = PreferenceUtil.getString(TAKE_OFF_POSITION_LNG,
				getApplicationContext());

		double lat = 23.13598;
		double lng = 113.329643;

		if (latTemp != null && lngTemp != null) {
			lat = Double.parseDouble(latTemp);
			lng = Double.parseDouble(lngTemp);
		}

		pTargetPosition = pTakeoffPosition = pCopterPosition = new LatLng(lat,
				lng);// 初始位置

		// Starts the Bluetooth link and publishes the client through BaFactory, so the readPID
		// thread and other classes can send with it.
		ba.init();// 蓝牙初始化连接
		BaFactory.ba = ba;

		myLayout = (FrameLayout) findViewById(R.id.hhzLayout);

		iTop = 5;

		// Camera pitch bar. Its minimum is 1900 and its maximum 1100, so its direction is the
		// reverse of the roll bar's, which runs 1100 to 1900.
		myPTZPitch = new ElralioVScrollBar(this, (int) (115 * Global.rateX),
				(int) (327 * Global.rateX));
		myPTZPitch.setBackgroundResource(R.drawable.chang_alt);
		myPTZPitch.setButtonImage(R.drawable.ptzpitch);
		myPTZPitch.setX(15 * Global.rateX);
		myPTZPitch.setY((80 + iTop) * Global.rateY);
		myPTZPitch.setMinValue(1900.0f);
		myPTZPitch.setMaxValue(1100.0f);
		myLayout.addView(myPTZPitch);

		myStatusBar = new ImageView(this);
		myStatusBar.setImageResource(R.drawable.statusbar);
		myStatusBar.setScaleType(ImageView.ScaleType.FIT_XY);
		myStatusBar.setX(0);
		myStatusBar.setY(0);
		myLayout.addView(myStatusBar, (int) (1289 * Global.rateX), (int) (58 * Global.rateX));

		// 蓝牙连接框
		bt_status_Img = new ImageView(this);
		// 初始设为断开
		bt_status_Img.setBackgroundResource(R.drawable.bluetooth_icons_003);
		bt_status_Img.setX(240 * Global.rateX);
		bt_status_Img.setY(5 * Global.rateY);
		myLayout.addView(bt_status_Img, (int) (50 * Global.rateX), (int) (50 * Global.rateX));

		// 飞行器连接框
		copter_status_Img = new ImageView(this);
		// 初始设为断开
		copter_status_Img
				.setBackgroundResource(R.drawable.copter_status_img02);
		copter_status_Img.setX(317 * Global.rateX);
		copter_status_Img.setY(5 * Global.rateY);
		myLayout.addView(copter_status_Img, (int) (50 * Global.rateX),
				(int) (50 * Global.rateX));

		tvSatcount = new TextView(this);
		tvSatcount.setTextSize(20 * Global.fontrate);
		tvSatcount.setX(455 * Global.rateX);
		tvSatcount.setY((iTop + 10) * Global.rateY);
		myLayout.addView(tvSatcount);

		// 电池图标
		batteryImg = new ImageView(this);
		batteryImg.setBackgroundResource(R.drawable.battery0);
		batteryImg.setX(500 * Global.rateX);
		batteryImg.setY(10 * Global.rateY);
		myLayout.addView(batteryImg, (int) (21 * Global.rateX), (int) (40 * Global.rateX));

		batteryVolt = new TextView(this);
		batteryVolt.setTextSize(20 * Global.fontrate);
		batteryVolt.setX(540 * Global.rateX);
		batteryVolt.setY((iTop + 10) * Global.rateY);
		myLayout.addView(batteryVolt);

		tvdistance = new TextView(this);
		tvdistance.setTextSize(20 * Global.fontrate);
		tvdistance.setX(710 * Global.rateX);
		tvdistance.setY((iTop + 8) * Global.rateY);
		myLayout.addView(tvdistance);

		tvAlt = new TextView(this);
		tvAlt.setTextSize(20 * Global.fontrate);
		tvAlt.setX(890 * Global.rateX);
		tvAlt.setY((iTop + 8) * Global.rateY);
		myLayout.addView(tvAlt);

		tvSpeed = new TextView(this);
		tvSpeed.setTextSize(20 * Global.fontrate);
		tvSpeed.setX(1060 * Global.rateX);
		tvSpeed.setY((iTop + 8) * Global.rateY);
		myLayout.addView(tvSpeed);

		tvFlyTime = new TextView(this);
		tvFlyTime.setTextSize(20 * Global.fontrate);
		tvFlyTime.setX(1200 * Global.rateX);
		tvFlyTime.setY((iTop + 8) * Global.rateY);
		myLayout.addView(tvFlyTime);

		btnConfig = new Button(this);
		btnConfig.setBackgroundResource(R.drawable.config_selector);
		btnConfig.setX(0);
		btnConfig.setY(0);
		btnConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    Intent intent=new Intent();
	            intent.putExtra("MapType", myMap.getMapType());
	            intent.setClass(MainActivity.this, ConfigBluetooth.class);
				startActivityForResult(intent, 1);
			}
		});
		myLayout.addView(btnConfig, (int) (91 * Global.rateX), (int) (90 * Global.rateX));

		// PTZ
		myPTZPitch.SetValue(1500);
		myPTZPitch
				.setOnScrollVTouchListener(new ElralioVScrollBar.OnScrollVTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							bPTZY = true;
							break;
						case MotionEvent.ACTION_UP:
							bPTZY = false;
							break;
						case MotionEvent.ACTION_MOVE:
							bPTZY = true;
							break;
						default:
							break;
						}
						return true;
					}
				});

		myPTZRoll = new ElralioHScrollBar(this, (int) (328 * Global.rateX),
				(int) (115 * Global.rateX));
		myPTZRoll.setBackgroundResource(R.drawable.chang_yaw_h);
		myPTZRoll.setButtonImage(R.drawable.ptzroll);
		myPTZRoll.setX(120 * Global.rateX);
		myPTZRoll.setY((iTop + 50) * Global.rateY);
		myPTZRoll.setMinValue(1100.0f);
		myPTZRoll.setMaxValue(1900.0f);
		myLayout.addView(myPTZRoll);

		myPTZRoll.SetValue(1500);
		myPTZRoll
				.setOnScrollHTouchListener(new ElralioHScrollBar.OnScrollHTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							bPTZX = true;
							break;
						case MotionEvent.ACTION_UP:
							bPTZX = false;
							break;
						case MotionEvent.ACTION_MOVE:
							bPTZX = true;
							break;
						default:
							break;
						}
						return true;
					}
				});

		// 底部状态栏初始化
		ImageView bottom_status = new ImageView(this);
		bottom_status.setBackgroundResource(R.drawable.bottom_status);
		bottom_status.setX(0);
		bottom_status.setY(Global.ScreenHeight - 40 * Global.rateX);
		myLayout.addView(bottom_status, (int) (870 * Global.rateX),
				(int) (40 * Global.rateX));

		// 解锁按钮
		btnArm = new Button(this);
		btnArm.setBackgroundResource(R.drawable.unlock_selector);
		btnArm.setX(30 * Global.rateX);
		btnArm.setY(Global.ScreenHeight - 140 * Global.rateX);
		myLayout.addView(btnArm, (int) (100 * Global.rateX), (int) (100 * Global.rateX));

		// Stays disabled until the first heartbeat requests the streams.
		btnArm.setEnabled(false);// 初始化时按钮不可用
		btnArm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bArming = true;
				// Arming needs at least 6 copter satellites and a fix type of 3 (a 3D fix). It
				// centres roll, pitch and yaw and lowers the throttle to 1100 before asking for
				// Stabilize.
				if (!MAVLink.armed) {
					// 要求GPS卫星大于6颗
					if (MAVLink.satellites >= 6 && MAVLink.GPS_Fix_Status == 3) {

						MAVLink.ch1out = 1500;
						MAVLink.ch2out = 1500;
						myAltScroll.SetValue(1100);
						MAVLink.ch3out = 1100;
						MAVLink.ch4out = 1500;
						ArmTime = System.currentTimeMillis();

						// Blocks the UI thread for 200 ms before and after the mode request.
						Global.mysleep(200);
						ba.setMode("Stabilize");// 进入自稳模式
						Global.mysleep(200);

						// Sends the arm command only if the copter already reports throttle 1100.
						// Otherwise ArmTime's 5 s timeout re-enables the button.
						if (MAVLink.ch3in == 1100) {
							ba.doARM(true);// 解锁
						}

					} else {
						Toast.makeText(MainActivity.this, "GPS卫星数大于6颗才可解锁！",
								Toast.LENGTH_LONG).show();
						SayA("GPS卫星数大于6颗才可解锁！");
						btnArm.setEnabled(true);
					}

				} else {

					// When already armed, a confirmation dialog stands between the press and the
					// disarm command.
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("提醒")
							.setMessage("你确定要上锁吗?")
							.setPositiveButton("上锁",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											ba.doARM(false);// 锁定
										}
									})

							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();

				}
			}
		});

		// The countdown images are built here but added to the layout only when TimeHandler first
		// shows each one.
		ivReadyTakeoffZero = new ImageView(this);
		ivReadyTakeoffZero.setImageResource(R.drawable.takeoffzero);

		ivReadyTakeoffOne = new ImageView(this);
		ivReadyTakeoffOne.setImageResource(R.drawable.takeoffone);

		ivReadyTakeoffTwo = new ImageView(this);
		ivReadyTakeoffTwo.setImageResource(R.drawable.takeofftwo);

		btnTakeoff = new Button(this);
		btnTakeoff.setBackgroundResource(R.drawable.takeoff_selector);
		btnTakeoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// At 20 % or less the user must confirm before takeOff runs; above that it runs at
				// once.
				if (uiBatteryPer <= 20) {

					SayA("当前电池电量不足百分之二十");

					new AlertDialog.Builder(MainActivity.this)
							.setTitle("提醒")
							.setMessage("当前电池电量不足20%,你确定起飞吗？")
							.setPositiveButton("起飞",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											takeOff();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int whichButton) {
											dialog.dismiss();
										  }
									  }).show();
				} else {
					takeOff();
				}
			}
		});

		btnTakeoff.setX(160 * Global.rateX);
		btnTakeoff.setY(btnArm.getY());
		btnTakeoff.setEnabled(false);
		myLayout.addView(btnTakeoff, (int) (100 * Global.rateX), (int) (100 * Global.rateX));

		btnRTL = new Button(this);
		btnRTL.setBackgroundResource(R.drawable.rtl_selector);
		btnRTL.setEnabled(false);
		btnRTL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// closeFollowMe disables follow-me and centres roll and pitch before the mode is
				// sent, so follow-me stick values do not carry into RTL.
				closeFollowMe();
				ba.setMode(MAVLink.ac2modes.RTL);
				ba.setMode(MAVLink.ac2modes.RTL);
			}
		});
		btnRTL.setX(290 * Global.rateX);
		btnRTL.setY(btnArm.getY());
		myLayout.addView(btnRTL, (int) (100 * Global.rateX), (int) (100 * Global.rateX));

		btnLand = new Button(this);
		btnLand.setBackgroundResource(R.drawable.land_selector);
		btnLand.setEnabled(false);
		btnLand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeFollowMe();
				ba.setMode(MAVLink.ac2modes.LAND);
				ba.setMode(MAVLink.ac2modes.LAND);
			}
		});
		btnLand.setX(420 * Global.rateX);
		btnLand.setY(btnArm.getY());
		myLayout.addView(btnLand, (int) (100 * Global.rateX), (int) (100 * Global.rateX));

		btnFollowMe = new Button(this);
		btnFollowMe.setBackgroundResource(R.drawable.follow_selector);
		btnFollowMe.setEnabled(false);
		btnFollowMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning follow-me off centres roll and pitch. Turning it on needs a phone
				// position, the phone GPS provider on, more than 4 phone satellites, and a copter
				// with throttle above 0 and altitude above 2.
				if (bFollowMe) {
					bFollowMe = false;
					btnFollowMe.setBackgroundResource(R.drawable.followme_close);
					MAVLink.ch1out = 1500;
					MAVLink.ch2out = 1500;
				} else {
					if (pMyPosition == null) {
						Toast.makeText(MainActivity.this,
										getString(R.string.open_follow_failed),
										Toast.LENGTH_SHORT).show();
						SayA(getString(R.string.open_follow_failed));
						return;
					}
					if (lmGPS
							.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
						if (numSatellite > 4) {
							if (MAVLink.throttle > 0
									&& MAVLink.alt > 2) {// throttle>0,alt>2表示飞机已起飞
								// Follow-me runs in Loiter with all sticks centred; from then on
								// the 100 ms timer writes roll, pitch and camera pitch from the
								// phone's position.
								ba.setMode(MAVLink.ac2modes.LOITER);
								MAVLink.ch1out = 1500;
								MAVLink.ch2out = 1500;
								myAltScroll.SetValue(1500);
								MAVLink.ch3out = 1500;
								MAVLink.ch4out = 1500;
								bFollowMe = true;
								btnFollowMe.setBackgroundResource(R.drawable.followme);
							} else {
								Toast.makeText(MainActivity.this,
										"高度低于2米不允许跟随！", Toast.LENGTH_SHORT).show();
							}

						} else {
							bFollowMe = false;
							btnFollowMe
									.setBackgroundResource(R.drawable.followme_close);
							Toast.makeText(MainActivity.this,
									"手机gps卫星数不够，开启自动跟随失败。",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(MainActivity.this,
								"请先开启手机GPS，待定位后再开启跟随模式!",
								Toast.LENGTH_SHORT).show();
						OpenGPS();
					}
				}
			}
		});
		btnFollowMe.setX(550 * Global.rateX);
		btnFollowMe.setY(btnArm.getY());
		myLayout.addView(btnFollowMe, (int) (100 * Global.rateX), (int) (100 * Global.rateX));

		btnLoiter = new Button(this);
		btnLoiter.setBackgroundResource(R.drawable.loiter_selector);
		btnLoiter.setEnabled(false);
		btnLoiter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Always turns follow-me off; the Loiter switch and stick centring happen only
				// after takeoff (throttle above 0).
				bFollowMe = false;
				btnFollowMe
						.setBackgroundResource(R.drawable.followme_close);

				if (MAVLink.throttle > 0)// 允许起飞后再切Loiter
				{
					MAVLink.ch1out = 1500;
					MAVLink.ch2out = 1500;
					myAltScroll.SetValue(1500);
					MAVLink.ch3out = 1500;
					MAVLink.ch4out = 1500;
					ba.setMode(MAVLink.ac2modes.LOITER);
					ba.setMode(MAVLink.ac2modes.LOITER);// Loiter模式
				}
			}
		});

		btnLoiter.setX(680 * Global.rateX);
		btnLoiter.setY(btnArm.getY() - 40 * Global.rateX);
		myLayout.addView(btnLoiter, (int) (140 * Global.rateX), (int) (140 * Global.rateX));

		tv_arm = new TextView(this);
		tv_arm.setX(15 * Global.rateX);
		tv_arm.setY(Global.ScreenHeight - 40 * Global.rateX);
		tv_arm.setText("解锁");
		tv_arm.setTextSize(25 * Global.fontrate);
		tv_arm.setGravity(Gravity.CENTER);
		tv_arm.setTextColor(Color.WHITE);
		myLayout.addView(tv_arm, (int) (130 * Global.rateX), (int) (40 * Global.rateX));

		String[] mbtnName = { "起飞", "返航", "降落", "跟随" };
		// Labels sit in 130-unit columns after the arm label at 15, so i = 0 lands at 145 × rateX
		// and i = 3 at 535 × rateX.
		for (int i = 0; i < mbtnName.length; i++) {
			TextView tv_btn_name = new TextView(this);
			tv_btn_name.setText(mbtnName[i]);
			tv_btn_name.setX((15 + (i + 1) * 130) * Global.rateX);
			tv_btn_name.setY(tv_arm.getY());
			tv_btn_name.setTextColor(tv_arm.getTextColors());
			tv_btn_name.setTextSize(25 * Global.fontrate);
			tv_btn_name.setGravity(Gravity.CENTER);
			myLayout.addView(tv_btn_name, (int) (130 * Global.rateX),
					(int) (40 * Global.rateX));
		}

		TextView tv_loiter = new TextView(this);
		tv_loiter.setText("悬停");
		tv_loiter.setX(680 * Global.rateX);
		tv_loiter.setY(tv_arm.getY());
		tv_loiter.setTextColor(tv_arm.getTextColors());
		tv_loiter.setTextSize(25 * Global.fontrate);
		tv_loiter.setGravity(Gravity.CENTER);
		myLayout.addView(tv_loiter, (int) (140 * Global.rateX), (int) (40 * Global.rateX));

		// 高度条
		myAltScroll = new ElralioVScrollBar(this, (int) (115 * Global.rateX),
				(int) (327 * Global.rateX));
		myAltScroll.setCanReset(true);
		myAltScroll.setBackgroundResource(R.drawable.chang_alt);
		myAltScroll.setButtonImage(R.drawable.altup);
		myAltScroll.setX(1175 * Global.rateX);
		myAltScroll.setY((80 + iTop) * Global.rateY);
		myAltScroll.setMinValue(1100.0f);
		myAltScroll.setMaxValue(1900.0f);
		myLayout.addView(myAltScroll);

		// 方向条
		myYawScroll = new ElralioHScrollBar(this, (int) (328 * Global.rateX),
				(int) (115 * Global.rateX));
		myYawScroll.setCanReset(true);
		myYawScroll.setBackgroundResource(R.drawable.chang_yaw_h);
		myYawScroll.setButtonImage(R.drawable.yaw);
		myYawScroll.setX(840 * Global.rateX);
		myYawScroll.setY((iTop + 50) * Global.rateY);
		myYawScroll.setMinValue(1300.0f);
		myYawScroll.setMaxValue(1700.0f);
		myYawScroll.SetValue(1500);
		myLayout.addView(myYawScroll);

		myHUD = new HUDCircle(this, null, (int) (400 * Global.rateX),
				(int) (400 * Global.rateX));
		myHUD.setX(850 * Global.rateX);
		myHUD.setY(Global.ScreenHeight - 400 * Global.rateX - 10);
		myLayout.addView(myHUD, (int) (400 * Global.rateX), (int) (400 * Global.rateX));

		// Sits exactly over the HUD and is shown only in LOITER or LAND; its range of 1250–1750
		// keeps roll and pitch within ±250 of centre.
		myMicroControl = new ElralioScrollBar(this, (int) (400 * Global.rateX),
				(int) (400 * Global.rateX));
		myMicroControl.setBackgroundResource(R.drawable.strickback);
		myMicroControl.setButtonImage(R.drawable.stick_inner, (int) (100 * Global.rateY), (int) (100 * Global.rateY));
		myMicroControl.setMin(1250);
		myMicroControl.setMax(1750);
		myMicroControl.setX(850 * Global.rateX);
		myMicroControl.setY(Global.ScreenHeight - 400 * Global.rateX - 10);
		myLayout.addView(myMicroControl);
		myMicroControl.setVisibility(View.INVISIBLE);

		tvMyMode = new TextView(this);
		tvMyMode.setText("初始模式");
		tvMyMode.setTextColor(0xFF45B5CB);
		tvMyMode.setX(90 * Global.rateX);
		tvMyMode.setY(7 * Global.rateX);
		tvMyMode.setTextSize(25 * Global.fontrate);
		myLayout.addView(tvMyMode);

		tvMyStatus = new TextView(this);
		tvMyStatus.setText("锁定");
		tvMyStatus.setTextColor(0xFFFFFF00);
		tvMyStatus.setY(370 * Global.rateX);
		tvMyStatus.setTextSize(25 * Global.fontrate);
		tvMyStatus.setVisibility(View.INVISIBLE);

		tvStatus = new TextView(this);
		tvStatus.setText("锁定");
		tvStatus.setTextColor(0xFFFFFF00);
		tvStatus.setY(370 * Global.rateX);
		tvStatus.setTextSize(25 * Global.fontrate);

		tvMyRC = new TextView(this);
		tvMyRC.setText("");
		tvMyRC.setTextColor(0xFFFFFF00);
		tvMyRC.setY(390 * Global.rateY);

		// Target circle, takeoff marker and copter icon start at the saved or default point until
		// telemetry moves them.
		myPOICircle = myMap.addCircle(new CircleOptions()
				.center(pTargetPosition).radius(5)
				.strokeWidth(3).strokeColor(Color.RED)
				.fillColor(Color.BLUE).zIndex(1));

		myTakeoffMarker = myMap.addGroundOverlay(new GroundOverlayOptions()
				.image(BitmapDescriptorFactory
						.fromResource(R.drawable.homepos))
				.position(pTakeoffPosition, 23).anchor(0.5f, 0.5f).zIndex(1));

		myCopter = myMap.addGroundOverlay(new GroundOverlayOptions()
				.image(BitmapDescriptorFactory.fromResource(R.drawable.copter2))
				.position(pCopterPosition, 15).anchor(0.5f, 0.5f).zIndex(1));

		// Redraws the yellow phone-to-copter line on each phone fix. The target and takeoff lines
		// are redrawn only if they already exist.
		myMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				pMyPosition = new LatLng(location.getLatitude(), location
						.getLongitude());

				if (myLocLine != null) {
					myLocLine.remove();
				}
				myLocLine = myMap.addPolyline(new PolylineOptions()
						.add(pMyPosition, pCopterPosition).width(4f)
						.color(Color.YELLOW).zIndex(0));

				// 刷新黄线的同时，刷新目标线和起飞线的位置
				if (myTargetLine != null) {
					myTargetLine.remove();
					myTargetLine = myMap.addPolyline(new PolylineOptions()
							.add(pTargetPosition, pCopterPosition).width(4f)
							.color(0xFF45B5CB).zIndex(0));
				}

				if (myTakeoffLine != null) {
					myTakeoffLine.remove();
					myTakeoffLine = myMap.addPolyline(new PolylineOptions()
							.add(pTakeoffPosition, pCopterPosition).width(4f)
							.color(Color.RED).zIndex(0));
				}
			}
		});

		UITimer = new Timer();
		myHandler = new TimeHandler();

		// A tap always moves the target circle and its green line. A flight command is sent only
		// when follow-me is off, the mode is GUIDED, LOITER or RTL, and the altitude is at least
		// 10.
		myMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				myPOICircle.setCenter(point);
				pTargetPosition = point;

				if (myTargetLine != null) {
					myTargetLine.remove();
				}
				myTargetLine = myMap.addPolyline(new PolylineOptions()
						.add(pTargetPosition, pCopterPosition).width(4f)
						.color(Color.GREEN).zIndex(0));

				if (myTakeoffLine != null) {
					myTakeoffLine.remove();
					myTakeoffLine = myMap.addPolyline(new PolylineOptions()
							.add(pTakeoffPosition, pCopterPosition).width(4f)
							.color(Color.RED).zIndex(0));
				}

				if (!bFollowMe
						&& (MAVLink.mode == MAVLink.ac2modes.GUIDED
								|| MAVLink.mode == MAVLink.ac2modes.LOITER || MAVLink.mode == MAVLink.ac2modes.RTL)) {

					if (MAVLink.alt >= 10.0f) {
						closeFollowMe();
						// The target passes through OrgLatLng before sending, and fTargetAlt is
						// the altitude last read from vfr_hud outside GUIDED.
						ba.setGuidedModeWP(OrgLatLng(pTargetPosition),
								(short) 0, fTargetAlt, 0, 0, 0, 0,
								2);
					} else {
						Toast.makeText(MainActivity.this,
								"飞行高度大于十米才可指定目标飞行!",
								Toast.LENGTH_SHORT).show();
						SayA("飞行高度大于十米才可指定目标飞行");
					}
				} else {
					SayA("请点击悬停再进行指令飞行");
				}
			}
		});

		// After takeoff (throttle above 0), releasing the throttle bar recentres it to hold
		// altitude. Before takeoff it stays where it was left.
		myAltScroll
				.setOnScrollVTouchListener(new ElralioVScrollBar.OnScrollVTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							if (MAVLink.throttle > 0) {
								myAltScroll.SetValue(1500);
								MAVLink.ch3out = 1500;
							}
							break;
						default:
							break;
						}
						return true;
					}
				});

		// Releasing the yaw bar or the stick centres the matching channels; the bars are assumed
		// to spring back on their own because setCanReset is set.
		myYawScroll
				.setOnScrollHTouchListener(new ElralioHScrollBar.OnScrollHTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							MAVLink.ch4out = 1500;
							break;
						default:
							break;
						}
						return true;
					}
				});

		myMicroControl
				.setOnScrollTouchListener(new ElralioScrollBar.OnScrollTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							MAVLink.ch1out = 1500;
							MAVLink.ch2out = 1500;
							break;
						default:
							break;
						}
						return true;
					}
				});

		// Opens at zoom 19 on the saved or default copter position.
		cameraUpdate = CameraUpdateFactory.newLatLngZoom(pCopterPosition, 19);
		myMap.moveCamera(cameraUpdate);

		UITimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This 50 ms tick (TakeoffTimer) drives map rotation, timeouts, heartbeats, the
				// countdown, the flight clock and speech in TimeHandler.
				myHandler.sendEmptyMessage(TakeoffTimer);
			}
		}, 0, 50);

		// Runs on the Timer's own thread every 100 ms, reading the bars and writing the static
		// MAVLink channel values that SetChannel sends.
		myTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Nothing is sent until the first heartbeat has requested the data streams.
				if (!bReqData) {
					MAVLink.ch6out = (short) myPTZRoll.GetValue();

					// In follow-me the camera pitch channel is computed further down instead of
					// taken from the bar.
					if (!bFollowMe) {
						MAVLink.ch7out = (short) myPTZPitch.GetValue();
					}

					if (MAVLink.armed) {
						if (MAVLink.mode == MAVLink.ac2modes.LOITER) {
							// Below 20 in Loiter, a downward throttle is halved while an upward
							// one passes through. The bar at 1100 gives 1500 − 200 × (400 / 400) =
							// 1300, and at 1300 gives 1500 − 200 × 0.5 = 1400. altLow then makes
							// TimeHandler warn by voice.
							if (MAVLink.alt >= 20.f) {
								altLow = false;
								MAVLink.ch3out = (short) myAltScroll.GetValue();
							} else {
								altLow = true;
								int iThr = myAltScroll.GetValue();
								if (iThr >= 1500) {
									MAVLink.ch3out = (short) iThr;
								} else {
									// 低空时下降油门减半
									MAVLink.ch3out = (short) ((int) (1500.0f - (200 * ((1500.0f - iThr) / 400.0f))));
								}
							}
						} else if (MAVLink.mode == MAVLink.ac2modes.RTL
								|| MAVLink.mode == MAVLink.ac2modes.LAND) {
							myAltScroll.SetValue(1500);
							MAVLink.ch3out = 1500;
						}

						if (bFollowMe) {
							// tg_angle is taken in radians, since the HUD yaw is converted with
							// π/180 before the subtraction. A distance of 15 gives the full ±400
							// offset. Example: target straight ahead at 7.5 gives cos 0 × 7.5 / 15
							// × 400 = 200 pitch, so ch2out = 1300.
							double tg_angle = MAVLink.CalcAngle(pCopterPosition,
									pMyPosition);
							double distance_final = MAVLink.CalcDistance(
									pCopterPosition, pMyPosition);
							int fo_roll = (int) (Math
									.sin(tg_angle- myHUD.yaw * Math.PI / 180.0)
									* distance_final / 15.0 * 400.0);
							int fo_pitch = (int) (Math
									.cos(tg_angle- myHUD.yaw * Math.PI / 180.0)
									* distance_final / 15.0 * 400.0);

							if (Math.abs(fo_roll) > 400)
								fo_roll = fo_roll > 0 ? 400 : -400;
							if (Math.abs(fo_pitch) > 400)
								fo_pitch = fo_pitch > 0 ? 400 : -400;

							// Camera tilt follows the angle down to the phone: altitude 10 at
							// distance 10 gives atan(1) = π/4, half of π/2, so 200 and ch7out =
							// 1700.
							cameraPitch = (Math.atan(MAVLink.alt
									/ distance_final)
									/ (Math.PI / 2) * 400);
							if (cameraPitch > 400)
								cameraPitch = 400;

							// UpdateCameraPitchBar makes TimeHandler move the pitch bar on the UI thread to
							// the value computed here on the timer thread.
							myHandler.sendEmptyMessage(UpdateCameraPitchBar);

							MAVLink.ch7out = (short) (1500 + cameraPitch);
							MAVLink.ch1out = (short) (1500 + fo_roll);
							MAVLink.ch2out = (short) (1500 - fo_pitch);

							// This branch does not call SetChannel; it ends by passing the bearing
							// to the phone, in degrees, to SetMobileOut.
							ba.SetMobileOut((float) (tg_angle * MAVLink.rad2deg), 0);
						} else {
							// 微调控制
							MAVLink.ch1out = (short) myMicroControl
									.GetValue().X;
							MAVLink.ch2out = (short) myMicroControl
									.GetValue().Y;

							MAVLink.ch4out = (short) myYawScroll.GetValue();

                            // Sends only when some output differs from the matching chNin value,
                            // so steady sticks send nothing.
                            if (MAVLink.ch1in != MAVLink.ch1out
                                    || MAVLink.ch2in != MAVLink.ch2out
                                    || MAVLink.ch3in != MAVLink.ch3out
                                    || MAVLink.ch4in != MAVLink.ch4out
                                    || MAVLink.ch6in != MAVLink.ch6out
                                    || MAVLink.ch7in != MAVLink.ch7out) {

                                ba.SetChannel();

                            }
						}// end 其他模式
					} else {
						// 未解锁时发送通道命令
						if (MAVLink.ch1in != MAVLink.ch1out
								|| MAVLink.ch2in != MAVLink.ch2out
								|| MAVLink.ch3in != MAVLink.ch3out
								|| MAVLink.ch4in != MAVLink.ch4out
								|| MAVLink.ch6in != MAVLink.ch6out
								|| MAVLink.ch7in != MAVLink.ch7out) {
							ba.SetChannel();
						}
					}
				}
			}
		}, 0, 100);

		// The compass dialog holds a copter image and a button that opens AutoParamSetting with
		// request code 1.
		CompassCalibrationImg = new ImageView(this);
		CompassCalibrationImg.setImageResource(R.drawable.copter_h);
		CompassCalibrationImg.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (500 * Global.rateX), (int) (500 * Global.rateX)));

		LinearLayout group = new LinearLayout(this);
		group.setHovered(true);
		btn_showCopterSeting = new Button(this);
		btn_showCopterSeting.setText("飞行器设置");
		btn_showCopterSeting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityForResult(
						new Intent(MainActivity.this, AutoParamSetting.class),
						1);
			}
		});
		group.addView(CompassCalibrationImg);
		group.addView(btn_showCopterSeting);

		CompassCalibrationDialog = new AlertDialog.Builder(this)
				.setTitle("磁罗盘检测")
				.setView(group)
				.setPositiveButton("磁罗盘不正常",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								infoMessageDialog = new AlertDialog.Builder(
										MainActivity.this)
										.setTitle("警告")
										.setMessage("如果磁罗盘偏差较大的情况下,请不要起飞.")
										.setCancelable(false)
										// 选择是否能按返回
										.setNegativeButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).setCancelable(false)
										.create();
								infoMessageDialog.show();

								dialog.dismiss();
							}
						})
				.setNegativeButton("磁罗盘正常",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).setCancelable(false).create();

		// Runs after every view exists, because the handler and the receiver update bt_status_Img
		// and copter_status_Img as soon as events arrive.
		initHandler();
		initReceiver();

		readPID();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so the sensor does not keep rotating the map while the screen is
		// hidden.
		mapView.onPause();
		if (mSensorManager != null && sensorListener != null)
			mSensorManager.unregisterListener(sensorListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 设置地图
	 */
	void setMapView(LatLng newpos, float fZoom, float fTilt, float fBearing) {

		// Skips the move until the map reports a camera target.
		if (myMap.getCameraPosition().target != null) {
			CameraPosition cameraPosition = new CameraPosition(newpos, fZoom,
					fTilt, fBearing);
			cameraUpdate = CameraUpdateFactory
					.newCameraPosition(cameraPosition);
			myMap.moveCamera(cameraUpdate);
		}
	}

	// Needs at least 6 copter satellites and a 3D fix. It stores the copter's current position as
	// the takeoff point and saves it to preferences. bTakeoff starts the countdown in TimeHandler.
	private void takeOff() {
		
		if (MAVLink.satellites >= 6 && MAVLink.GPS_Fix_Status == 3) {
			btnLoiter.setEnabled(true);
			MAVLink.ch1out = 1500;
			MAVLink.ch2out = 1500;
			myAltScroll.SetValue(1100);
			MAVLink.ch3out = 1100;
			MAVLink.ch4out = 1500;
			bTakeoff = true;
			pTakeoffPosition = AntiLatLng(MAVLink.myPos);
			myTakeoffMarker.setPosition(pTakeoffPosition);
			// AUTO is requested only when the copter reports throttle 1100; otherwise the
			// countdown ends with a disarm, because the mode is not AUTO.
			if (MAVLink.ch3in == 1100) {
				ba.setMode(MAVLink.ac2modes.AUTO);// 自动模式起飞
			}
			lFlyStartTime = System.currentTimeMillis();
			
			PreferenceUtil.putString(TAKE_OFF_POSITION_LAT,String.valueOf(pTakeoffPosition.latitude),
					getApplicationContext()
			);
			
			PreferenceUtil.putString( TAKE_OFF_POSITION_LNG,String.valueOf(pTakeoffPosition.longitude), 
					getApplicationContext()
			);
		} else {
			Toast.makeText(MainActivity.this, "GPS卫星数大于6颗才可起飞！",
					Toast.LENGTH_LONG).show();
			SayA("GPS卫星数大于6颗才可起飞！");
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onStart()
	{
	    super.onStart();
	}
	
	// PIDParamList starts with six null entries. The thread below asks for the first one still
	// null every 100 ms while Bluetooth is connected. It asks again until param_value fills it,
	// then moves to the next, and stops once all six are filled or the screen is destroyed.
	private void readPID() {
		// Clearing and refilling the six keys with null on each call makes the worker thread read
		// every value again.
		pidFlag = true;
		Global.PIDParamList.clear();
		Global.PIDParamList.put("RATE_PIT_P", null);
		Global.PIDParamList.put("RATE_PIT_I", null);
		Global.PIDParamList.put("RATE_PIT_D", null);
		Global.PIDParamList.put("RATE_RLL_P", null);
		Global.PIDParamList.put("RATE_RLL_I", null);
		Global.PIDParamList.put("RATE_RLL_D", null);

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (pidFlag) {
					if (Global.BLUE_TOOTH_CONNECTION) {
						if (Global.PIDParamList.get("RATE_PIT_P") == null) {
							BaFactory.ba.request_read("RATE_PIT_P");
						} else if (Global.PIDParamList.get("RATE_PIT_I") == null) {
							BaFactory.ba.request_read("RATE_PIT_I");
						} else if (Global.PIDParamList.get("RATE_PIT_D") == null) {
							BaFactory.ba.request_read("RATE_PIT_D");
						} else if (Global.PIDParamList.get("RATE_RLL_P") == null) {
							BaFactory.ba.request_read("RATE_RLL_P");
						} else if (Global.PIDParamList.get("RATE_RLL_I") == null) {
							BaFactory.ba.request_read("RATE_RLL_I");
						} else if (Global.PIDParamList.get("RATE_RLL_D") == null) {
							BaFactory.ba.request_read("RATE_RLL_D");
						} else {
							// Once all six are filled the flag ends the loop; onDestroy also
							// clears it.
							pidFlag = false;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	// Removes four stored link settings before the default menu handling.
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		SharedPreferences settings = getSharedPreferences("ElralioGCSPrefs",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove("defaultModem");
		editor.remove("activeLinkType");
		editor.remove("activeProtocol");
		editor.remove("defaultOrientation");
		editor.commit();

		return super.onMenuItemSelected(featureId, item);
	}

	// Sends the rate-0 request for all streams twice before shutting the client, then cancels both
	// timers and the param timer and stops the PID thread.
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// 停止datastream的发送
		ba.getDatastream(MAVLink.MAV_DATA_STREAM.ALL,
				MAVLink.MAV_DATA_SPEED.rate0, 0);
		ba.getDatastream(MAVLink.MAV_DATA_STREAM.ALL,
				MAVLink.MAV_DATA_SPEED.rate0, 0);
		ba.onDestroy();
		// 停止定时器、PID读取线程和监听
		UITimer.cancel();
		myTimer.cancel();
		stopParamTimer();
		pidFlag = false;
		unregisterReceiver(mReceiver);
		lmGPS.removeGpsStatusListener(statusListener);
		HandlerFactory.handlers.remove(TAG, mHandler);

		// 关闭语音
		mTts.stopSpeaking(mTtsListener);
		mTts.destory();
	}

	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code: RESULT_OK brings a picked Bluetooth device, and 6, 7, 9 and
		// 10 are commands from the settings screens.
		switch (resultCode) {
		case Activity.RESULT_OK:
			Message msg = ba.module.handleOnActivityResult(this, requestCode,
					resultCode, data);
			// Results without a device address change nothing.
			if (msg == null || !msg.getData().containsKey("bluetoothDeviceAddress"))
				break;
				String address = msg.getData().getString("bluetoothDeviceAddress");
				if(address.length()!=0){
				// Resets the same per-connection state as notifyDisconnected, so the next
				// heartbeat requests the streams, syncs RC and announces the mode again.
				bReqData = true;
				bAltFirst = true;
				bRCFirst = true;
				savemode = MAVLink.ac2modes.TOY;
				bPerTimes = 0;

				tvFlyTime.setText("");
				tvAlt.setText("");
				tvSpeed.setText("");
				tvdistance.setText("");
				batteryVolt.setText("");
				tvSatcount.setText("");

				batteryImg.setBackgroundResource(R.drawable.battery0);

				// 禁用所有控制按钮
				setControlEnabled(false);
				bBluetoothAutoConnect=false;
				Global.MAC=address;
				boolean isAutoConnect=data.getBooleanExtra(AutoBluetoothSearch.IS_AUTO_CONNECT_KEY, false);
				// An auto-connect result, or no link yet, reconnects at once. With a live link the
				// dialog is shown and the current link is dropped first.
				if(isAutoConnect)
					ba.reconnect(address);
				else{
					if(!Global.BLUE_TOOTH_CONNECTION)
						ba.reconnect(address);
					else{
						ba.showBluetoothDialog();
						ba.disconnect();
					}
				}
			
			}
			break;
		case 6:// 基本参数设置
	         {
	       // The param timer starts before the writes; it resends the first entry left in
	       // Global.ParamList every 500 ms until param_value replies empty the list.
	       startParamTimer();
	          int s_Land_height = data.getExtras().getInt("Land_height", 0);
	          int s_Min_land_height = data.getExtras().getInt("Min_land_height", 0);
	       int s_Speed = data.getExtras().getInt("Speed", 0);
	       SharedPreferences preferences1 = getSharedPreferences(
	        "setting", MODE_PRIVATE);
	       SharedPreferences.Editor editor1 = preferences1.edit();
	       if (s_Land_height != 0) {
	        // Values of 0 mean unchanged and are skipped. Heights are multiplied by 100 (30
	        // becomes 3000), and speed by 1000 × 100 / 3600 in integer math, so 36 becomes 1000
	        // and 10 becomes 277.
	        ba.setParamA("RTL_ALT", s_Land_height * 100);
	        editor1.putInt("Land_height", s_Land_height);
	       }
	       if (s_Min_land_height != 0) {
	        ba.setParamA("RTL_ALT_FINAL", s_Min_land_height * 100);
	        editor1.putInt("Min_land_height", s_Min_land_height);
	       }
	       if (s_Speed != 0) {
	        ba.setParamA("WPNAV_SPEED", s_Speed * 1000 * 100 / 3600);
	        editor1.putInt("Speed", s_Speed);
	       }
	       editor1.commit();
	      }
			break;
		case 7:// 机型选择
			{
				// A choice of 0 means no model was picked. Each known choice writes six PID gains;
				// 221 and 222 write the same values, and any other choice writes only the two
				// shared settings below.
				int Choice_ghost = data.getExtras().getInt("Choice_ghost", 0);
				if (Choice_ghost != 0) {
					getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("Choice_ghost", Choice_ghost).commit();
					startParamTimer();
					switch (Choice_ghost) {
					case 122:
						ba.setParamA("RATE_PIT_P", 0.22f);
						ba.setParamA("RATE_PIT_I", 0.14f);
						ba.setParamA("RATE_PIT_D", 0.007f);
						ba.setParamA("RATE_RLL_P", 0.22f);
						ba.setParamA("RATE_RLL_I", 0.14f);
						ba.setParamA("RATE_RLL_D", 0.007f);
						break;
					case 211:
						ba.setParamA("RATE_PIT_P", 0.2f);
						ba.setParamA("RATE_PIT_I", 0.6f);
						ba.setParamA("RATE_PIT_D", 0.008f);
						ba.setParamA("RATE_RLL_P", 0.2f);
						ba.setParamA("RATE_RLL_I", 0.6f);
						ba.setParamA("RATE_RLL_D", 0.008f);
						break;
					case 212:
						ba.setParamA("RATE_PIT_P", 0.14f);
						ba.setParamA("RATE_PIT_I", 0.2f);
						ba.setParamA("RATE_PIT_D", 0.0025f);
						ba.setParamA("RATE_RLL_P", 0.14f);
						ba.setParamA("RATE_RLL_I", 0.2f);
						ba.setParamA("RATE_RLL_D", 0.0025f);
						break;
					case 221:
						ba.setParamA("RATE_PIT_P", 0.14f);
						ba.setParamA("RATE_PIT_I", 0.1f);
						ba.setParamA("RATE_PIT_D", 0.006f);
						ba.setParamA("RATE_RLL_P", 0.14f);
						ba.setParamA("RATE_RLL_I", 0.1f);
						ba.setParamA("RATE_RLL_D", 0.006f);
						break;
					case 222:
						ba.setParamA("RATE_PIT_P", 0.14f);
						ba.setParamA("RATE_PIT_I", 0.1f);
						ba.setParamA("RATE_PIT_D", 0.006f);
						ba.setParamA("RATE_RLL_P", 0.14f);
						ba.setParamA("RATE_RLL_I", 0.1f);
						ba.setParamA("RATE_RLL_D", 0.006f);
						break;
					default:
						break;
					}
					ba.setParamA("FS_BATT_VOLTAGE", 10.3f);
					// The COMPASS_AUTODEC echo in param_value also sends COMPASS_DEC = 0.
					ba.setParamA("COMPASS_AUTODEC", 0f);
				} else {
					Toast.makeText(this, "请先连接飞行器后，再设置机型。",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 9:// 切换地图类型
			{
				// Switches between normal and satellite; any other map type is left as it is.
				int mapType = myMap.getMapType();
				if (mapType == AMap.MAP_TYPE_NORMAL)
					myMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				else
					if (mapType == AMap.MAP_TYPE_SATELLITE)
					{
						myMap.setMapType(AMap.MAP_TYPE_NORMAL);
					}
			}
			break;
		case 10:// 对频
			startPair();
			break;
		default:
			break;
		}
	}

	// Starts pairing and shows a dialog that can only close through its stop button or a
	// pairing-success message (type 201). IS_PUT_UP_DP is cleared so a later BLUETOOTH_CONNECTION
	// does not start pairing again.
	private void startPair() {
		ba.startpair();
		PairDialog = new ProgressDialog(this);
		PairDialog.setTitle("对频");
		PairDialog.setMessage("开始对频，请重新接上电池");
		PairDialog.setCancelable(false);// 提示框不可取消

		PairDialog.setButton2("停止对频",// 提示框的按钮值
				new DialogInterface.OnClickListener()// 提示框按钮点击事件
				{
					public void onClick(DialogInterface dialog, int which) {
						ba.stoppair();
						dialog.dismiss();
						Global.IS_PUT_UP_DP = false;
						Toast.makeText(MainActivity.this, "已停止对频！",
								Toast.LENGTH_SHORT).show();
					}
				});
		Global.IS_PUT_UP_DP = false;
		PairDialog.show();
	}

	// Integer division truncates: 2500 gives "2km", and exactly 1000 stays "1000m".
	private String CalcUnit(int calcDistance) {
		return calcDistance > 1000 ? calcDistance / 1000 + "km"
				: calcDistance + "m";
	}

	// Covers five buttons; follow-me is enabled only by a change to Loiter and disabled by
	// closeFollowMe.
	private void setControlEnabled(boolean enabled) {
		btnArm.setEnabled(enabled);
		btnTakeoff.setEnabled(enabled);
		btnRTL.setEnabled(enabled);
		btnLand.setEnabled(enabled);
		btnLoiter.setEnabled(enabled);
	}

	Handler mHandler;

	// Created on the UI thread in onCreate, so both timer threads change views only through
	// messages handled here.
	class TimeHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
				case UpdateCameraPitchBar:
					myPTZPitch.MoveBar((short) (1500 + cameraPitch));
					break;
				case TakeoffTimer:
					// Waits until the camera target has positive latitude and longitude. From then
					// on each tick re-applies the target, zoom and tilt with the phone heading as
					// bearing, so the map turns with the phone.
					if (!displayMap) {
						if (myMap.getCameraPosition().target.longitude > 0
								&& myMap.getCameraPosition().target.latitude > 0) {
							displayMap = true;
						}
					} else {
						setMapView(myMap.getCameraPosition().target,
								myMap.getCameraPosition().zoom,
								myMap.getCameraPosition().tilt, bearing);
					}

					if (ArmTime > 0)// 有解锁消息时，开启检查
					{
						if (System.currentTimeMillis() - ArmTime >= 5000)// 解锁超时5秒
						{
							ArmTime = 0;
							btnArm.setEnabled(true);
							SayA("解锁失败");
						}
					}

					// bShowConfigDialog is set by the first copter heartbeat and cleared on
					// disconnect, so GCS heartbeats and the countdown run only while the copter is
					// heard.
					if (System.currentTimeMillis() - HeartbeatTime >= 500
							&& bShowConfigDialog)// 0.5秒发一个心跳
					{
						HeartbeatTime = System.currentTimeMillis();
						ba.sendBytesToComm(MAVLink.createMessage(Msg_heartbeat));
					}

					// Ticks once a second. iTakeoff 1, 2 and 3 show and speak 2, 1 and 0; at 4 the
					// countdown ends. AUTO centres the sticks and enables RTL and Land; any other
					// mode disarms. Disarming earlier cancels the countdown.
					if (System.currentTimeMillis() - SecondTime > 1000
							&& bShowConfigDialog) {
						SecondTime = System.currentTimeMillis();

						if (bTakeoff) {
							iTakeoff++;
							if (MAVLink.armed) {
								if (iTakeoff > 3) {
									ivReadyTakeoffZero.setVisibility(View.INVISIBLE);
									ivReadyTakeoffOne.setVisibility(View.INVISIBLE);
									ivReadyTakeoffTwo.setVisibility(View.INVISIBLE);
									bTakeoff = false;
									tvMyMode.setText(MAVLink.GetModeStr(MAVLink.mode));
									if (MAVLink.mode == MAVLink.ac2modes.AUTO) {
										// 倒数结束，将摇杆归中
										MAVLink.ch1out = 1500;
										MAVLink.ch2out = 1500;
										myAltScroll.SetValue(1500);
										MAVLink.ch3out = 1500;
										MAVLink.ch4out = 1500;

										btnTakeoff.setEnabled(false);
										btnRTL.setEnabled(true);
										btnLand.setEnabled(true);
									} else {
										ivReadyTakeoffZero
												.setVisibility(View.INVISIBLE);
										ivReadyTakeoffOne
												.setVisibility(View.INVISIBLE);
										ivReadyTakeoffTwo
												.setVisibility(View.INVISIBLE);
										btnArm.setEnabled(true);
										btnTakeoff.setEnabled(false);
										btnRTL.setEnabled(false);
										btnLand.setEnabled(false);
										ba.doARM(false);
										SayA("起飞失败");
									}
									iTakeoff = 0;
								} else {
									tvMyMode.setText("起飞倒计时:" + (3 - iTakeoff));
									if ((3 - iTakeoff == 2)) {
										// Each countdown image is added to the layout the first time
										// it is shown. From then on it is only made visible or hidden,
										// because a view that already has a parent cannot be added again.
										if (ivReadyTakeoffTwo.getParent() == null) {
											myLayout.addView(ivReadyTakeoffTwo,
													(int) (980 * Global.rateX),
													(int) (700 * Global.rateX));
										}
										ivReadyTakeoffTwo
												.setVisibility(View.VISIBLE);
									}

									if ((3 - iTakeoff == 1)) {
										ivReadyTakeoffTwo
												.setVisibility(View.INVISIBLE);
										if (ivReadyTakeoffOne.getParent() == null) {
											myLayout.addView(ivReadyTakeoffOne,
													(int) (980 * Global.rateX),
													(int) (700 * Global.rateX));
										}
										ivReadyTakeoffOne
												.setVisibility(View.VISIBLE);
									}

									if ((3 - iTakeoff == 0)) {
										ivReadyTakeoffOne
												.setVisibility(View.INVISIBLE);
										if (ivReadyTakeoffZero.getParent() == null) {
											myLayout.addView(
													ivReadyTakeoffZero,
													(int) (980 * Global.rateX),
													(int) (700 * Global.rateX));
										}
										ivReadyTakeoffZero
												.setVisibility(View.VISIBLE);
									}
									SayA(String.valueOf(3 - iTakeoff));
								}
							} else {
								iTakeoff = 0;
								bTakeoff = false;
								tvMyMode.setText(MAVLink.GetModeStr(MAVLink.mode));
								SayA("起飞取消");
								ivReadyTakeoffZero
										.setVisibility(View.INVISIBLE);
								ivReadyTakeoffOne
										.setVisibility(View.INVISIBLE);
								ivReadyTakeoffTwo
										.setVisibility(View.INVISIBLE);
							}

						}
					}// end 1秒计数

					// The flight clock advances only while throttle is above 0 and keeps its last
					// value otherwise.
					if (MAVLink.throttle > 0) {
						lFlyTime = System.currentTimeMillis() - lFlyStartTime;
						tvFlyTime.setText(sdf.format(new Date(lFlyTime)));
					}

					// Every 15 s in flight speaks the target altitude, converted with a factor of
					// 3.3 when METRICCONVERSION is set.
					if (System.currentTimeMillis() - TTSTime2 > TTS_Interval2) {
						TTSTime2 = System.currentTimeMillis();
						if (MAVLink.throttle > 0) {
							if (!Global.METRICCONVERSION)
								Say("目标高度"
										+ Global.floatToStringA(fTargetAlt) + "米");
							else
								Say("目标高度"
										+ Global.floatToStringA(fTargetAlt * 3.3f)
										+ "英尺");

							if (altLow)// 高度过低时提示
							{
								SayA("禁止高度过低");
							}
						}
					}

					break;
				default:
					break;
			}
		}// end handleMessage
	}// end TimeHandler

	private int iTop;
	private float fTargetAlt;
	private float initdegree;
	Button btn_showCopterSeting = null;
	AnimationSet animationSet = new AnimationSet(true);
	AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

	private SimpleDateFormat sdf;


	private Dialog CompassCalibrationDialog;
	private AlertDialog isCommpassDialog;

	// Trail of copter positions, one point a second. The check before each add keeps at most 181
	// points.
	private List<LatLng> RouteLatLngs = new ArrayList<LatLng>();

	private double cameraPitch;



	// Link client whose callbacks keep this screen in step with the copter; it is built with the
	// field initialisers, before onCreate calls init.
	CommunicationClient ba = new CommunicationClient(this) {
		// Set once, from the first 3D fix.
		private LatLng firstLoad;

		@Override
		public void notifyDisconnected() {

			// Clears the per-connection flags, so a reconnect requests the streams, syncs RC and
			// announces the mode again; it also blanks the telemetry and disables control.
			bShowConfigDialog = false;

			bReqData = true;
			bAltFirst = true;
			bRCFirst = true;
			savemode = MAVLink.ac2modes.TOY;
			bPerTimes = 0;

			tvFlyTime.setText("");
			tvAlt.setText("");
			tvSpeed.setText("");
			tvdistance.setText("");
			batteryVolt.setText("");
			tvSatcount.setText("");

			batteryImg.setBackgroundResource(R.drawable.battery0);

			// 禁用所有控制按钮
			setControlEnabled(false);
		}

		@Override
		public void notifyConnected() {
			Log.e("test","notifyConnected");
			// Acts only before any copter heartbeat. It sends one GCS heartbeat and keeps the
			// message in Msg_heartbeat, which TimeHandler resends every 500 ms.
			if(!MainActivity.this.bShowConfigDialog)
			{
				if(BluetoothConnectDialog.isShowing())
				{
					BluetoothConnectDialog.dismiss();
				}
				bt_status_Img.setImageResource(R.drawable.bluetooth_icons_001);
				Global.BLUE_TOOTH_CONNECTION = true;
				copter_status_Img
						.setImageResource(R.drawable.copter_status_img01);
				Toast.makeText(MainActivity.this, "蓝牙连接成功！", Toast.LENGTH_SHORT)
						.show();

				bBluetoothAutoConnect = true;
				// 发送一次心跳
				Msg_heartbeat = new msg_heartbeat();
				Msg_heartbeat.type = MAVLink.MAV_TYPE.GCS;
				Msg_heartbeat.autopilot = MAVLink.MAV_AUTOPILOT.GENERIC;

				sendBytesToComm(MAVLink.createMessage(Msg_heartbeat));
				// A copter that is already armed when the link comes up gets its flight buttons
				// back at once.
				if (MAVLink.armed)// 已解锁时同步按钮状态
				{
					setControlEnabled(true);
				}
			}
		}

		@Override
		public void notifyDeviceNotAvailable() {
			bShowConfigDialog = false;
			Toast.makeText(MainActivity.this, "GHOST蓝牙桥不存在！",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void notifyReceivedData(int count, IMAVLinkMessage m) {
			switch (m.messageType) {
			case 0: {// heartbeat
				copter_status_Img.startAnimation(animationSet);
				// Throttle below 5 limits this re-request to a copter that is not flying.
				if ((System.currentTimeMillis() - lastReadTime > 5000)
						&& MAVLink.throttle < 5)// 超过5秒未收到且油门很低时，重新请求数据
				{
					bReqData = true;
					bAltFirst = true;
					bRCFirst = true;
					uiBatteryPer = 100;
					bPerTimes = 0;
				}
				lastReadTime = System.currentTimeMillis();

				// Only the first heartbeat of a connection asks about the compass, and only when
				// the copter is disarmed, ConfigActivity has no handler registered, and it was not
				// entered before.
				if (!bShowConfigDialog) {
					bShowConfigDialog = true;
					if (!MAVLink.armed) {
						Handler h = HandlerFactory.handlers.get(ConfigActivity.TAG);
						if(h==null&&!ConfigActivity.isEnter){
							// 弹指南针提示
							isCommpassDialog = new AlertDialog.Builder(MainActivity.this)
									.setPositiveButton(getString(R.string.is_commpass_dialog_confirm), new DialogInterface.OnClickListener() {

																	public void onClick(DialogInterface dialog,
																						int which) {
																		ConfigActivity.enterType = 0;
																		MainActivity.this.startActivity(new Intent(
																				getApplicationContext(),
																				ConfigActivity.class));
																	}
																})
									.setNegativeButton(getString(R.string.is_commpass_dialog_cancle),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog, int which) {
													// Declining posts PUT_UP_AutoParamSetting to
													// mHandler, which opens the parameter screen;
													// isEnter stops the prompt from coming back.
													Message msg = Message.obtain(MainActivity.this.mHandler);
													msg.what = PUT_UP_AutoParamSetting;
													msg.sendToTarget();
													ConfigActivity.isEnter=true;
												}
											}
									).create();

							isCommpassDialog.setTitle(getString(R.string.dialog_title));
							isCommpassDialog.setMessage(getString(R.string.is_commpass_dialog_msg));
							isCommpassDialog.setCanceledOnTouchOutside(false);
							isCommpassDialog.show();
						}
					}
				}

				// Asks for four streams at the given rates, then enables arming.
				if (bReqData)// 请求数据流
				{
					bReqData = false;
					lastReadTime = System.currentTimeMillis();
					ba.getDatastream(MAVLink.MAV_DATA_STREAM.EXTENDED_STATUS,
							MAVLink.MAV_DATA_SPEED.rate5, 1);
					ba.getDatastream(MAVLink.MAV_DATA_STREAM.EXTRA1,
							MAVLink.MAV_DATA_SPEED.rate4, 1);
					ba.getDatastream(MAVLink.MAV_DATA_STREAM.EXTRA2,
							MAVLink.MAV_DATA_SPEED.rate5, 1);
					ba.getDatastream(MAVLink.MAV_DATA_STREAM.RC_CHANNELS,
							MAVLink.MAV_DATA_SPEED.raterc, 1);
					btnArm.setEnabled(true);
				}

				if (MAVLink.armed) {
					// The arm label's text records the last armed state seen, so each block runs
					// once per change, not on every heartbeat.
					if (!tv_arm.getText().equals("锁定")) {
						ArmTime = 0;
						myHUD.setGroundARGB(220, 80, 144, 173);
						tv_arm.setText("锁定");
						btnArm.setEnabled(true);// 解锁后起飞按钮使能
						btnTakeoff.setEnabled(true);
						// When the arm came from this screen (bArming), only Takeoff is enabled.
						// An arm seen without it, such as a copter already flying, enables Loiter,
						// RTL and Land instead.
						if (!bArming) {
							btnTakeoff.setEnabled(false);
							btnLoiter.setEnabled(true);
							btnRTL.setEnabled(true);
							btnLand.setEnabled(true);
						}
						SayA("已解锁,可以起飞!");
						btnArm.setBackgroundResource(R.drawable.lock_selector);
						bArming = false;
					}
				} else {
					if (!tv_arm.getText().equals("解锁")) {
						myHUD.setGroundARGB(255, 126, 191, 203);
						tv_arm.setText("解锁");
						SayA("已锁定!");
						btnTakeoff.setEnabled(false);
						btnRTL.setEnabled(false);// 上锁后无法进入返航，降落模式
						btnLand.setEnabled(false);
						btnLoiter.setEnabled(false);
						btnArm.setEnabled(true);
						btnArm.setBackgroundResource(R.drawable.unlock_selector);
						bArming = false;

						// 重置油门
						myAltScroll.SetValue(1100);
						MAVLink.ch3out = 1100;
						ba.setMode(MAVLink.ac2modes.STABILIZE);// 进入自稳
					}
				}

				if (MAVLink.mode != savemode) {
					savemode = MAVLink.mode;
					tvMyMode.setText(MAVLink.GetModeStr(MAVLink.mode));

					SayA(MAVLink.GetModeStr(MAVLink.mode));
					// The stick shows in LOITER and LAND, and the throttle bar only in LOITER.
					// Entering LOITER is the only place follow-me is enabled again.
					if ((MAVLink.mode == MAVLink.ac2modes.LOITER)
							|| (MAVLink.mode == MAVLink.ac2modes.LAND)) {
						myMicroControl.setVisibility(View.VISIBLE);
						if (MAVLink.mode == MAVLink.ac2modes.LAND) {
							myAltScroll.setVisibility(View.INVISIBLE);
						} else {
							btnFollowMe.setEnabled(true);
							btnFollowMe
									.setBackgroundResource(R.drawable.followme_close);
							myAltScroll.setVisibility(View.VISIBLE);
						}
					} else {
						myMicroControl.setVisibility(View.INVISIBLE);
						myAltScroll.setVisibility(View.INVISIBLE);
					}
				} // end 模式变化
			}// heartbeat
				break;
			case 1:// sys_status
				// Picks the range from the pack voltage band; at 5 or below, or 26.2 or above, the
				// previous range stays.
				if (MAVLink.voltage_battery > 5 && MAVLink.voltage_battery < 9) {
					volmax = 8.2f;
					volmin = 7.0f;
				} else if (MAVLink.voltage_battery >= 9
						&& MAVLink.voltage_battery < 13.6) {
					volmax = 11.6f;
					volmin = 10.2f;
				} else if (MAVLink.voltage_battery >= 13.6
						&& MAVLink.voltage_battery < 17.2) {
					volmax = 16.3f;
					volmin = 14.2f;
				} else if (MAVLink.voltage_battery >= 17.2
						&& MAVLink.voltage_battery < 26.2) {
					volmax = 24.8f;
					volmin = 21.2f;
				}

				int batteryPer = (int) Global.valueToPer(
						MAVLink.voltage_battery - volmin, volmax - volmin);

				if (batteryPer != -1 && volmax != 0 && volmin != 0) {
					// The first 20 readings fill the array; later ones overwrite it in a ring. The
					// shown value drops to the average only after 19 readings: with 100 shown, an
					// average of 75 shows 75, and a later average of 80 still shows 75.
					if (bPerTimes < 20) {
						tPerTimes[bPerTimes] = batteryPer;
						bPerTimes++;
					} else {
						tPerTimes[v_num] = batteryPer;
						v_num++;

						if (v_num == 20) {
							v_num = 0;
						}
					}

					outbatteryPer = 0;
					for (int i = 0; i < bPerTimes; i++) {
						outbatteryPer += tPerTimes[i];
					}

					outbatteryPer = (short) (outbatteryPer / bPerTimes);

					if (outbatteryPer < uiBatteryPer && bPerTimes > 18) {
						uiBatteryPer = outbatteryPer;
					}

					if (uiBatteryPer > 100) {
						uiBatteryPer = 100;
					}

					batteryVolt.setText(String.valueOf(uiBatteryPer) + "%");// 更新下位机电池百分比数据

					// Every 20 s while armed, speaks a warning at 30 % or less, a stronger one at
					// 10 % or less, and the percentage otherwise.
					if (System.currentTimeMillis() - TTSTime1 > TTS_Interval1) {
						TTSTime1 = System.currentTimeMillis();
						if (MAVLink.armed) {
							if (uiBatteryPer > 10 && uiBatteryPer <= 30)// 电量低于百分之三十时提醒
							{
								SayA("当前电池电量低于百分之三十,请返航 ");
							} else if (uiBatteryPer <= 10) {
								SayA("当前电量低于百分之十,请降落.");
							} else {
								SayA("当前电池电量为百分之"
										+ Global.floatToStringA(uiBatteryPer));
							}
						}
					}

					if (uiBatteryPer > 90) {
						batteryImg.setBackgroundResource(R.drawable.battery90);
					} else if (uiBatteryPer > 60) {
						batteryImg.setBackgroundResource(R.drawable.battery60);
					} else if (uiBatteryPer > 30) {
						batteryImg.setBackgroundResource(R.drawable.battery30);
					} else if (uiBatteryPer > 10) {
						batteryImg.setBackgroundResource(R.drawable.battery10);
					} else {
						batteryImg.setBackgroundResource(R.drawable.battery0);
					}
				}
				break;
			case 24: // gps_raw_int
				tvSatcount.setText(String.valueOf(((msg_gps_raw_int) m).satellites_visible));
				// The satellite count updates on every message, but the position only with a 3D
				// fix; otherwise the icon stays at the last known point.
				if (MAVLink.GPS_Fix_Status == 3) {
					pCopterPosition = AntiLatLng(MAVLink.myPos);

					// While disarmed, the takeoff marker follows the copter, so it marks where the
					// copter stood when armed.
					if (!MAVLink.armed)// 未解锁，更新起飞位置标记
					{
						pTakeoffPosition = pCopterPosition;
						myTakeoffMarker.setPosition(pTakeoffPosition);
					}

					if (firstLoad == null) {
						// 第一次回来后,计算偏移
						firstLoad = OrgLatLng(pCopterPosition);
					}
				}
				myCopter.setPosition(pCopterPosition);

				// Keeps the camera on the copter while keeping the current zoom, tilt and bearing.
				CameraPosition cp = new CameraPosition(pCopterPosition,
						myMap.getCameraPosition().zoom,
						myMap.getCameraPosition().tilt,
						myMap.getCameraPosition().bearing);
				cameraUpdate = CameraUpdateFactory.newCameraPosition(cp);
				myMap.moveCamera(cameraUpdate);

				if (myTakeoffLine != null)// 更新起飞时位置到飞机的连线
				{
					myTakeoffLine.remove();
				}
				myTakeoffLine = myMap.addPolyline(new PolylineOptions()
						.add(pTakeoffPosition, pCopterPosition).width(4f)
						.color(Color.RED).zIndex(0));

				tvdistance.setText(Global.getDistance((int) MAVLink.CalcDistance(
						pTakeoffPosition, pCopterPosition)));
				if (pMyPosition != null) {
					if (myLocLine != null)// 更新定位到飞机位置连线
					{
						myLocLine.remove();
					}
					myLocLine = myMap.addPolyline(new PolylineOptions()
							.add(pMyPosition, pCopterPosition).width(4f)
							.color(Color.YELLOW).zIndex(0));
				}
				if (myTargetLine != null) {
					myTargetLine.remove();
					myTargetLine = myMap.addPolyline(new PolylineOptions()
							.add(pTargetPosition, pCopterPosition).width(4f)
							.color(Color.GREEN).zIndex(0));
				}

				// Appends at most one point per second and redraws the whole dotted trail.
				if (System.currentTimeMillis() - TrackTime > 1000) {
					TrackTime = System.currentTimeMillis();
					if (RouteLatLngs.size() > 180) {
						RouteLatLngs.remove(0);
					}
					RouteLatLngs.add(pCopterPosition);
					if (myRouteLine != null)// 更新轨迹线
					{
						myRouteLine.remove();
					}
					myRouteLine = myMap.addPolyline(new PolylineOptions()
							.addAll(RouteLatLngs).width(4f).color(Color.WHITE)
							.setDottedLine(true).zIndex(0));
				}
				break;
			case 22: {// param_value
				// trim also strips the NUL padding of the fixed-length MAVLink param_id.
				String ParamList_key = new String(
						((msg_param_value) m).param_id).trim();
				// A returned name that is still pending counts as confirmation and is removed. The
				// list emptying stops the resend timer.
				if (Global.ParamList.containsKey(ParamList_key))// 设置的参数已被确认
				{
					if (ParamList_key.equals("COMPASS_AUTODEC")) {
						ba.setParamA("COMPASS_DEC", 0f);
					}

					Global.ParamList.remove(ParamList_key);

					if (Global.ParamList.size() == 0) {
						stopParamTimer();
						Toast.makeText(MainActivity.this, "飞行器参数设置完成。",
								Toast.LENGTH_SHORT).show();
					}
				}

				// 启动时读取PID参数
				if (Global.PIDParamList.containsKey(ParamList_key)) {
					Global.PIDParamList.put(
							ParamList_key,
							((msg_param_value) m).param_value);
				} 
				else if(Global.CompassParamList.containsKey(ParamList_key)){
					Global.CompassParamListStr += " "
					+ (int) ((msg_param_value) m).param_value + " ";
					Global.rCompassParamList.put(ParamList_key, ((msg_param_value) m).param_value);
					Global.CompassParamList.remove(ParamList_key);
				}
			}
				break;
			case 39: {// mission_item
				// 记录起飞高度
				Global.PIDParamList.put("TAKE_OFF_ARL",
						((msg_mission_item) m).z);
				Log.e("起飞高度", (Global.PIDParamList.get("TAKE_OFF_ARL").intValue() + ""));
			}
				break;
			case 74: {// vfr_hud
				// The altitude is truncated to whole units (12.7 shows 12), and ground speed in
				// m/s is multiplied by 3.6 (5 becomes 18).
				tvAlt.setText(Global
						.getALT((int) ((((msg_vfr_hud) m).alt * 10) / 10.0f)));// 高度
				tvSpeed.setText(Global
						.getSpeed((int) (((msg_vfr_hud) m).groundspeed * 3.6)));// 地速
				if (bAltFirst) {
					bAltFirst = false;
				}
				// Outside GUIDED the target altitude follows the current altitude, so a map tap in
				// GUIDED keeps the altitude last seen before the switch.
				if (MAVLink.mode != MAVLink.ac2modes.GUIDED)
				{
					fTargetAlt=MAVLink.alt;
				}
			}
				break;
			case 27:// raw_imu
			{
				if (CompassRecData) {
					if (Math
							.abs(CompassData.xmag - ((msg_raw_imu) m).xmag) > 2
							|| Math.abs(CompassData.ymag
									- ((msg_raw_imu) m).ymag) > 2
							|| Math.abs(CompassData.zmag
									- ((msg_raw_imu) m).zmag) > 2) {
						CompassData.xacc = ((msg_raw_imu) m).xacc;
						CompassData.yacc = ((msg_raw_imu) m).yacc;
						CompassData.zacc = ((msg_raw_imu) m).zacc;
						CompassData.xmag = ((msg_raw_imu) m).xmag;
						CompassData.ymag = ((msg_raw_imu) m).ymag;
						CompassData.zmag = ((msg_raw_imu) m).zmag;
						CompassDataList.add((msg_raw_imu) m);
					}// 高速读取数据过滤
				}
			}
				break;
			case 30:// attitude 姿态信息
				// Attitude drives the HUD, the copter icon's rotation and the static values
				// ConfigActivity reads.
				myHUD.newFlightData(
						((msg_attitude) m).roll,((msg_attitude) m).pitch,((msg_attitude) m).yaw);

				ConfigActivity.YAW = ((msg_attitude) m).yaw;
				ConfigActivity.pitch = ((msg_attitude) m).pitch;
				ConfigActivity.roll = ((msg_attitude) m).roll;
				ConfigActivity.bearing = bearing;
				myCopter.setBearing(((msg_attitude) m).yaw);// bearing用这个飞机显示旋转

				initdegree = ((msg_attitude) m).yaw - bearing;
				break;
			case 35:// rc_channels_raw
				// Once per connection, after the first vfr_hud, the outputs are copied from the
				// copter's channels, so the first SetChannel repeats the current sticks instead of
				// jumping.
				if (!bAltFirst) {
					if (bRCFirst) {
						bRCFirst = false;
						MAVLink.ch1out = MAVLink.ch1in;
						MAVLink.ch2out = MAVLink.ch2in;
						myAltScroll.SetValue(MAVLink.ch3in);
						MAVLink.ch3out = MAVLink.ch3in;
						MAVLink.ch4out = MAVLink.ch4in;
						MAVLink.ch5out = MAVLink.ch5in;
						MAVLink.ch6out = MAVLink.ch6in;
						MAVLink.ch7out = MAVLink.ch7in;
						MAVLink.ch8out = MAVLink.ch8in;
					}
				}
				break;
			case 150:// sensor_offsets
				Global.sensor_x = ((msg_sensor_offsets) m).mag_ofs_x;
				Global.sensor_y = ((msg_sensor_offsets) m).mag_ofs_y;
				Global.sensor_z = ((msg_sensor_offsets) m).mag_ofs_z;
				break;
			case 201:// 对频成功
				// Closes the pairing dialog opened by startPair.
				PairDialog.dismiss();
				Toast.makeText(MainActivity.this, "对频成功!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	// 点击返回键操作
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event)
	{
		// The first back press only warns; a second within 3 s ends the activity and the process.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if ((System.currentTimeMillis() - exitTime) > 3000)
			{
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				finish();
				System.exit(0);
			}
			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	private void startParamTimer() {

		// A cancelled Timer or TimerTask cannot be scheduled again, so stopParamTimer must null
		// both fields for this method to build new ones. A task still scheduled already resends
		// whatever Global.ParamList holds, so it is not scheduled again.
		if (tSetParam != null)
			return;
		// The Timer is created only when missing; the task starts at once and repeats every 500
		// ms.
		if (ParamTimer == null) {
			ParamTimer = new Timer();
		}

		if (tSetParam == null) {
			tSetParam = new TimerTask() {

				@Override
				public void run() {
					// Only the first remaining entry is resent each 500 ms. An entry stays first
					// until its echo removes it. The list is held while it is read, so a write or
					// an echo on the UI thread cannot end this timer with a
					// ConcurrentModificationException.
					synchronized (Global.ParamList) {
						if (Global.ParamList.size() > 0) {
							Iterator iter = Global.ParamList.entrySet().iterator();
							if (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();
								ba.setParamA(entry.getKey().toString(),
										(Float) entry.getValue());
							}
						}
					}
				}
			};
		}

		if (ParamTimer != null && tSetParam != null)
			ParamTimer.schedule(tSetParam, 0, 500);
	}

	// Cancels and nulls both fields; startParamTimer needs the nulls to build a new Timer and
	// task.
	private void stopParamTimer()

	{
		if (ParamTimer != null) {
			ParamTimer.cancel();
			ParamTimer = null;
		}
		if (tSetParam != null) {

			tSetParam.cancel();
			tSetParam = null;
		}
	}

	// Opens the system location settings with request code 0; the follow-me checks run again on
	// the next press.
	private void OpenGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("提示");
		builder.setMessage("如果需要使用跟随模式，\n请先开启手机GPS定位！");
		builder.setPositiveButton("去开启",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0); // 打开系统定位设置
					}
				});
		builder.setNegativeButton("暂不开启", null);
		builder.show();
	}

	// Follow-me stays disabled until the next change to Loiter re-enables it.
	private void closeFollowMe() {
		bFollowMe = false;
		btnFollowMe.setEnabled(false);
		btnFollowMe.setBackgroundResource(R.drawable.followme_disable);

		MAVLink.ch1out = 1500;
		MAVLink.ch2out = 1500;
	}

	// 此方法已经废弃
	@Override
	public void onLocationChanged(Location location) {
	}

	// 定位结果回调
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Forwards the fix to AMap's listener so the location layer draws; pMyPosition is set
		// separately in the map's OnMyLocationChangeListener.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Creates one proxy and asks for GPS fixes every 1000 ms with no distance filter.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					1000, 0, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Stops the updates and drops the proxy, so a later activate creates a new one.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	private final GpsStatus.Listener statusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			// Recounts the phone's satellites on each satellite-status event; follow-me needs the
			// count to be above 4.
			GpsStatus status = lmGPS.getGpsStatus(null);
			if (status != null && event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				int maxSatellites = status.getMaxSatellites();
				Iterator<GpsSatellite> it = status.getSatellites().iterator();
				numSatelliteList.clear();
				int count = 0;
				while (it.hasNext() && count <= maxSatellites) {
					GpsSatellite s = it.next();
					numSatelliteList.add(s);
					count++;
				}
				numSatellite = numSatelliteList.size();
			}
		}
	};

	private int numSatellite = 0;

	// Set by the first copter heartbeat of a connection and cleared by notifyDisconnected and
	// notifyDeviceNotAvailable; it gates the compass prompt, the GCS heartbeats, the countdown and
	// notifyConnected.
	protected boolean bShowConfigDialog = false;
	double vPer = 0,vPerTemp = 0;

}
