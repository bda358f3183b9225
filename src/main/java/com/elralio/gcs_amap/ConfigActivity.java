/*
 * Runs a compass check screen in two stages, driven by the value of currentStep. First, a
 * background loop reads accelerometer values and records which way up the phone has been held.
 * Once all six directions have been seen, it switches the screen to step one. In step one, a
 * second loop compares the static YAW and bearing every 300 ms, rotates the aircraft image and
 * marks the four main heading labels green as each one is reached. Leaving the screen goes through
 * cancel(). It warns if fewer than four headings were reached, then either posts to MainActivity's
 * handler or returns a result code.
 */
package com.elralio.gcs_amap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elralio.gcs_amap.comms.ConfigBluetooth;
import com.elralio.gcs_amap.factory.HandlerFactory;

import java.util.HashSet;
import java.util.Set;

public class ConfigActivity extends Activity implements View.OnClickListener {

	/**
	 * Message code that makes the handler reset this screen to step one.
	 */
	public static final int CHECK_COMPASS = 1000;
	public static float bearing;
	/**
	 * 0 returns through MainActivity's registered handler; any other value returns result code
	 * ConfigBluetooth.COMMPASS_FINISH to the caller.
	 */
	public static int enterType = 0;
	public static float YAW = 0;
	public static float roll = 0;
	public static float pitch = 0;
	/**
	 * When true, cancel() leaves straight away without the incomplete-check warning; the STEP_3
	 * click sets it back to false.
	 */
	public static boolean isCheck = false;
	public static final String TAG = ConfigActivity.class.getName();
	Button fg_btn_next_step, fg_btn_next_step_success,
			fg_btn_next_step_falied, reg_back_btn;
	ImageView fg_step2_icon, config_step_image;
	TextView fg_step2_title, fg_step3_title, config_title, config_msg,
			ot_test_ahead, ot_test_right, ot_test_bottom, ot_test_left,
			ot_test_msg, ot_test_bottom_msg;
	TextView ot_test_ahead_confirm, ot_test_right_confirm,
			ot_test_bottom_confirm, ot_test_left_confirm;
	LinearLayout config_step2_btns;
	GifView config_step_gif;
	/**
	 * Colours for step titles: step_yes marks the active step, step_no an inactive one.
	 */
	String step_yes = "#54c0e3";
	String step_no = "#bfc0c2";
	private final static int STEP_1 = 1;
	private final static int STEP_2 = 2;
	private final static int STEP_3 = 3;
	/**
	 * onClick reads this value rather than its View argument, so the handler and the phone loop
	 * can drive the screen with onClick(null).
	 */
	private int currentStep = STEP_1;
	Thread thread = null;
	/**
	 * Start angle for the next rotation, so each animation continues from the heading the previous
	 * one ended on.
	 */
	private float initdegree = 0f;
	RotateAnimation rotateAnimation = null;
	/**
	 * Keeps the heading loop in start() running; STEP_2 and onDestroy set it false to end that
	 * loop.
	 */
	private boolean flag = true;
	private String ahead = "图示机头：向前   检测GHOST 机头";
	private String ahead_right = "右前方";
	private String right = "图示机头：向右   检测GHOST 机头 ";
	private String right_bottom = "右下方";
	private String bottom = "图示机头：向后   检测GHOST 机头";
	private String left_bottom = "左下方";
	private String left = "图示机头：向左   检测GHOST 机头";
	private String left_ahead = "左前方";
	/**
	 * Suffix appended to a heading label once it is reached; it is empty here, so only the colour
	 * changes.
	 */
	private String yes = "";
	/**
	 * Kept in a field so cancel() can see an open warning dialog and avoid stacking a second one.
	 */
	AlertDialog calcleDialog = null;
	/**
	 * Labels of the main headings reached (ahead, right, bottom, left); cancel() treats a size of
	 * 4 as a finished check.
	 */
	Set<String> set = new HashSet<String>();
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		fg_btn_next_step = (Button) this.findViewById(R.id.fg_btn_next_step);
		fg_btn_next_step.setOnClickListener(this);
		fg_step2_title = (TextView) findViewById(R.id.fg_step2_title);
		fg_step2_icon = (ImageView) findViewById(R.id.fg_step2_icon);
		config_step_image = (ImageView) findViewById(R.id.config_step_image);
		fg_step3_title = (TextView) findViewById(R.id.fg_step3_title);
		config_title = (TextView) findViewById(R.id.config_title);
		config_msg = (TextView) findViewById(R.id.config_msg);
		config_step2_btns = (LinearLayout) findViewById(R.id.config_step2_btns);
		fg_btn_next_step_success = (Button) findViewById(R.id.fg_btn_next_step_success);
		fg_btn_next_step_falied = (Button) findViewById(R.id.fg_btn_next_step_falied);
		reg_back_btn = (Button) findViewById(R.id.reg_back_btn);
		ot_test_msg = (TextView) findViewById(R.id.ot_test_msg);
		ot_test_ahead = (TextView) findViewById(R.id.ot_test_ahead);
		ot_test_right = (TextView) findViewById(R.id.ot_test_right);
		ot_test_bottom = (TextView) findViewById(R.id.ot_test_bottom);
		ot_test_left = (TextView) findViewById(R.id.ot_test_left);
		ot_test_bottom_msg = (TextView) findViewById(R.id.ot_test_bottom_msg);
		ot_test_ahead_confirm = (TextView) findViewById(R.id.ot_test_ahead_confirm);
		ot_test_right_confirm = (TextView) findViewById(R.id.ot_test_right_confirm);
		ot_test_bottom_confirm = (TextView) findViewById(R.id.ot_test_bottom_confirm);
		ot_test_left_confirm = (TextView) findViewById(R.id.ot_test_left_confirm);
		config_step_gif = (GifView) findViewById(R.id.config_step_gif);
		config_step_gif.setMovieResource(R.raw.e_phone);
		reg_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		fg_btn_next_step_success.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();

			}
		});

		fg_btn_next_step_falied.setOnClickListener(this);
		// The phone loop starts before onResume registers the sensor listener; until the first
		// reading all three axes are zero, the magnitude is 0 and every ratio is NaN, so no bit is
		// set.
		initHandler();
		initSensor();
		initPhoneThread();

	}

	private SensorManager mSensorManager;

	private void initSensor() {
		mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);

		sensorListener = new SensorListener() {

			@Override
			public void onSensorChanged(int sensor, float[] values) {

				// values[0..2] are the accelerometer x, y and z readings. The phone loop reads
				// them from its own thread.
				sensor_x = values[0];
				sensor_y = values[1];
				sensor_z = values[2];
			}

			@Override
			public void onAccuracyChanged(int sensor, int accuracy) {

			}
		};
	}

	@Override
	protected void onResume() {
		// The listener is registered again on every resume because onStop, and the phone loop
		// after it finds all six directions, unregister it.
		if (mSensorManager != null && sensorListener != null) {
			mSensorManager.registerListener(sensorListener,
					SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// The phone loop that onStop ended starts again while the sides are still being checked.
		if (!phoneFlag && currentStep == STEP_1) {
			phoneFlag = true;
			initPhoneThread();
		}
		super.onResume();
	}

	/**
	 * Leaves the screen. When isCheck is set, or all four headings were reached, it leaves at
	 * once. Otherwise it shows a dialog whose positive button leaves and whose negative button
	 * closes the dialog.
	 */
	private void cancel() {
		if (isCheck) {
			sendToMain();
		} else {

			// A second press of back while the warning is open does nothing.
			if (calcleDialog != null && calcleDialog.isShowing()) {
				return;
			}

			if (set.size() != 4) {
				calcleDialog = new AlertDialog.Builder(ConfigActivity.this)
						.setTitle("提醒")
						.setMessage("注意：磁罗盘校准操作未完成，建议不要进行飞行相关操作。")
						.setPositiveButton("退出校准", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								sendToMain();
							}
						})
						.setNegativeButton("继续校准", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				calcleDialog.show();
			} else {
				sendToMain();
			}
		}

	}

	/**
	 * 初始化校验界面handler
	 */
	private void initHandler() {
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// CHECK_COMPASS greys the four labels and reruns step one. The set is not cleared,
				// so headings recorded earlier still count in cancel().
				switch (msg.what) {
				case CHECK_COMPASS:
					currentStep = STEP_1;
					ot_test_ahead.setTextColor(Color.GRAY);
					ot_test_right.setTextColor(Color.GRAY);
					ot_test_bottom.setTextColor(Color.GRAY);
					ot_test_left.setTextColor(Color.GRAY);
					onClick(null);
					break;

				default:
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
		HandlerFactory.handlers.put(TAG, mHandler);
	}

	/**
	 * 发送handler
	 */
	private void sendToMain() {
		// The screen stays open if MainActivity has no registered handler, because finish() is
		// only reached after PUT_UP_AutoParamSetting is posted.
		if (enterType == 0) {
			Handler h = HandlerFactory.handlers.get(MainActivity.TAG);
			if (h != null) {
				Message msg = Message.obtain(h);
				msg.what = MainActivity.PUT_UP_AutoParamSetting;
				msg.sendToTarget();
				finish();
			}
		} else {
			// The result code is set before finish() so the calling activity receives it in
			// onActivityResult.
			setResult(ConfigBluetooth.COMMPASS_FINISH);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Only currentStep decides the branch, so v may be null. This listener is attached to the
		// next-step and "不一致" buttons.
		switch (currentStep) {
		case STEP_1:
			flag = true;
			fg_step2_title.setTextColor(Color.parseColor(step_yes));
			config_msg
					.setText(Html
							.fromHtml("手机静止放置一侧,只旋转GHOST,观察<b><font color=\"#54c0e3\">GHOST机头</font></b>与<b><font color=\"#54c0e3\">图示机头</font></b>方向,若两者偏差过大,则不建议飞行;若基本一致，可进行 下一步操作."));
			config_msg.setGravity(Gravity.LEFT);
			config_step_image
					.setImageResource(R.drawable.copter_h2);
			config_step_gif.setVisibility(View.GONE);
			// Step one sets the step to STEP_3 directly, so the next press of "不一致" opens
			// TestActivity.
			currentStep = STEP_3;
			config_step2_btns.setVisibility(View.VISIBLE);
			fg_btn_next_step.setVisibility(View.GONE);
			fg_btn_next_step.setText("下一步");
			fg_btn_next_step_falied.setText("不一致");
			fg_btn_next_step_falied.setVisibility(View.VISIBLE);
			fg_btn_next_step_success.setVisibility(View.VISIBLE);
			fg_step2_icon.setImageResource(R.drawable.fg_next_icon_dis);
			fg_step3_title.setTextColor(Color.parseColor(step_no));
			SystemUtil.setVisibility(ot_test_ahead, ot_test_right,
					ot_test_bottom, ot_test_left, ot_test_bottom_msg,
					config_step_image, View.VISIBLE);
			// A rerun of step one keeps the loop that is still running.
			if (thread == null || !thread.isAlive()) {
				start();
			}
			break;
		case STEP_2:
			// Ends the heading loop and applies a 0-to-0 rotation to reset the image. It hides the
			// labels and the pass/fail buttons and shows the "开始校准" button, which then leads to
			// STEP_3.
			flag = false;
			rotateAnimation = new RotateAnimation(0, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillAfter(true);
			config_step_image.setImageResource(R.drawable.config_step3_image);
			config_step_image.startAnimation(rotateAnimation);
			fg_step2_icon.setImageResource(R.drawable.fg_next_icon);
			fg_step3_title.setTextColor(Color.parseColor(step_yes));
			fg_btn_next_step.setText("开始校准");
			config_title.setText("校准磁罗盘");
			config_msg.setGravity(Gravity.CENTER_HORIZONTAL);
			config_msg
					.setText("第一步:飞行器与地面保持水平,并顺时针转动(至少2圈),直至\"校准页面\"出现绿色圆圈\n"
							+ "第二步:飞行器与地面保持垂直,并顺时针转动(至少2圈),直至\"校准页面\"出现红色圆圈");
			currentStep = STEP_3;
			SystemUtil
					.setVisibility(ot_test_ahead, ot_test_right, ot_test_bottom,
							ot_test_left, ot_test_bottom_msg,
							ot_test_ahead_confirm, ot_test_right_confirm,
							ot_test_bottom_confirm, ot_test_left_confirm,
							fg_btn_next_step_success, fg_btn_next_step_falied,
							View.GONE);
			fg_btn_next_step.setVisibility(View.VISIBLE);
			break;
		case STEP_3:
			// Opens TestActivity without finishing this screen, so the user returns here
			// afterwards.
			startActivity(new Intent(getApplicationContext(),
					TestActivity.class));
			isCheck = false;
			break;

		default:
			break;
		}
	}

	/**
	 * 度数映射方向
	 * 
	 * @param angle 角度，任意大小，先化到 0..360
	 * @return 对应的方向文字
	 */
	private String angle2String(float angle) {
		// The angle is brought into 0..360 whatever its size, so -90 and -450 become 270 (left).
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		// A boundary shared by two bands goes to the earlier branch: 100 gives right, 170
		// right_bottom, 190 bottom and 280 left.
		if (0 <= angle && 10 >= angle) {
			return ahead;
		} else if (10 < angle && 80 > angle) {
			return ahead_right;
		} else if (80 <= angle && 100 >= angle) {
			return right;
		} else if (100 <= angle && 170 >= angle) {
			return right_bottom;
		} else if (170 <= angle && 190 >= angle) {
			return bottom;
		} else if (190 <= angle && 260 >= angle) {
			return left_bottom;
		} else if (260 <= angle && 280 >= angle) {
			return left;
		} else if (280 <= angle && 360 >= angle) {
			return left_ahead;
		} else {
			return "";
		}

	}

	private void initPhoneThread() {
		phoneThread = new Thread(new Runnable() {

			public void run() {

				// Every 100 ms, any axis carrying more than 60% of the total acceleration sets one
				// bit. For example, a phone lying flat face up has z/acc near 1, which sets bit 4
				// (16).
				while (phoneFlag) {
					double acc = Math.sqrt(sensor_x * sensor_x + sensor_y
							* sensor_y + sensor_z * sensor_z);
					// Bits 0 and 1 record +x and -x, bits 2 and 3 record +y and -y, and bits 4 and
					// 5 record +z and -z.
					if (sensor_x / acc > 0.6) {
						buff_acc |= (1 << 0);
					}
					if (sensor_x / acc < -0.6) {
						buff_acc |= (1 << 1);
					}
					if (sensor_y / acc > 0.6) {
						buff_acc |= (1 << 2);
					}
					if (sensor_y / acc < -0.6) {
						buff_acc |= (1 << 3);
					}
					if (sensor_z / acc > 0.6) {
						buff_acc |= (1 << 4);
					}
					if (sensor_z / acc < -0.6) {
						buff_acc |= (1 << 5);
					}
					// 63 means all six bits are set. The loop then stops and the sensor is
					// released before the UI thread switches to step one.
					if (63 == buff_acc) {
						phoneFlag = false;
						mSensorManager.unregisterListener(sensorListener);
						runOnUiThread(new Runnable() {
							public void run() {
								currentStep = STEP_1;
								onClick(null);
							}
						});
						// The mask is cleared on this thread right after the UI work is posted, so
						// the next run of the loop starts from 0.
						buff_acc = 0;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		phoneThread.start();
	}

	@Override
	protected void onDestroy() {
		// Clearing both flags makes each background loop exit after its current sleep.
		phoneFlag = false;
		flag = false;
		// The screen was entered, so MainActivity's compass prompt stays away.
		HandlerFactory.handlers.remove(TAG, mHandler);
		isEnter = true;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the phone loop while the screen is hidden; onResume starts it again only if the
		// screen is still on step one.
		phoneFlag = false;
		mSensorManager.unregisterListener(sensorListener);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private Thread phoneThread;
	private float sensor_x, sensor_y, sensor_z;
	private SensorListener sensorListener;
	/**
	 * Sides seen by this screen, so a new one starts from 0. It is cleared on completion.
	 */
	private short buff_acc = 0;
	public static boolean isEnter = false;
	private boolean phoneFlag = true;

	private void start() {
		// Each pass posts the UI update and then records the new angle as initdegree, so the next
		// animation starts where this one ended.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (flag) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// For example, with YAW 95 and bearing 5, the image turns to 90
							// degrees and angle2String returns right.
							rotateAnimation = new RotateAnimation(initdegree,
									YAW - bearing, Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							rotateAnimation.setFillAfter(true);
							config_step_image.startAnimation(rotateAnimation);
							String str = angle2String(YAW - bearing);
							// A label is marked only while it is not already green, so each
							// heading is added to the set once per reset. Diagonal bands fall
							// through to the final else.
							if (str.equals(ahead)) {
								if (!(ot_test_ahead.getCurrentTextColor() == Color.GREEN)) {
									ot_test_ahead.setTextColor(Color.GREEN);
									ot_test_ahead.setText(ahead + yes);
									set.add(ahead);
								}

							} else if (str.equals(right)) {
								if (!(ot_test_right.getCurrentTextColor() == Color.GREEN)) {
									ot_test_right.setTextColor(Color.GREEN);
									ot_test_right.setText(right + yes);
									set.add(right);
								}
							} else if (str.equals(bottom)) {
								if (!(ot_test_bottom.getCurrentTextColor() == Color.GREEN)) {
									ot_test_bottom.setTextColor(Color.GREEN);
									ot_test_bottom.setText(bottom + yes);
									set.add(bottom);
								}
							} else if (str.equals(left)) {
								if (!(ot_test_left.getCurrentTextColor() == Color.GREEN)) {
									ot_test_left.setTextColor(Color.GREEN);
									ot_test_left.setText(left + yes);
									set.add(left);
								}
							} else {
								// Between the main headings, the bottom message is cleared.
								ot_test_bottom_msg.setText("");
							}
						}
					});

					initdegree = YAW - bearing;
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		thread.start();
	}
}
