/*
 * Guides a two-pose compass calibration and fits the magnetometer center. Once the first layout
 * has recorded the canvas size, a background loop posts a check to the UI thread every 150 ms that
 * reads MainActivity.CompassData. When the acceleration shows the craft lying flat, the xy heading
 * is plotted as a green point; when it shows the nose pointing down, the yz heading is plotted in
 * red. Headings near the four axis directions set bits in buff. Once all eight bits are set,
 * confirming the dialog fits a sphere to MainActivity.CompassDataList, sends offsets through
 * BaFactory.ba and closes the screen, while too many samples or a lost Bluetooth link ends it
 * through an error dialog instead.
 */
package com.elralio.gcs_amap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.MAVLink.Messages.MAVLink.MAV_DATA_SPEED;
import com.MAVLink.Messages.MAVLink.MAV_DATA_STREAM;
import com.MAVLink.Messages.msg_raw_imu;
import com.elralio.gcs_amap.factory.BaFactory;
import com.elralio.gcs_amap.factory.HandlerFactory;

import java.util.HashMap;
import java.util.Map;

public class TestActivity extends Activity{
	
	DrawView drawView;//画板
	
	TextView redMsg;//文字描述
	TextView greenMsg;//文字描述
	ImageView test_back_btn;
	
	/**
	 * Both sizes stay 0 until the first layout pass, so points drawn before it are centered on the
	 * canvas origin instead of its middle.
	 */
	int drawViewW = 0;//预览框的宽
	int drawViewH = 0;//预览框的高
	
	/**
	 * Built only the first time buff reaches 0xff; the null test keeps later loop passes from
	 * stacking new dialogs.
	 */
	AlertDialog CompassDataFinish = null;
	
	Thread drawThread = null;
	Thread sendThread = null;
	/**
	 * Keeps the draw loop running; onDestroy clears it, and the thread leaves after its current
	 * pass and sleep.
	 */
	boolean flag = true;
	/**
	 * Condition for the offset-resend thread; in this class it is only given its initial value.
	 */
	boolean compassFlag = true;
	
	
	/**
	 * 模型：
	 * 1111 1111
	 * 低四位依次代表x+,y+,x-,y-，高四位依次代表z+,y+,z-,y-，均已经转化为+1和-1判断。
	 * 八位都为1的时候，说明校准完成
	 * 使用移位和与运算可以更简便明确地进行判断
	 */
		private short buff = 0;
		
		public static boolean sendFlag = true;
	
	ProgressDialog progressDialog = null;
	/**
	 * Created at most once, so after the first failure later failing passes show nothing new.
	 */
	AlertDialog errorDialog = null;
	/**
	 * Offsets sent on confirm, kept in a field so the resend thread can post the same map again.
	 */
	Map<String, Float> map = null;
	
 	String redText = "①飞行器与地面<b><font color=\"#00FF00\">保持水平</font></b>顺时针旋转<br/>直至出现<b><font color=\"#00FF00\">绿色</font></b>圆圈";
	String greenText = "②机头朝下,飞行器与地面<b><font color=\"#FF0000\">保持垂直</font></b>顺时针旋转<br/>直至出现<b><font color=\"#FF0000\">红色</font></b>圆圈";

	/**
	 * Tick appended to a finished step's text; indexOf on it keeps it from being appended twice.
	 */
	private String yes = "√";
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		drawView = (DrawView)findViewById(R.id.drawView);
		redMsg = (TextView)findViewById(R.id.copter_test_msg1);
		greenMsg = (TextView)findViewById(R.id.copter_test_msg2);
		test_back_btn = (ImageView) findViewById(R.id.test_back_btn);
		
		test_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				back();
			}
		});
		
		redMsg.setText(Html.fromHtml(redText));
		greenMsg.setText(Html.fromHtml(greenText));
		
		// The width and height read here set the center of every drawn point, and a later relayout
		// updates them.
		drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				drawViewW = drawView.getWidth();
				drawViewH = drawView.getHeight();
				
			}
		});
		
	
		MainActivity.CompassDataList.clear();// 每次校准从空的采样开始
		// With no link object the stream requests are skipped and the loop reads whatever
		// CompassData already holds.
		if (BaFactory.ba != null) {
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.ALL,MAV_DATA_SPEED.rateslow,0);
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.RAW_SENSORS,MAV_DATA_SPEED.rateattitude,1);
		}
		
		
				
		
		// The thread only paces the work: every read of CompassData and every change to buff,
		// views or dialogs happens in the Runnable posted to the UI thread.
		if (drawThread == null) {
			drawThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while(flag){
						
						runOnUiThread(new Runnable() {
							
							// The first block runs only while z acceleration divided by the
							// vector's length is below -0.9, meaning gravity lies mostly along -z.
							// A zero vector makes the ratio NaN, so neither block runs.
							@Override
							public void run() {
								
								//xy平面，平行于地面
								if((MainActivity.CompassData.zacc/Math.sqrt(MainActivity.CompassData.zacc*MainActivity.CompassData.zacc + MainActivity.CompassData.xacc*MainActivity.CompassData.xacc + MainActivity.CompassData.yacc*MainActivity.CompassData.yacc) > -1.1)&&((MainActivity.CompassData.zacc/Math.sqrt(MainActivity.CompassData.zacc*MainActivity.CompassData.zacc + MainActivity.CompassData.xacc*MainActivity.CompassData.xacc + MainActivity.CompassData.yacc*MainActivity.CompassData.yacc)) < -0.9)){
									
									//角度按4度取整
									int angle = (int) ((-Math.atan2(MainActivity.CompassData.xmag,MainActivity.CompassData.ymag)/Math.PI*45));
									// atan2 gives radians in [-π, π]; dividing by π, scaling by 45
									// and truncating gives a step in [-45, 45], and times 4 gives
									// degrees in 4-degree steps. Example: -atan2 of 1.55 rad gives
									// -22.2, truncated to -22, so angle is -88.
									angle*=4;
									
									double x = Math.sin((angle*Math.PI)/180);
									double y = Math.cos((angle*Math.PI)/180);
									
									// Radius 220 px around the canvas middle, with sin on the
									// horizontal axis and cos on the vertical one.
									drawView.toDraw((int)(x*220)+drawViewW/2,(int)(y*220)+drawViewH/2,Color.GREEN);
									
									
									/**
									 * 当符合要求时，把对应位置1
									 * 此为x+
									 */
									if(x>0.995){
										// Only the steps next to an axis pass 0.995: sin of 88 or
										// 92 degrees is about 0.9994, while sin of 84 is about
										// 0.9945, so bit 0 needs the heading at 88 or 92.
										buff|=1;//0000 0001
									}
									
									/**
									 * 此为y+
									 */
									if(y>0.995){
										buff|=(1<<1);//0000 0010
									}
									
									/**
									 * 此为x-
									 */
									if(x<-0.995){
										buff|=(1<<2);//0000 0100
									}
									
									/**
									 * 此为y-
									 */
									if(y<-0.995){
										buff|=(1<<3);//0000 1000
									}
								}
								
								//zy平面，垂直于地面

								if((MainActivity.CompassData.xacc/Math.sqrt(MainActivity.CompassData.zacc*MainActivity.CompassData.zacc + MainActivity.CompassData.xacc*MainActivity.CompassData.xacc + MainActivity.CompassData.yacc*MainActivity.CompassData.yacc) > -1.1)&&((MainActivity.CompassData.xacc/Math.sqrt(MainActivity.CompassData.zacc*MainActivity.CompassData.zacc + MainActivity.CompassData.xacc*MainActivity.CompassData.xacc + MainActivity.CompassData.yacc*MainActivity.CompassData.yacc)) < -0.9)){
									
									//角度按4度取整
									int angle = (int) ((Math.atan2(MainActivity.CompassData.ymag,MainActivity.CompassData.zmag)/Math.PI*45));
									// The same 4-degree rounding for the nose-down pose, taken in
									// the y-z magnetic plane; this block needs x acceleration over
									// length below -0.9.
									angle*=4;
									
									double z = Math.sin((angle*Math.PI)/180);
									double y = Math.cos((angle*Math.PI)/180);
									
									// Red points use radius 270, outside the green ring, with cos
									// (y) horizontal and sin (z) vertical.
									drawView.toDraw((int)(y*270)+drawViewW/2,(int)(z*270)+drawViewH/2,Color.RED);
									
									/**
									 * 当符合要求时，把对应位置1
									 * 此为z+
									 */
									if(z>0.995){
										// Bits 4 to 7 mirror bits 0 to 3 for this pose, with z in
										// the sin role.
										buff|=(1<<4);//0001 0000
									}
									
									
									/**
									 * 此为y+
									 */
									if(y>0.995){
										buff|=(1<<5);//0010 0000
									}
									
									/**
									 * 此为z-
									 */
									if(z<-0.995){
										buff|=(1<<6);//0100 0000
									}
									
									/**
									 * 此为y-
									 */
									if(y<-0.995){
										buff|=(1<<7);//1000 0000
									}
								}
								
								/**
								 * 采集的数据过多或蓝牙断开时
								 * 提醒重新校准
								 */
								if(MainActivity.CompassDataList.size() >= 1000||!(Global.BLUE_TOOTH_CONNECTION)){
									// Either 1000 samples or a dropped link ends calibration; when
									// both hold, the Bluetooth text is the one shown.
									String msg = "校准磁罗盘异常,请重试.";
									if (!(Global.BLUE_TOOTH_CONNECTION)) {
										msg = "蓝牙已断开,请重试.";
									}
									
									// The null test guards both building and show(), so this
									// dialog appears once per screen.
									if(errorDialog ==  null)
									errorDialog = new AlertDialog.Builder(TestActivity.this).setTitle("提醒").setMessage(msg).setPositiveButton("确认", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											Handler h = HandlerFactory.handlers.get(ConfigActivity.TAG);
											if (h != null) {
												Message msg = Message.obtain(h);
												msg.what = ConfigActivity.CHECK_COMPASS;
												msg.sendToTarget();
											}
											// Unlike the success path, this one leaves
											// ConfigActivity.isCheck false.
											ConfigActivity.isCheck = false;
											finish();
										}
									}).show();
								}
								
																
								/**
								 * 符合条件，显示成功识别
								 */
								if(buff == (short)0xff){
									// All eight bits set means both poses are done, so the second
									// instruction gets its tick.
									if(greenMsg.getText().toString().indexOf(yes)==-1){
										greenMsg.append(yes);
										greenMsg.setTextColor(Color.RED);
									}
									if(CompassDataFinish == null){
										// setCancelable(false) leaves the confirm button as the
										// only way on; the fit below runs in its onClick, on the
										// UI thread.
										CompassDataFinish = new AlertDialog.Builder(TestActivity.this).setTitle("提醒").setMessage("磁罗盘校准完成").setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												/**
									    		 * 关闭RAW_SENSORS的数据流
									    		 */
												BaFactory.ba.getDatastream(MAV_DATA_STREAM.RAW_SENSORS,MAV_DATA_SPEED.rate0,0);
												// buff belongs to this screen, so a new one starts
												// from 0. It is also cleared here.
												buff = 0;
												
												
												/**
									    		 * 利用CompassDataList计算x^2,y^2,z^2,xy,xz,yz,x,y,z的和
									    		 */
												long xi2 = 0;
												long yi2 = 0;
												long zi2 = 0;
												long xy = 0;
												long xz = 0;
												long yz = 0;
												long xis = 0;
												long yis = 0;
												long zis = 0;
												double A = 0;
												double B = 0;
												double C = 0;
												double D = 0;
												// One pass builds the sums for a least-squares
												// sphere fit. With s = x²+y²+z², the model s = a·x +
												// b·y + c·z − d is fitted, and A to D are the sums
												// of s times x, y, z and −1. The compound
												// assignments narrow the Math.pow results to long.
												for (msg_raw_imu imu : MainActivity.CompassDataList) {
													xi2+=Math.pow(imu.xmag, 2);
													yi2+=Math.pow(imu.ymag, 2);
													zi2+=Math.pow(imu.zmag, 2);
													xy+=imu.xmag*imu.ymag;
													xz+=imu.xmag*imu.zmag;
													yz+=imu.ymag*imu.zmag;
													xis+=imu.xmag;
													yis+=imu.ymag;
													zis+=imu.zmag;
													A+=(double)(imu.xmag*imu.xmag+imu.ymag*imu.ymag+imu.zmag*imu.zmag)*imu.xmag;
													B+=(double)(imu.xmag*imu.xmag+imu.ymag*imu.ymag+imu.zmag*imu.zmag)*imu.ymag;
													C+=(double)(imu.xmag*imu.xmag+imu.ymag*imu.ymag+imu.zmag*imu.zmag)*imu.zmag;
													D+=-(imu.xmag*imu.xmag+imu.ymag*imu.ymag+imu.zmag*imu.zmag);
												}

												/**
									    		 * 实例化最小二乘法矩阵
									    		 */
												int CompassDataSize = MainActivity.CompassDataList.size();
												// Normal-equation matrix: the sum of [x, y, z, −1]
												// times its own transpose, whose corner entry is the
												// sample count.
												double[][] data = {
														{xi2,xy,xz,-xis},
														{xy,yi2,yz,-yis},
														{xz,yz,zi2,-zis},
														{-xis,-yis,-zis,CompassDataSize}};
												
												double[][] data_inv = inv_matrix.inv(data);
												
									    		// Solving gives (a, b, c, d). Since (x−x0)² +
									    		// (y−y0)² + (z−z0)² = r² expands to s = 2x0·x +
									    		// 2y0·y + 2z0·z − d, the center is half of a, b and
									    		// c. Example: samples on a sphere centered at (40,
									    		// −10, 5) give a = 80, so x0 = 40.
									    		double x0 = (data_inv[0][0] * A + data_inv[0][1] * B + data_inv[0][2] * C + data_inv[0][3] * D)/2;
									    		double y0 = (data_inv[1][0] * A + data_inv[1][1] * B + data_inv[1][2] * C + data_inv[1][3] * D)/2;
									    		double z0 = (data_inv[2][0] * A + data_inv[2][1] * B + data_inv[2][2] * C + data_inv[2][3] * D)/2;
									    		
											    map = new HashMap<String, Float>();
										    	// Each offset is the matching Global.sensor value
										    	// minus the fitted center coordinate.
										    	map.put("COMPASS_OFS_X", (float)((float)Global.sensor_x-x0));
										    	map.put("COMPASS_OFS_Y", (float)((float)Global.sensor_y-y0));
										    	map.put("COMPASS_OFS_Z", (float)((float)Global.sensor_z-z0));
										    	
										    	BaFactory.ba.setCompassParam(map);
										    	
										    	// Until all three names read back non-null from
										    	// Global.rCompassParamList, each missing read
										    	// triggers a resend of the whole map.
										    	new Thread(new Runnable() {
													
													@Override
													public void run() {
														// This resends the offsets every 300 ms, also after
														// the screen has closed, until all three names show
														// up in Global.rCompassParamList or the Bluetooth
														// link is lost.
														while(compassFlag && Global.BLUE_TOOTH_CONNECTION){
															Float msg_x = Global.rCompassParamList.get("COMPASS_OFS_X");
															Float msg_y = Global.rCompassParamList.get("COMPASS_OFS_Y");
															Float msg_z = Global.rCompassParamList.get("COMPASS_OFS_Z");
															
															if(msg_x==null||msg_y==null||msg_z==null){
																BaFactory.ba.setCompassParam(map);
																try {
																	Thread.sleep(300);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}else{
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		Float msg_x = Global.rCompassParamList.get("COMPASS_OFS_X");
																		Float msg_y = Global.rCompassParamList.get("COMPASS_OFS_Y");
																		Float msg_z = Global.rCompassParamList.get("COMPASS_OFS_Z");
																	}
																});
															
																
																break;
															}
														}
													}
												}).start();

												
												
												// back() finishes the screen before isCheck is set,
												// so ConfigActivity gets CHECK_COMPASS while isCheck
												// still holds its old value.
												back();
												
												ConfigActivity.isCheck = true;
												
												Log.e("x0 y0 z0",(int)x0+" "+(int)y0+" "+(int)z0);
											}
										}).create();
										
										if(!(CompassDataFinish.isShowing()))
											CompassDataFinish.show();
									}
											
								}
								// The low four bits alone mean the level pose is done, so the
								// first instruction gets its tick before the second pose is
								// finished.
								if((buff&15)==15){
									if(redMsg.getText().toString().indexOf(yes)==-1){
										redMsg.append(yes);
										redMsg.setTextColor(Color.GREEN);
									}
								}
									
								
							}
						});
						
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			drawThread.start();
		}
	}
	
	/**
	 * Tells ConfigActivity's handler, when one is registered, with CHECK_COMPASS, then closes this
	 * screen.
	 */
	private void back(){
		Handler h = HandlerFactory.handlers.get(ConfigActivity.TAG);
		if (h != null) {
			Message msg = Message.obtain(h);
			msg.what = ConfigActivity.CHECK_COMPASS;
			msg.sendToTarget();
		}
		finish();
	}
	
	
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	
    	// This stops the draw loop (the offsets' resending goes on), then turns RAW_SENSORS off
    	// and asks for the other streams again.
    	flag =false;
    	
    	if (BaFactory.ba != null) {
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.RAW_SENSORS,MAV_DATA_SPEED.rate0,0);
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.EXTENDED_STATUS,MAV_DATA_SPEED.rate5,1);
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.EXTRA1,MAV_DATA_SPEED.rate4,1);
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.EXTRA2,MAV_DATA_SPEED.rate5,1);
			BaFactory.ba.getDatastream(MAV_DATA_STREAM.RC_CHANNELS,MAV_DATA_SPEED.raterc,1);
		}
    	super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returns true without adding any items, so the menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// action_settings is consumed with no action; other items go to the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
