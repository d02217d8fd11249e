/*
 * Runs a Bluetooth LE firmware update from an Android fragment. It binds BleService, connects to
 * the address passed in its arguments, discovers services and then settles the static OTAmode: 1
 * sends one file through the OTA service, 2 sends a Lib/App pair through the same service, and 3
 * uses the update-code service from UuidManager. Device replies reach onDataAvailable, which
 * checks the expected step in proStatus, writes the next request on the command characteristic and
 * streams 16-byte chunks of the chosen file. Disconnects start scan-and-reconnect timers, and a
 * one-second checker tries to turn the adapter back on when it goes off. Results show in the
 * progress bar, a ProgressDialog, ErrorDialogs or, while paused, a notification; many fields are
 * static and outlive one instance, so onCreate resets them.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Dialog.ChooseOTAModeDialog;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.FileChooser.FileChooser2;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.Log.BleLogMonitor;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fragment that drives the OTA firmware update of the connected device.
 * 執行更新動作DFU
 */
public class OtaSollavelStartUpdate extends Fragment implements
		BleServiceListener, ServiceConnection,
		EnableUpdateDialog.onClickListener {

	/**
	 * Log tag for this fragment's messages; it is also the tag of the wake lock taken in onCreate.
	 */
	private static final String TAG = "Update";
	/**
	 * Assigned from the binder in onServiceConnected and set to null in onServiceDisconnected, so
	 * calls made through getBleManager() need the binding to have completed first.
	 */
	private BleService bleService;
	/**
	 * Set true once checkOTAcmd or checkErrorStatus has finished enabling the OTA characteristics;
	 * autoUpdateThread polls it before choosing an action, and onConnected sets it back to false
	 * for the next connection.
	 */
	private boolean serviceCheckComplete = false;
	private boolean chooseFileButtonClicked = false;
	/**
	 * Bluetooth address read from the "DEVICE_ADDRESS" argument in onCreate; used by the first
	 * connect in onServiceConnected and by both reconnect timers.
	 */
	private String deviceAddress;

	/**
	 * Static so the update-end receiver built in the constructor and the transfer code can reach
	 * the dialog created in onCreateView; its progress is mostly set one step above pgbProgress.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Set by tFlowCheckingThread when the discovered services include UUID_OTA; together with
	 * THREE_BYTE_EXIST it decides the mode on the first discovery.
	 */
	private boolean OTA_EXIST = false;
	private boolean THREE_BYTE_EXIST = false;
	/**
	 * Raised by the Bluetooth switch checker when it finds the adapter off, and cleared by
	 * initialVariables.
	 */
	public static boolean RecoverGatt;
	/**
	 * Static so the static updateStatusBar can write to it; onCreateView binds it to the current
	 * layout.
	 */
	public static TextView tvStatusBar;
	public static boolean lockBackPressed;

	/**
	 * Kept so a later onConnected can dismiss the connection-timeout dialog if the device connects
	 * after all.
	 */
	ErrorDialog connectionTimeoutDialog;
	/**
	 * Kept so onServiceDiscovered can dismiss the discovery-timeout dialog when discovery finishes
	 * late.
	 */
	ErrorDialog serviceDiscoveryTimeoutDialog;

	/**
	 * Scan-and-reconnect timer created by firstReConnectionGo after a disconnect; null when none
	 * exists, which both creators check before making a new one.
	 */
	public CountDownTimer firstScanAndReconnect;
	/**
	 * Scan-and-reconnect timer created by the Bluetooth switch checker after the adapter comes
	 * back on; cancelled and cleared by onConnectedRemovingThreads and onDestroyRemovingAllThread.
	 */
	public CountDownTimer secondScanAndReconnect;

	/**
	 * handler
	 */
	Handler hTimeoutChecker = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Connection timeout: dismissing the dialog backs out of the update screen.
				connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
					@Override
					public void onDismiss() {
						getActivity().onBackPressed();
					}
				}, R.string.connection_timeout, false);
				connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
				break;

			case 2:
				// Discovery timeout: the dialog has no dismiss action, so the screen stays and a
				// late onServiceDiscovered can still dismiss it.
				serviceDiscoveryTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
					@Override
					public void onDismiss() { }
				}, R.string.service_discovering_timeout, true);
				serviceDiscoveryTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	Handler hBleSwitchChecker = new Handler();
	/**
	 * Runs every second from onCreate until onDestroyRemovingAllThread removes its callbacks, and
	 * does nothing until ServConnFlag shows the service is bound. With the adapter off, it counts
	 * seconds in timerCounter, marks the screen disconnected on the first off tick and asks for
	 * enable again every 30 seconds. On the first tick after the adapter is back on, it starts a
	 * scan and a 30-second reconnect timer, unless a reconnect timer already exists.
	 */
	Runnable rBleSwitchChecker = new Runnable() {
		@Override
		public void run() {

			if (ServConnFlag) {
				// Read fresh on each tick; the on/off change is detected by comparing this with
				// bleSwitchStatus.
				final boolean adapterSwitch = bleService.getBleManager()
						.getAdapter().isEnabled();
				// Re-enable period in ticks; at one tick per second, enable() is requested again
				// when timerCounter reaches 30, 60, 90 and so on while the adapter stays off.
				int five = 30;

				// The adapter-off branch is skipped while the reset-Bluetooth dialog from
				// firstScanAndReconnect is up, because that dialog's dismiss turns the adapter off
				// itself and clears btResetDialogPopped first.
				if (!adapterSwitch && !btResetDialogPopped) {
					bleService.getBleManager().setState(
							BluetoothProfile.STATE_DISCONNECTED);
					tvStatusBar
							.setText("Bluetooth is shut down by Android.\nSystem try to recover it... ("
									+ String.valueOf(timerCounter) + "s)");

					// Re-enable the adapter every 30 seconds while it stays off
					if (timerCounter > 0) {
						if (timerCounter % five == 0) {
							OtaSollavelActivity.Log.i(TAG, "Waiting too long time, enable again.");
							bleService.getBleManager().getAdapter().enable();
						}
					}

					// bleSwitchStatus stays true until the first off tick, so this block runs once
					// per off period: it marks the link lost, shows the cross icon and the red
					// progress drawable, and requests enable.
					if (bleSwitchStatus) {
						OtaSollavelActivity.Log.i(TAG, "bluetooth OFF, trying to recover it.");
						RecoverGatt = true;
						OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
						indicateEnabled = false;

						imgConnect.setImageResource(R.drawable.connect_cross);
						pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

						bleSwitchStatus = false;
						bleService.getBleManager().getAdapter().enable();
					}

					// Seconds since the adapter was first seen off; shown in the status text and
					// set back to 0 on the tick that finds it on again.
					timerCounter++;

				} else if (bleSwitchStatus == false) {
					OtaSollavelActivity.Log.i(TAG, "bluetooth ON");
					timerCounter = 0;
					tvStatusBar.setText("");
					bleSwitchStatus = true;

					tvStatusBar.setText(R.string.disconnected);

					// Makes the countDown runnable show "Trying to connect to device ... (Ns)"
					// from the next second on.
					startCountDownFlag = true;

					if (secondScanAndReconnect != null
							|| firstScanAndReconnect != null) {
						OtaSollavelActivity.Log.i(TAG,
								"firstScanAndReconnect exist: "
										+ (firstScanAndReconnect != null)
										+ ", secondScanAndReconnect exist: "
										+ (secondScanAndReconnect != null));
						// A reconnect timer already exists; the checker is not rescheduled
						return;
					}

					// Clears the activity's reconnect list and restarts its scanner; the ticks
					// below look the device up in that list.
					OtaSollavelActivity.clearReconnDeviceList();
					OtaSollavelActivity.scanner.start();

					int delign =	2000 ;
					// A 30-second timer ticking every 2 seconds, so about 15 checks. On each tick,
					// a disconnected device that the scan has found gets a connect call, and a
					// connecting or connected one just stops the scan. onFinish reports failure if
					// the link is still not up.
					secondScanAndReconnect = new CountDownTimer(30000, delign) {
						@Override
						public void onTick(long millisUntilFinished) {

							String addr = deviceAddress;
							// millisUntilFinished / 2000 is the number of ticks left, for example
							// 28000 / 2000 = 14 on the second tick.
							OtaSollavelActivity.Log.i(TAG,
									"Reconnect count down: "
											+ String.valueOf(millisUntilFinished / 2000));

							boolean isDeviceExist = OtaSollavelActivity
									.matchConnectedDeviceInNewList(addr);

							// A connect is issued only while disconnected; once the state turns
							// connecting, later ticks fall into the branch below instead of
							// starting another connect.
							if ((BleManager.connectionState == BluetoothProfile.STATE_DISCONNECTED)
									&& isDeviceExist) {
								if (!onDestroyed) {
									if (OtaSollavelActivity.scanner
											.getScanningState()) {
										OtaSollavelActivity.Log.i(TAG, "Stop scanner");
										OtaSollavelActivity.scanner
												.stop();
									}

									OtaSollavelActivity.Log.i(TAG, "Start connect");
									// The connect call goes through a Handler on the main Looper
									// of the activity's base context, so it runs as a separate
									// message on that Looper.
									Handler mainHandler = new Handler(
											getActivity().getBaseContext()
													.getMainLooper());
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											bleService
													.getBleManager()
													.connect(
															getActivity()
																	.getBaseContext(),
															deviceAddress);
										}
									});

								}
							} else if ((BleManager.connectionState == BluetoothProfile.STATE_CONNECTING)
									&& isDeviceExist) {

								OtaSollavelActivity.Log.i(TAG,
										"Device has found, waiting for connect to the device.");

								if (OtaSollavelActivity.scanner
										.getScanningState()) {
									OtaSollavelActivity.Log.i(TAG, "Stop scanner");

									OtaSollavelActivity.scanner
											.stop();
								}

							}

							if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {

								OtaSollavelActivity.Log.i(TAG, "Device has connected.");
								if (OtaSollavelActivity.scanner
										.getScanningState()) {
									OtaSollavelActivity.Log.i(TAG, "Stop scanner");
									OtaSollavelActivity.scanner
											.stop();
								}

							}
							if (!isDeviceExist) {
								OtaSollavelActivity.Log.i(TAG, "Device has not found.");
							}
						}

						@Override
						public void onFinish() {

							if (!onDestroyed) {
								if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
									startCountDownFlag = false;
									int updateDone = 0;
									// Picks the done flag of the current mode (OneBinUpdateDone
									// for 1, UpdateDone for 2, ThreeByteUpdateDone for 3);
									// whatever its value, both outcomes below report the same
									// reconnection failure.
									if (OTAmode == 1) {
										updateDone = OneBinUpdateDone;
										OtaSollavelActivity.Log.i(TAG,
												"reset bluetooth, and UpdateDone: "
														+ OneBinUpdateDone);
									} else if (OTAmode == 2) {
										updateDone = UpdateDone;
										OtaSollavelActivity.Log.i(TAG,
												"reset bluetooth, and UpdateDone: "
														+ UpdateDone);
									} else if (OTAmode == 3) {
										updateDone = ThreeByteUpdateDone;
									}

									if (updateDone == 1) {
										// In the foreground the failure is a dialog that leaves
										// the screen on dismiss. While paused it becomes a
										// notification, and phase 2 makes onResume show the same
										// dialog when the user returns.
										if (!pauseUpdating) {
											ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
												@Override
												public void onDismiss() {
													getActivity().onBackPressed();
												}
											}, R.string.reconnection_fail_notification, true)
											.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
										} else {
											CharSequence notifyMsg = getResources().getText(R.string.reconnection_fail_notification);
											builder.setContentTitle("Update")
													.setContentText(notifyMsg)
													.setContentIntent(contentIntent);
											Notification mNotification = builder.build();
											mNotification.flags = Notification.FLAG_AUTO_CANCEL;
											manager.notify(1, mNotification);
											reconnFailedNotifyTriggerPhase = 2;
										}
										// Clearing the field lets the next off-to-on change build
										// a new timer instead of returning early.
										secondScanAndReconnect = null;
									} else {
										if (!pauseUpdating) {
											ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
												@Override
												public void onDismiss() {
													getActivity().onBackPressed();
												}
											}, R.string.reconnection_fail_notification, true)
											.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
										} else {
											CharSequence notifyMsg = getResources().getText(R.string.reconnection_fail_notification);
											builder.setContentTitle("Update")
													.setContentText(notifyMsg)
													.setContentIntent(contentIntent);
											Notification mNotification = builder.build();
											mNotification.flags = Notification.FLAG_AUTO_CANCEL;
											manager.notify(1, mNotification);
											reconnFailedNotifyTriggerPhase = 2;
										}
										secondScanAndReconnect = null;
									}
									if (OtaSollavelActivity.scanner
											.getScanningState()) {
										OtaSollavelActivity.Log.i(TAG, "Stop scanner");
										OtaSollavelActivity.scanner
												.stop();
									}
								}
							}
						}
					};

					secondScanAndReconnect.start();
				}
			}
			// Reposts itself one second later; removing hBleSwitchChecker's callbacks in
			// onDestroyRemovingAllThread is what stops the loop.
			hBleSwitchChecker.postDelayed(this, 1000);
		}
	};

	/**
	 * True while the adapter was last seen on; set to false on the first off tick and back to true
	 * when it is on again.
	 */
	private boolean bleSwitchStatus = true;
	private int timerCounter = 0;

	/**
	 * OTA service looked up in the GATT service list; its presence sets OTA_EXIST.
	 */
	private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
	/**
	 * Command characteristic of the OTA service: requests are written to it, and its responses
	 * arrive in onDataAvailable with this UUID's string as the action.
	 */
	private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	/**
	 * Default OTAstatus, meaning no status was read. In mode 2 the status read from the device is
	 * compared with STATUS_0, STATUS_1 and STATUS_2 to pick the step to resume.
	 */
	private static final byte[] STATUS_0 = new byte[]{0x01, 0x00};
	private ImageView imgConnect;
	private ProgressBar pgbProgress;

	/**
	 * Set by showOTAuUID once the UUID labels and loading widgets are updated; autoUpdateThread
	 * waits for it before calling autoUpdate.
	 */
	boolean screenSettingComplete;
	private TextView cdProgress;

	/**
	 * Static counter advanced once a second by countDown while speedModeCheckingStart is true;
	 * past 6 it raises the speed-mode dialog. onDisconnected and onDestroy clear both fields.
	 */
	public static int speedModeCheckingCounter;
	public static boolean speedModeCheckingStart;
	public static boolean indicateEnabled;
	/**
	 * Set in onPause and cleared in onResume; while true, results and progress go to the
	 * notification instead of dialogs.
	 */
	private boolean pauseUpdating = false;
	/**
	 * PendingIntent built in initialNotification and attached to result notifications, so tapping
	 * one reopens OtaSollavelActivity.
	 */
	private PendingIntent contentIntent;
	/**
	 * One builder shared by the notifications this fragment posts, all with id 1, so each notify
	 * replaces the previous one and the last title set stays until changed.
	 */
	private NotificationCompat.Builder builder;
	private NotificationManager manager;
	/**
	 * Set true in onServiceConnected after the HID check; tFlowCheckingThread waits for it, and
	 * the switch checker does nothing until it is true.
	 */
	private boolean ServConnFlag = false;
	/** File error */
	private final int FILE_ERROR_FILE_IS_VALID = 0;
	private final int FILE_ERROR_FILE_INCORRECT = 1;
	private final int FILE_ERROR_NO_HEADER = 2;
	/**
	 * Copy of the first_disconnect_flag preference read in autoUpdate: 0 starts flow 1 by sending
	 * the OTA loop request, 1 means that was already done and the file button is enabled.
	 */
	private int SentZNZZOnFLOW1 = 0;

	/**
	 * Result of the last checkFile: 0 valid, 1 wrong file for the device, 2 header not found.
	 * onResume and initialChooseFileBtnText turn a non-zero value into a red file button and a
	 * disabled start button.
	 */
	private int FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
	/**
	 * Pending result for onResume after a failed reconnect while paused. 1 means
	 * firstScanAndReconnect posted the reset-Bluetooth notification, 2 means
	 * secondScanAndReconnect posted the reconnection-failure notification, and 0 means nothing is
	 * pending. Each case resets it to 0 once its dialog is shown, and onConnected clears it.
	 */
	private int reconnFailedNotifyTriggerPhase = 0;
	/**
	 * Set by autoUpdate when mode 2 reconnects with no files chosen; doStartUpdate then takes the
	 * reCheck path even if OTAstatus is not STATUS_0, and clears it.
	 */
	private boolean SentZNZZOnFLOW2 = false;

	/**
	 * Count Down Timer
	 */

	private boolean restartCountDownFlag = false;

	/**
	 * While true, countDown shows the disconnected seconds in the status bar on every tick.
	 */
	private boolean startCountDownFlag = false;

	/**
	 * While true, countDown writes an increasing seconds count into cdProgress; showOTAuUID,
	 * check3byteUUID and onResume clear it once the screen is ready.
	 */
	private boolean progressCdFlag = true;
	/**
	 * Seconds since the disconnect; onDisconnected sets it to 0 only when the countdown was not
	 * already running, so repeated disconnects keep counting.
	 */
	private int disconnectedCountDownTimer = 0;
	private int progressCdCounter = 0;

	/**
	 * Set in onServiceDiscovered; onResume rechecks the chosen files only after discovery.
	 */
	private boolean isServiceDiscover = false;

	/**
	 * True once checkOTAstatus has read the status characteristic, which marks the device as using
	 * flow 2 for notification titles and checkpoint tags.
	 */
	private boolean hasStatus = false;

	/**
	 * Set by doStartUpdate when it accepts the files, and cleared after the last block of a
	 * transfer. autoUpdate uses these flags to resume a mode 2 update after a reconnect, and
	 * SecAction uses them to detect an interrupted one.
	 */
	private boolean file1HasBeenSelected = false;
	private boolean file2HasBeenSelected = false;

	/**
	 * Set at the start of onDestroy; worker threads, timers and write-retry loops check it so they
	 * stop touching the fragment after teardown.
	 */
	private boolean onDestroyed = false;

	/**
	 * Only the first onConnected arms the 10-second discovery timeout and tags checkpoint 1.
	 */
	private boolean isFirstConnect = true;

	/**
	 * True while a discovery timeout is running, so a quick second onConnected does not start
	 * another one.
	 */
	private boolean serviceDiscoverCountDownFlag = false;

	/**
	 * True from the moment the button or the automatic start launches the update. onResume uses it
	 * to tell a running update from a screen that was only paused, and the firmware-check success
	 * clears it.
	 */
	private boolean startUpdatingFlag = false;

	/**
	 * Chooses how data chunks are paced: true sends chunks in groups of four, false waits for a
	 * matching data response before each single chunk.
	 */
	private boolean highSpeedMode = false;

	private final int highSpeedSendTimes = 4;

	private boolean isOTALoop = false;

	/**
	 * Makes initialProcedureTagFlow1 or initialProcedureTagFlow2 run only once, so the checkpoint
	 * name list is not appended to twice.
	 */
	private boolean pFSsetted = false;

	/**
	 * Set when an OTA loop response arrives during FirstOTALoopCheck; the firmware-version success
	 * then asks for the high-speed structure directly instead of repeating the OTA loop request.
	 */
	private boolean skipOTALoop = false;

	/**
	 * When true, onDisconnected closes the GATT client and clears it in BleManager; set when the
	 * update is started and when the last block finishes.
	 */
	private boolean closeGattConnectionFlag = false;

	private boolean enteredSetting = false;

	/**
	 * Whether the firmware check after an update found the device version at or above the file's;
	 * onResume picks the success or failure dialog from it.
	 */
	private boolean saveLastFirmVerChkResult = false;
	/**
	 * Set by onDisconnected and cleared in onDestroy; when true, onServiceConnected reconnects
	 * through firstReConnectionGo and a scan instead of a direct connect.
	 */
	private boolean continueOnDisconnectedProcedure = false;
	/**
	 * Status bytes read from the device in mode 2, or STATUS_0 when none were read; autoUpdate
	 * uses it to decide which of the two files to send.
	 */
	private byte[] OTAstatus = STATUS_0;
	/**
	 * Constructed with this fragment, which implements BleServiceListener; registered in onStart
	 * and around each service rebind.
	 */
	private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

	/**
	 * Maps a step number to a checkpoint name. taggingPoints fills it in the order the checkpoints
	 * are reached, and printFlow1ProcedureResult and printFlow2ProcedureResult print it.
	 */
	private Map<Integer, String> procedureFlow = new HashMap<Integer, String>();
	
	/**
	 * Checkpoint names indexed from 0. onCreate adds the first, initialProcedureTagFlow1 adds ten
	 * more and initialProcedureTagFlow2 thirteen more, so taggingPoints(get(n)) names checkpoint
	 * n+1.
	 */
	private List<String> procedureFlowString = new ArrayList<String>();

	/**
	 * Next key for procedureFlow, starting at 1; taggingPoints increments it and the initialFlow
	 * checkpoint reset methods set it back to 1.
	 */
	private int procedureFlowStartNum = 1;
	/**
	 * Hex digits that decToHex uses for the 3-byte packet address; checkFile sets 4 when the data
	 * after the 4-byte header exceeds 0x1000 bytes, and 2 otherwise.
	 */
	private int threeByteBinSize = 2;

	/**
	 * The timer handler is made here because onCreate posts countDown to it. The update-end
	 * receiver dismisses the progress dialog and finishes the activity when the broadcast sent
	 * after a successful transfer arrives. Its end_ota flag stops startButtonSetEnable from
	 * starting another update.
	 */
	public OtaSollavelStartUpdate() {
		timerTaskHandler = new Handler();
		end_ota = false;
		mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Matches the action registered in onCreateView, which onDataAvailable sends on
				// success in mode 3 and at the end of modes 1 and 2.
				if ((intent.getAction()).equals("smartwristband2.ACTION_NOTIFY_UPdateOTAEND")) {
					end_ota = true;
					progressDialog.dismiss();
					getActivity().finish();
				}
			}
		};
	}

	Handler fstConnHandler = new Handler();

	/**
	 * True while the reset-Bluetooth dialog is shown; its dismiss clears it, and the switch
	 * checker ignores the adapter being off in the meantime.
	 */
	private boolean btResetDialogPopped = false;
	/**
	 * Set when a disconnect happens with the progress bar part-way; autoUpdate then restarts a
	 * mode 1 transfer from the customer version request once the device is back.
	 */
	private boolean UpdatingAbortFlag = false;

	/**
	 * Flow 1 milestones. onConnected reads the first-disconnect and end-of-bin flags to tag which
	 * later connection just happened, and initialFlow1CheckPoints resets them after a result.
	 */
	private boolean CHKPT1_F1_FISRT_CONNECTED = false;
	private boolean CHKPT2_F1_FIRST_DISCONNECT = false;
	private boolean CHKPT3_F1_SECOND_CONNECTED = false;
	private boolean CHKPT4_F1_START_BUTTON = false;
	private boolean CHKPT5_F1_CUSTOMER_OK = false;
	private boolean CHKPT6_F1_PRODUCT_OK = false;
	private boolean CHKPT7_F1_FIRMWARE_OK = false;
	private boolean CHKPT8_F1_LETS_START = false;
	private boolean CHKPT9_F1_END_BIN = false;
	private boolean CHKPT10_F1_SECOND_DISCONNECT = false;
	private boolean CHKPT11_F1_THIRD_CONNECTED = false;

	/**
	 * Flow 2 milestones, covering the Lib file, the App file and the extra disconnect and
	 * reconnect between them; reset by initialFlow2CheckPoints.
	 */
	private boolean CHKPT1_F2_FISRT_CONNECTED = false;
	private boolean CHKPT2_F2_FIRST_DISCONNECT = false;
	private boolean CHKPT3_F2_SECOND_CONNECTED = false;
	private boolean CHKPT4_F2_START_BUTTON = false;
	private boolean CHKPT5_F2_CUSTOMER_OK = false;
	private boolean CHKPT6_F2_PRODUCT_OK = false;
	private boolean CHKPT7_F2_FIRMWARE_OK = false;
	private boolean CHKPT8_F2_LETS_START = false;
	private boolean CHKPT9_F2_LIB_END_BIN = false;
	private boolean CHKPT10_F2_SECOND_DISCONNECT = false;
	private boolean CHKPT11_F2_THIRD_CONNECTED = false;
	private boolean CHKPT12_F2_APP_END_BIN = false;
	private boolean CHKPT13_F2_THIRD_DISCONNECT = false;
	private boolean CHKPT14_F2_FOURTH_CONNECTED = false;


	/**
	 * A Thread object used only as a Runnable. It is posted to a Handler, so run() executes on
	 * that Handler's Looper thread and no thread is started. It writes the OTA loop request with
	 * an acknowledged write unless the fragment is destroyed.
	 */
	private Thread tRequestOTALoop = new Thread(new Runnable() {
		@Override
		public void run() {
			BluetoothGattService mOtaService = bleService.getBleManager()
					.getSupportedGattService(UUID_OTA);

			if (!onDestroyed) {
				BluetoothGattCharacteristic mCtrlCharacteristic = mOtaService
						.getCharacteristic(UUID_OTA_CMD);
				mCtrlCharacteristic
						.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				mCtrlCharacteristic.setValue(Utils.Request_OTA_Loop());
				bleService.getBleManager().writeCharacteristic(
						mCtrlCharacteristic);
			}
		}
	});

	/**
	 * Also posted to a Handler rather than started. It runs when a command response carries 0x02
	 * with 0x0B in the byte before, and writes the update-start request, whose response leads to
	 * the first disconnect.
	 */
	private Thread tResetConnInterval = new Thread(new Runnable() {
		@Override
		public void run() {

			BluetoothGattService mOtaService = bleService.getBleManager()
					.getSupportedGattService(UUID_OTA);

			if (!onDestroyed) {

				BluetoothGattCharacteristic mCtrlCharacteristic = mOtaService
						.getCharacteristic(UUID_OTA_CMD);
				mCtrlCharacteristic
						.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				mCtrlCharacteristic.setValue(Utils.Request_Update_Start());
				bleService.getBleManager().writeCharacteristic(
						mCtrlCharacteristic);
			}
		}
	});
	

	/**
	 * Handler on the constructing thread's Looper; onServiceDiscovered posts tFlowCheckingThread
	 * to it, so the flow check runs on that thread.
	 */
	Handler hAutoUpdateProcess = new Handler();
	/**
	 * Runs on its own thread after discovery. It waits for the service check, runs FirAction or
	 * SecAction for modes 1 and 2, waits for the screen setup and then calls autoUpdate, which may
	 * turn this worker into a Looper thread.
	 */
	private Thread autoUpdateThread = new Thread(new Runnable() {
		@Override
		public void run() {
			OtaSollavelActivity.Log.i(TAG, "start autoUpdateThread.");

			// Up to 500 polls at 50 ms, about 25 seconds; after that the thread goes on even if
			// the check never finished.
			int waitingCount = 0;
			final int waitingLimit = 500;

			// Wait for the OTA service check to complete.
			while (!serviceCheckComplete) {
				if (waitingCount < waitingLimit) {
					OtaSollavelActivity.Log.i(TAG, "waiting check OTA service");
					try {
						Thread.sleep(50); // 50 ms
					} catch (Exception e) {
						e.printStackTrace();
					}
					waitingCount++;
				} else {
					break;
				}
			}

			// Start update
			if (OTAmode == 1) {
				FirAction();
			} else if (OTAmode == 2) {
				SecAction(OTAstatus);
			}
			
			// This wait has no count limit; it ends when showOTAuUID sets screenSettingComplete or
			// the fragment is destroyed, and autoUpdate is called in both cases.
			if (OTAmode == 1 || OTAmode == 2) {
				// Wait for screen setting completed.
				while (!screenSettingComplete) {
					if (!onDestroyed) {
						try {
							Thread.sleep(50); // 50 ms
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						break;
					}

				}
				autoUpdate();
			}
		}
	});
	
	/**
	 * Also a Thread used as a Runnable: onCreate posts it to timerTaskHandler, and it reposts
	 * itself every second until onDestroy removes the handler's callbacks. Each tick updates the
	 * reconnect seconds, the loading counter and the speed-mode check.
	 */
	Thread countDown = new Thread(new Runnable() {
        @Override
        public void run() {

            // Example: after a disconnect the status reads "(0s)", then "(1s)", and so on;
            // onDisconnected zeroes the counter when the countdown starts.
            if (startCountDownFlag) {
                getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String msg = "Trying to connect to device ..."
								+ "("
								+ String.valueOf(disconnectedCountDownTimer)
								+ "s)" + "\n";
						tvStatusBar.setText(msg);

					}
				});
                disconnectedCountDownTimer++;
            }

            if (progressCdFlag) {
                // The activity can be gone between ticks; the counter is then left unchanged and
                // only a log line is written.
                if (getActivity() != null) {

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cdProgress.setText(String
									.valueOf(progressCdCounter));
						}
					});
					progressCdCounter++;
				} else {
					OtaSollavelActivity.Log.i(TAG, "getActivity() is null.");
				}
            }

            OtaSollavelActivity.Log.i(TAG, "[before] speedModeCheckingCounter: "
					+ String.valueOf(speedModeCheckingCounter));
			// The dialog appears once the counter passes 6, which is the eighth tick with the flag
			// set (counter values 0 to 7), and only if the stored speed mode is 1. Dismissing it
			// disconnects, stores speed mode 0 and refreshes the action bar menu.
			if (speedModeCheckingStart) {
				if (speedModeCheckingCounter > 6) {
					speedModeCheckingStart = false;
					speedModeCheckingCounter = 0;
					OtaSollavelActivity.Log.i(TAG, "[4]speedModeCheckingStart = "
							+ speedModeCheckingStart);
					int CHECK_SPEED_MODE = 0;
					CHECK_SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(
							getString(R.string.speed_mode), 1);
					OtaSollavelActivity.Log.i(TAG, "CHECK_SPEED_MODE: " + CHECK_SPEED_MODE);
					if (CHECK_SPEED_MODE == 1) {

						ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
				            @Override
				            public void onDismiss() {
								bleService.getBleManager().disconnect();
				                OtaSollavelActivity.editor.putInt(getString(R.string.speed_mode), 0);
				                OtaSollavelActivity.editor.commit();
				                SPEED_MODE = 0;
				                VersionHelper.refreshActionBarMenu(getActivity());
				            }
				        }, R.string.dialog_speed_mode_change, false)
				            .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					}
				}
				// Also runs after a reset, leaving the counter at 1; with the flag now false, the
				// next tick sets it back to 0.
				speedModeCheckingCounter++;
			} else {
				speedModeCheckingCounter = 0;
			}
			OtaSollavelActivity.Log.i(TAG, "[after] speedModeCheckingCounter: "
					+ String.valueOf(speedModeCheckingCounter));

			timerTaskHandler.postDelayed(countDown, 1000);
		}
    });

    private String deviceName;
    /**
     * OTA command characteristic, fetched again by doStartUpdate and autoUpdate before the first
     * request; each response handler reuses it by setting the next request value and writing it.
     */
    private BluetoothGattCharacteristic cmdChar;
    /**
     * Created when the whole procedure ends, and kept so onConnected, onResume and the reconnect
     * timeout can dismiss it; the code treats a null getTag() as never shown.
     */
    private ErrorDialog procedureEndDialog;

    private TextView tvError;
    private TextView tvService;
    private TextView tvResp;
    private TextView tvWrite;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnCancel;
    private Button btnStartUpdate;

    //loading progress
    private ProgressBar pgbLoading;

    private TextView tvPercent;
    /**
     * Whole file loaded by read(); checkFile and the transfer code index into it by the header
     * offsets.
     */
    private byte[] filedata;
    /**
     * Second file of mode 2, chosen with request code 1; when the device reports STATUS_2,
     * autoUpdate sends this one in place of filedata.
     */
    private byte[] filedata2;
    private File file;
    private File file2;

    /**
     * Log of the 3-byte mode's packet counter and file offset, one tab-separated line per packet;
     * opened in onCreate and closed in onDestroy.
     */
    FileWriter flw;

    /**
     * Static flag read by onResume; while true, returning from a file chooser does not count as
     * resuming a paused update.
     */
    public static boolean fileChoosing;
    /**
     * Created in the constructor; countDown and its repost run through it.
     */
    private Handler timerTaskHandler;

    /**
     * Screen-dim wake lock acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wl;

    /**
     * Set to 1 when the App file of mode 2 finishes. The firmware check and onResume use it to
     * report the result, and it is reset to 0 once reported, in onDestroy and in initialVariables.
     */
    public static int UpdateDone= 0;
    /**
     * Mode 1 counterpart of UpdateDone, set when the last block of the single file finishes.
     */
    public static int OneBinUpdateDone=0;
    /**
     * 0 until discovery settles the mode: 1 for a single file, 2 for the status-driven Lib/App
     * pair, 3 for the update-code service. It is static, so initialVariables resets it on each
     * onCreate.
     */
    public static int OTAmode = 0;

    private static String checkDeviceAddress;

    /**
     * Handle UpdateReceiver callback
     */
    private final BroadcastReceiver mUpdateReceiver;

    /**
     * Writes the abort-alert request on the OTA command characteristic without waiting for an
     * acknowledgement; onDestroy calls it when the transfer was cut off part-way. Returns quietly
     * when the OTA service is not in the service list.
     */
    private void vSendAbortAlert() {
        BluetoothGattService mService;
        BluetoothGattCharacteristic mSupportChar;

        mService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
        if (mService == null) {
            return;
        }

        mSupportChar = mService.getCharacteristic(UUID_OTA_CMD);
        mSupportChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mSupportChar.setValue(Utils.Request_Abort_Alert());
        bleService.getBleManager().writeCharacteristic(mSupportChar);
    }


    /**
     * Factory that stores the name and address under the keys that onCreate reads back.
     */
    public static OtaSollavelStartUpdate newInstance(String deviceName, String deviceAddress) {
        OtaSollavelStartUpdate f = new OtaSollavelStartUpdate();
        Bundle args = new Bundle();
        args.putString("DEVICE_NAME", deviceName);
        args.putString("DEVICE_ADDRESS", deviceAddress);
        f.setArguments(args);
        return f;
    }

    /**
     * Handler on the activity's main Looper, built in onCreate. The high-speed path posts its
     * per-notification send runnables here, and onConnected and onDestroy clear it.
     */
    Handler sendAllData;

    /**
     * Order matters here. The file log, arguments and wake lock come first, then the one-second
     * Bluetooth checker and countDown start. initialVariables resets the static state left by an
     * earlier instance, and the notification builder is created before the timers that post
     * notifications can fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OtaSollavelActivity.Log.i(TAG, "[[[[onCreate()]]]]");

        super.onCreate(savedInstanceState);
        sendAllData = new Handler(getActivity().getBaseContext().getMainLooper());
        setHasOptionsMenu(true);

        try {
            // Relative path for the 3-byte packet log; if opening fails, the exception is only
            // printed and flw stays null.
            flw = new FileWriter("sdcard/counter.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getArguments() != null) {
            deviceName = getArguments().getString("DEVICE_NAME");
            deviceAddress = getArguments().getString("DEVICE_ADDRESS");
            checkDeviceAddress = deviceAddress;
        }

        OtaSollavelActivity.Log.i(TAG, "Device name: " + deviceName);
        OtaSollavelActivity.Log.i(TAG, "Device address: " + deviceAddress);

        // Used to keep app alive all the time
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Acquired with no timeout and released in onDestroy.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        wl.acquire();

        // Static marker on the activity that an update screen is open; onDestroy clears it.
        OtaSollavelActivity.intoUpdate=true;
        hBleSwitchChecker.postDelayed(rBleSwitchChecker,1 * 1000);

        // Stored speed mode, default 1; when it is 0, the high-speed response handler clears
        // hasErrorStatus.
        SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);
        timerTaskHandler.post(countDown);
        // Any scan still running in the activity is stopped before this screen connects.
        if(OtaSollavelActivity.scanner.getScanningState()) {
            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
            OtaSollavelActivity.scanner.stop();
        }

        initialVariables();
        initialNotification();
        // Name for checkpoint 1, at index 0; the rest of the list is added once the flow type is
        // known.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");

    }

    /**
     * Inflates the layout and binds the widgets, then shows a non-cancelable ProgressDialog that
     * stays up until the update-end broadcast dismisses it. The receiver registered here is
     * unregistered at the end of onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ota_fragment_update, container, false);

        imgConnect = (ImageView) rootView.findViewById(R.id.connect);
        btnChooseFile = (Button) rootView.findViewById(R.id.choosefile);
        btnChooseFile2 = (Button) rootView.findViewById(R.id.choosefile2);
        btnStartUpdate = (Button) rootView.findViewById(R.id.startupdate);
        tvError = (TextView)rootView.findViewById(R.id.error);
        tvService = (TextView)rootView.findViewById(R.id.serviceid);
        tvResp = (TextView)rootView.findViewById(R.id.respcharid);
        tvWrite = (TextView)rootView.findViewById(R.id.writecodeid);
        pgbProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        tvStatusBar = (TextView) rootView.findViewById(R.id.status_bar);
        pgbLoading = (ProgressBar) rootView.findViewById(R.id.progressbar);
        btnCancel = (Button) rootView.findViewById(R.id.cancel);
        tvPercent = (TextView) rootView.findViewById(R.id.percent);
        cdProgress = (TextView) rootView.findViewById(R.id.progressbar_cd);

        //ProgressDialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.upgrade_new_firmware_version);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // Key presses only show a toast; returning false leaves the event unhandled, and
        // setCancelable(false) keeps the back key from closing the dialog.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Toast.makeText(getActivity(), getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        progressDialog.show();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
        getActivity().registerReceiver(mUpdateReceiver,intentFilter );

        return rootView;
    }


    /**
     * Restores the screen for a device that was connected before (onConnected sets the
     * setting_modified preference to 1). It then wires the cancel, choose-file and start buttons,
     * and keeps the file button disabled until the device check enables it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OtaSollavelActivity.Log.i(TAG, "onActivityCreated");

        // Check whether the setting is modified or not. If setting is modified, then get recovered.
        long flow1SettingModified = OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0);
        OtaSollavelActivity.Log.i(TAG, "Setting modified: " + String.valueOf(flow1SettingModified));

        tvPercent.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);

        btnChooseFile2.setVisibility(View.INVISIBLE);

        OtaSollavelActivity.Log.i(TAG, "flow1SettingModified: " + flow1SettingModified);
        OtaSollavelActivity.Log.i(TAG, "enteredSetting: " + enteredSetting);
        // Non-zero means an earlier connection stored the flag; recoverScreen then shows the
        // disconnected look and binds the service again.
        if (flow1SettingModified != 0 && !enteredSetting) {
            recoverScreen();
        } else if (enteredSetting) {
            Handler handler2 = new Handler(getActivity().getBaseContext().getMainLooper());
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    check3byteUUID();
                }
            });
            enteredSetting = false;
        }

        // onClickListener
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside modes 1 and 2, cancel just leaves the screen; during an OTA-service
                // update it writes the abort request on cmdChar instead.
                if (!(OTAmode==1||OTAmode==2)){
                getActivity().getSupportFragmentManager().popBackStack();

                }else{
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                }
            }
        });

        btnChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFileButtonClicked = true;
                Intent intent = new Intent(getActivity(), FileChooser.class);
                // To filter a specific kind of file(s)
                ArrayList<String> extension = new ArrayList<>();
                extension.add(".bin");
                extension.add(".BIN");

                // To pass the "ArrayList<String>" into an intent, call the method below
                intent.putStringArrayListExtra("filterFileExtension", extension);
                // Request code 0 lands in onActivityResult, which loads the chosen path into file
                // and filedata.
                startActivityForResult(intent, 0);
            }
        });

        // Stays disabled until the device check (the OTA loop result, showOTAuUID or
        // check3byteUUID) enables it.
        btnChooseFile.setEnabled(false);

        btnStartUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doStartUpdate();
            }
        });
    }

    /**
     * Starts the update through a disconnect cycle. It locks the buttons, marks the GATT client to
     * be closed on disconnect and writes the update-start request, whose response makes
     * onDataAvailable disconnect 600 ms later. onEnableUpdate runs the same steps.
     */
    private void reCheck(){
        startUpdatingFlag = true;

        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);
        closeGattConnectionFlag = true;

        cmdChar.setValue(Utils.Request_Update_Start());
        startButtonSetEnable(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        tvStatusBar.setText(R.string.master2slave);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Handles returning to the screen. If an update was running while paused and has finished, it
     * shows the pending result or failure dialog and returns. If no update was running but the
     * link dropped, it shows the pending reconnect dialog and returns. Otherwise it clears the
     * pause flags and, before an update has started, checks the chosen files again.
     */
    @Override
    public void onResume() {

        super.onResume();
        OtaSollavelActivity.Log.i(TAG, "[[[[onResume()]]]]");

        OtaSollavelActivity.Log.i(TAG, "fileChoosing: " + String.valueOf(fileChoosing));
        OtaSollavelActivity.Log.i(TAG, "pauseUpdating: " + String.valueOf(pauseUpdating));
        OtaSollavelActivity.Log.i(TAG, "startUpdatingFlag: " + String.valueOf(startUpdatingFlag));
        OtaSollavelActivity.Log.i(TAG, "reconnFailedNotifyTriggerPhase: " + reconnFailedNotifyTriggerPhase);


        //For notifying user the result
        if (pauseUpdating && startUpdatingFlag && !fileChoosing) {
            pauseUpdating = false;


            // Notifications posted while paused are removed, because their content is now shown as
            // a dialog.
            manager.cancelAll();
            if (OTAmode==1&&OneBinUpdateDone==1) {
                // When connected, saveLastFirmVerChkResult decides between the success and failure
                // dialog.
                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        if (procedureEndDialog.getTag() != null) {
                            procedureEndDialog.dismiss();
                            procedureEndDialog = null;
                        }
                    }

                    if (saveLastFirmVerChkResult) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_unsuccessfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    // Reset so the result is reported once.
                    OneBinUpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        // A procedure-end dialog that was never shown (null tag) is shown now,
                        // except when the reconnection-failure dialog is due to take its place.
                        if (procedureEndDialog.getTag() == null && (reconnFailedNotifyTriggerPhase != 2)) {
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }

                    // Phase 1 replaces the end dialog with the reset-Bluetooth dialog, whose
                    // dismiss turns the adapter off. Phase 2 shows the reconnection failure and
                    // leaves the screen on dismiss. Both set the phase back to 0.
                    switch (reconnFailedNotifyTriggerPhase) {
                        case 1:
                            if (procedureEndDialog != null) {
                                if (procedureEndDialog.getTag() != null) {
                                    procedureEndDialog.dismiss();
                                    procedureEndDialog = null;
                                }
                            }

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    bleService.getBleManager().getAdapter().disable();
                                }
                            }, R.string.reset_bt_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        case 2:
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    getActivity().onBackPressed();
                                }
                            }, R.string.reconnection_fail_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }else if(OTAmode==2&&UpdateDone==1) {
                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        if (procedureEndDialog.getTag() != null) {
                            procedureEndDialog.dismiss();
                            procedureEndDialog = null;
                        }
                    }

                    if (saveLastFirmVerChkResult) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_unsuccessfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    UpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        if (procedureEndDialog.getTag() == null && (reconnFailedNotifyTriggerPhase != 2)) {
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }

                    switch (reconnFailedNotifyTriggerPhase) {
                        case 1:
                            if (procedureEndDialog != null) {
                                if (procedureEndDialog.getTag() != null) {
                                    procedureEndDialog.dismiss();
                                    procedureEndDialog = null;
                                }
                            }

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    bleService.getBleManager().getAdapter().disable();
                                }
                            }, R.string.reset_bt_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        case 2:
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    getActivity().onBackPressed();
                                }
                            }, R.string.reconnection_fail_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        default:
                            break;
                    }
                }
                return;
            } else {
                pauseUpdating = false;
            }

        } else if (pauseUpdating && !startUpdatingFlag && !fileChoosing) {
            if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                switch (reconnFailedNotifyTriggerPhase) {
                    case 1: {
                        if (procedureEndDialog != null) {
                            if (procedureEndDialog.getTag() != null) {
                                procedureEndDialog.dismiss();
                                procedureEndDialog = null;
                            }
                        }

                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                bleService.getBleManager().getAdapter().disable();
                            }
                        }, R.string.reset_bt_notification, false)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                        reconnFailedNotifyTriggerPhase = 0;
                        break;
                    }
                    case 2: {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.reconnection_fail_notification, false)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }
                    reconnFailedNotifyTriggerPhase = 0;
                    break;
                    default:
                        break;
                }
                return;
            } else {
                pauseUpdating = false;
            }

        }

        fileChoosing = false;
        pauseUpdating = false;

        // to check the chosen files are still valid or not
        if (!startUpdatingFlag && !(UpdateDone==1) && isServiceDiscover) {
            pgbLoading.setVisibility(View.INVISIBLE);
            cdProgress.setVisibility(View.INVISIBLE);
            progressCdFlag=false;
            // Check the 3-byte UUID first
            if (OTAmode == 3) {
                check3byteUUID();
            }
            if (OTAmode == 1 ||OTAmode == 3) {
                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    // Disable START UPDATE button
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(0xFFFF0000);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }
            } else  if (OTAmode == 2){
                checkFile(file2, filedata2);
                if (FILE_CHECK_RESULT != 0) {
                    // Disable START UPDATE button
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(0xFFFF0000);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }

                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    // Disable START UPDATE button
                    startButtonSetEnable(false);
                    btnChooseFile2.setBackgroundColor(0xFFFF0000);
                } else {
                    btnChooseFile2.setBackgroundResource(R.drawable.border);
                }
            }
        }



    }


    /**
     * In paired HID mode nothing happens until the activity reports the HID connection. Otherwise
     * it registers the BLE receiver and binds BleService, and the binding leads to
     * onServiceConnected, which connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(OtaSollavelActivity.CONNECTION_MODE == OtaSollavelActivity.PAIRED_HID_CONNECTION_MODE){
            if(!OtaSollavelActivity.pairedHIDModeConnected){
                return;
            }
        }
        OtaSollavelActivity.Log.i(TAG, "[[[[onStart()]]]]");
        OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.enterOnce: " + OtaSollavelActivity.enterOnce);
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        Intent service = new Intent(getActivity(), BleService.class);
        getActivity().bindService(service, this, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();
    }
    private static final byte[] STATUS_1 = new byte[]{0x02, 0x00};
    private static int transmittingStatus;
    Thread checkOTAcmdThread;
    /**
     * Step the OTA-service procedure is in. Each response handler in onDataAvailable compares it
     * with the step it expects and reports a wrong procedure on a mismatch. It is static so
     * getTransmittingStatus can read it.
     */
    public static procedureStatus proStatus;
    /**
     * 10-second discovery timeout armed on the first connection; onServiceDiscovered cancels it.
     */
    public android.os.CountDownTimer discoverServiceCountDown;
    /**
     * Thread or Runnable that sends high-speed data; onDestroy drops the reference.
     */
    Thread dataTransferThread;


    /**
     * Request code 0 loads file, shown on btnChooseFile in modes 1 and 3 and on btnChooseFile2 in
     * mode 2. Request code 1 loads file2, shown on btnChooseFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OtaSollavelActivity.Log.i(TAG, "requestCode: " + Integer.toString(requestCode) + " resultCode: " + Integer.toString(resultCode));
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {  // for file choose button (single/dual mode)
            String strFileSelected = data.getStringExtra("fileSelected");
            if (OTAmode == 2) {
                btnChooseFile2.setText("File Name:" + strFileSelected);
            } else if (OTAmode == 1 || OTAmode == 3) {
                btnChooseFile.setText("File Name:" + strFileSelected);
            }
            file = new File(strFileSelected);
            // Reads the whole file on this thread; read returns an array of the file's length even
            // when opening fails.
            filedata = read(file);  // File loading takes time.
            if (filedata != null && filedata.length > 0) {
                // Hex dump for the log: each byte takes three characters ("%02X "), so 59
                // characters are the first 20 bytes without the last space. The second file's log
                // keeps 47 characters, the first 16 bytes.
                final StringBuilder stringBuilder = new StringBuilder(filedata.length);
                for (byte byteChar : filedata)
                    stringBuilder.append(String.format("%02X ", byteChar));
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " "
                        + stringBuilder.toString().substring(0, Math.min(59, stringBuilder.length())));
            }
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {   // for the second file choose request
            String strFileSelected = data.getStringExtra("fileSelected2");
            btnChooseFile.setText("File Name:" + strFileSelected);
            file2 = new File(strFileSelected);
            filedata2 = read(file2);
            if (filedata2 != null && filedata2.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(filedata2.length);
                for (byte byteChar : filedata2)
                    stringBuilder.append(String.format("%02X ", byteChar));
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " "
                        + stringBuilder.toString().substring(0, Math.min(47, stringBuilder.length())));
            }
        }
    }

    /**
     * Tears down in this order: stop the one-second tick, send the abort alert if a transfer was
     * part-way, stop queued data sends and the scanner, cancel the timers and clear the done
     * flags. It then disconnects in normal connection mode, unregisters and unbinds, releases the
     * wake lock and unregisters the end receiver.
     */
    @Override
    public void onDestroy() {
        OtaSollavelActivity.Log.i(TAG, "[[[[onDestroy()]]]]");
        onDestroyed = true;
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[2]speedModeCheckingStart = " + speedModeCheckingStart);
        timerTaskHandler.removeCallbacksAndMessages(null);
        // Progress strictly between 0 and max means the transfer was cut off; the alert is sent
        // only while connected (state 2).
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) { // When OTA is aborted, send a alert to SOC.
            OtaSollavelActivity.Log.i(TAG, "Update is aborted!");
            if (BleManager.connectionState == 2)
                vSendAbortAlert();
        }
        sendAllData.removeCallbacksAndMessages(null);
        if (dataTransferThread != null) {
            dataTransferThread.isInterrupted();
            dataTransferThread = null;
        }
        try {
            flw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.scanner.isScanning: " +
                OtaSollavelActivity.scanner.getScanningState());
        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        // Cancels the reconnect and timeout timers; onDestroyRemovingAllThread below also clears
        // the handlers.
        onConnectedRemovingThreads();
        if (UpdateDone == 1) UpdateDone = 0;
        if (OneBinUpdateDone == 1) OneBinUpdateDone = 0;
        BleLogMonitor.startRecoringFlag = false;
        continueOnDisconnectedProcedure = false;
        super.onDestroy();
        onDestroyRemovingAllThread();
        manager.cancelAll();
        OtaSollavelActivity.intoUpdate = false;
        OtaSollavelActivity.Log.i(TAG, "bleService != null: " + (bleService != null));
        // Disconnects only when connecting (1) or connected (2), and only in the normal connection
        // mode; other modes keep their link.
        if (bleService != null && (bleService.getBleManager().getState() == 2
                || bleService.getBleManager().getState() == 1) &&
                OtaSollavelActivity.CONNECTION_MODE == OtaSollavelActivity.NORMAL_CONNECTION_MODE) {
            bleService.getBleManager().disconnect();
        }
            // Registering just before unregistering makes unregisterReceiver valid even if the
            // receiver was not registered at this point, since unregistering an unknown receiver
            // throws; the bind before unbindService does the same for the service connection.
            getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
            getActivity().unregisterReceiver(bleActionsReceiver);

            Intent bleIntent = new Intent(this.getActivity(), BleService.class);
            this.getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);
            this.getActivity().unbindService(this);
        wl.release();
        getActivity().unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        OtaSollavelActivity.Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        OtaSollavelActivity.Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        OtaSollavelActivity.Log.i(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_update, menu);
        boolean startUpdatingFlag = this.startUpdatingFlag;
        OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public BleService getBleService() {
        return bleService;
    }

    /**
     * Called through the listener when the link is up. It records that a connection happened,
     * stops the reconnect machinery and the scanner, restores the connected look, sets the
     * discovery step and, on the first connection only, arms a 10-second discovery timeout. Later
     * connections are tagged as checkpoint 3 or 11, depending on which flow 1 stage came before.
     */
    @Override
    public void onConnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice connected");
        // onActivityCreated and onServiceConnected read setting_modified = 1 to know the device
        // was connected before.
        OtaSollavelActivity.editor.putInt(getString(R.string.setting_modified), 1);
        OtaSollavelActivity.editor.commit();
        serviceCheckComplete = false;
        if (connectionTimeoutDialog != null) connectionTimeoutDialog.dismiss();
        // Drops any high-speed sends queued before the disconnect.
        sendAllData.removeCallbacksAndMessages(null);

        startCountDownFlag = false;
        restartCountDownFlag = false;
        reconnFailedNotifyTriggerPhase = 0;
        onConnectedRemovingThreads();
        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        if (procedureEndDialog != null && !pauseUpdating) {
            procedureEndDialog.dismiss();
            procedureEndDialog = null;
        }
        imgConnect.setImageResource(R.drawable.connect_checkmark);
        tvStatusBar.setText("");
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        pgbProgress.setProgress(0);
        tvPercent.setVisibility(View.INVISIBLE);
        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        updateStatusBar(getActivity(), R.string.slave2master);
        if (isFirstConnect) {
            // Sends the discovery-timeout message from a separate thread; only the countdown's
            // onFinish below starts it.
            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            // Report a timeout if service discovery has not succeeded within 10 s
            if (!serviceDiscoverCountDownFlag) {
                // One interval of 10 s: onTick fires at the start and sets the flag, and onFinish
                // fires after 10 s. onServiceDiscovered cancels the timer, so reaching onFinish
                // means discovery was not reported in time. The dialog is shown only when the GATT
                // state is non-zero.
                discoverServiceCountDown = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long l) {
                        serviceDiscoverCountDownFlag = true;
                    }

                    @Override
                    public void onFinish() {
                        if (bleService.getBleManager().getGattState() != 0) {
                            if (onDestroyed == false) {
                                mthread.start();
                            } else OtaSollavelActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                        } else
                            OtaSollavelActivity.Log.i(TAG, "Discover successfully.");
                        serviceDiscoverCountDownFlag = false;
                    }
                }.start();
            }
            CHKPT1_F1_FISRT_CONNECTED = true;
            CHKPT1_F2_FISRT_CONNECTED = true;
            taggingPoints(procedureFlowString.get(0));
            isFirstConnect = false;
        }
        // A stored 0 becomes 1; the default of 4 leaves a missing preference untouched.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_connect_flag), 4) == 0) {
            OtaSollavelActivity.editor.putInt(getString(R.string.first_connect_flag), 1);
            OtaSollavelActivity.editor.commit();
        }
        // If flow 1's first disconnect came before this connection, it is the second connection
        // (list index 2); after the end of the bin, it is the third (index 10).
        if (CHKPT2_F1_FIRST_DISCONNECT) {
            CHKPT3_F1_SECOND_CONNECTED = true;
            taggingPoints(procedureFlowString.get(2));
        } else if (CHKPT9_F1_END_BIN) {
            CHKPT11_F1_THIRD_CONNECTED = true;
            taggingPoints(procedureFlowString.get(10));
        }
    }


    /**
     * Called when the link drops. It stops the command-indication thread, shows the disconnected
     * look, locks the buttons and closes the GATT client when closeGattConnectionFlag is set. It
     * also marks an interrupted transfer, starts the reconnect counter, and rebinds the service so
     * onServiceConnected runs again and takes the reconnect path.
     */
    @Override
    public void onDisconnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice disconnected");
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[3]speedModeCheckingStart = " + speedModeCheckingStart);
        // Nothing to update once the view is gone or the fragment is destroyed.
        if (this.getView() == null) return;
        if (onDestroyed == true) return;
        if (checkOTAcmdThread != null) {
            checkOTAcmdThread.interrupt();
            checkOTAcmdThread = null;
        }
        OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
        indicateEnabled = false;
        transmittingStatus = -1;
        proStatus = procedureStatus.Normal;
        imgConnect.setImageResource(R.drawable.connect_cross);
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        startButtonSetEnable(false);

        bleService.getBleManager().getGatt().getDevice().getBondState();
        if (closeGattConnectionFlag) {
            bleService.getBleManager().getGatt().close();
            bleService.getBleManager().setGattNull();
        }
        // Part-way progress marks an aborted transfer, which autoUpdate retries in mode 1 after
        // reconnecting.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            UpdatingAbortFlag = true;
            tvStatusBar.setText(getResources().getString(R.string.disconnected) + getResources().getString(R.string.update_unsuccessfully));
        } else {
            tvStatusBar.setText(R.string.disconnected);
            // In mode 2 with status 0 or 1, the status bar reads "Prepare to Update" instead of
            // just disconnected.
            if (OTAmode == 2) {
                if (Arrays.equals(OTAstatus, STATUS_0) || Arrays.equals(OTAstatus, STATUS_1))
                    tvStatusBar.setText("Prepare to Update");
            }
        }
        if (!startCountDownFlag) {
            startCountDownFlag = true;
            disconnectedCountDownTimer = 0;
        }
        // Read by onServiceConnected to reconnect through the scan timers rather than a direct
        // connect.
        continueOnDisconnectedProcedure = true; // for the disconnection/reconnection procedure
        // Register-then-unregister and bind-then-unbind drop the old registration and binding
        // without throwing. After a one-second pause on this thread both are made again, and the
        // new binding calls onServiceConnected.
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);
        Intent bleIntent = new Intent(this.getActivity(), BleService.class);
        this.getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);
        this.getActivity().unbindService(this);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        this.getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);
    }
    private final static UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    /**
     * Standard GATT Characteristic User Description descriptor (0x2901); its value is compared
     * with the expected byte arrays below to recognize each OTA characteristic.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Service whose presence sets THREE_BYTE_EXIST; its UUID_3BYTE_USER_APP_OTA characteristic is
     * read when both services exist.
     */
    private final static UUID UUID_3BYTE = UUID.fromString("0000fec0-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000fec3-0000-1000-8000-00805f9b34fb");
    /**
     * Expected user-description value of the OTA data characteristic; checkOTAdata moves on to the
     * status check only when the descriptor equals it byte for byte.
     */
    private static final byte[] OTA_DATA = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x44, 0x41, 0x54, 0x41};
    /**
     * Expected user-description value of the OTA command characteristic, compared in checkOTAcmd.
     */
    private static final byte[] OTA_CMD = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x43, 0x4D, 0x44};
    /**
     * Value of the 3-byte service characteristic that makes the app offer the choice between OTA
     * and 3-byte mode.
     */
    private static final byte[] USER_APP_OTA = new byte[]{0x55, 0x53, 0x45, 0x52, 0x5F, 0x41, 0x50, 0x50, 0x5F, 0x4F, 0x54, 0x41};
    /**
     * Status under which mode 2 sends file2 as the file.
     */
    private static final byte[] STATUS_2 = new byte[]{0x02, 0x01};
    private Thread tFlowCheckingThread;

    /**
     * Called when services are found. It cancels the discovery timeout and posts
     * tFlowCheckingThread, which waits for the binding and then looks up the OTA and 3-byte
     * services to decide which check chain to start.
     */
    @Override
    public void onServiceDiscovered() {
        OtaSollavelActivity.Log.i(TAG, "onServiceDiscovered");

        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            // Nulled so onConnectedRemovingThreads and onDestroyRemovingAllThread skip it.
            discoverServiceCountDown = null;
        }
        isServiceDiscover = true;
        if (serviceDiscoveryTimeoutDialog != null) serviceDiscoveryTimeoutDialog.dismiss();

        transmittingStatus = 8;
        proStatus = procedureStatus.ServiceFound;
        updateStatusBar(getActivity(), R.string.master2slave);

        // On the first discovery the file buttons stay locked until a mode has been chosen.
        if (OTAmode == 0)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                }
            });

        /** Wait for the service binding, then look up the OTA and 3-byte services */
        tFlowCheckingThread = new Thread(new Runnable() {
            // Executed through hAutoUpdateProcess.post, so this run() is on that Handler's thread,
            // not a new one; the wait loop below holds that thread until ServConnFlag is set.
            @Override
            public void run() {
                int count = 0;

                // Polls every 50 ms; count is used only in the log.
                while (!ServConnFlag) {
                    try {
                        OtaSollavelActivity.Log.i(TAG, "Wait to bind service... (" + count + ")");
                        Thread.sleep(50);
                        count++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Checks every discovered service; both flags can end up true.
                for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
                    if (((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid().equals(UUID_OTA)) {
                        OtaSollavelActivity.Log.i(TAG, "OTA service exist, UUID: "
                                + ((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid());
                        OTA_EXIST = true;
                    }
                    if (((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid().equals(UUID_3BYTE)) {
                        OtaSollavelActivity.Log.i(TAG, "3Byte service exist, UUID: "
                                + ((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid());
                        THREE_BYTE_EXIST = true;
                    }
                }

                // Null when the service is missing, so only the branches that checked the matching
                // flag use these.
                final BluetoothGattService bleGattOTAService = OTA_EXIST ? bleService.getBleManager().getSupportedGattService(UUID_OTA) : null;
                final BluetoothGattCharacteristic cha3ByteUserOTA = THREE_BYTE_EXIST ? bleService.getBleManager().getSupportedGattService(UUID_3BYTE).getCharacteristic(UUID_3BYTE_USER_APP_OTA) : null;
                // Mode 0 means the first discovery. The OTA service alone starts the OTA check
                // chain and autoUpdateThread, the 3-byte service alone goes to check3byteUUID, and
                // with both the 3-byte characteristic is read to see whether the user should
                // choose.
                if (OTAmode == 0) {
                    OtaSollavelActivity.Log.i(TAG, "OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                    if (OTA_EXIST && !THREE_BYTE_EXIST) {
                        new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                            public void run() {
                                OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                checkOTAdata(bleGattOTAService);
                            }
                        });
                        // Here autoUpdateThread is started directly. The other branches run its
                        // run() on a new Thread that wraps it, so it also stays off the main
                        // looper.
                        autoUpdateThread.start();
                    } else if (!OTA_EXIST && THREE_BYTE_EXIST)
                        check3byteUUID();
                    else if (OTA_EXIST && THREE_BYTE_EXIST)
                        bleService.getBleManager().readCharacteristic(cha3ByteUserOTA, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int state) {
                                // Only this exact value offers the choice; any other value goes
                                // straight to the 3-byte check.
                                if (Arrays.equals(characteristic.getValue(), USER_APP_OTA))
                                    ChooseOTAModeDialog.newInstance(new ChooseOTAModeDialog.onClickListener() {
                                        @Override
                                        public void OTAMode() {
                                            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                                    checkOTAdata(bleGattOTAService);
                                                }
                                            });
                                            new Thread(autoUpdateThread).start();
                                        }

                                        @Override
                                        public void ThreeByteMode() {
                                            check3byteUUID();
                                        }
                                    }).show(getActivity().getFragmentManager(), ChooseOTAModeDialog.TAG);
                                else
                                    check3byteUUID();
                            }
                        });
                } else if (OTAmode == 1 || OTAmode == 2) {
                    new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                        public void run() {
                            OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                            checkOTAdata(bleGattOTAService);
                        }
                    });
                    new Thread(autoUpdateThread).start();
                } else if (OTAmode == 3)
                    check3byteUUID();
            }
        });
        // Posted, not started, so run() executes on hAutoUpdateProcess's thread.
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }

    /**
     * First link of the OTA check chain. It reads the user description of the data characteristic
     * and, if it matches OTA_DATA, continues with checkOTAstatus. A wrong value or a missing
     * characteristic falls back to the 3-byte check, and a failed read is retried by calling this
     * method again.
     */
    private void checkOTAdata(BluetoothGattService bleGattOTAService) {
        final BluetoothGattService serviceOTA = bleGattOTAService;
        BluetoothGattCharacteristic characteristicOTAdata = bleGattOTAService
                .getCharacteristic(UUID_OTA_DATA);
        if (characteristicOTAdata != null) {
            if (characteristicOTAdata.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null)
                bleService.getBleManager().readDescriptor(
                        characteristicOTAdata.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                            @Override
                            public void callBack(BluetoothGattDescriptor descriptor, int state) {
                                if (state == BluetoothGatt.GATT_SUCCESS) {
                                    String strOTAdata = "";
                                    // Builds a hex string for the log; Integer.toHexString widens
                                    // negative bytes, so 0xFA prints as FFFFFFFA.
                                    for (int count = 0; count < (descriptor.getValue().length); count++)
                                        strOTAdata += Integer.toHexString(descriptor.getValue()[count]).toUpperCase() + " ";
                                    OtaSollavelActivity.Log.i(TAG, "OTA DATA Descriptor: " + strOTAdata);

                                    if (Arrays.equals(descriptor.getValue(), OTA_DATA))
                                        checkOTAstatus(serviceOTA);
                                    else
                                        check3byteUUID();
                                } else checkOTAdata(serviceOTA);
                            }
                        });
            else {
                OtaSollavelActivity.Log.i(TAG, "descriptor \"OTA_DATA\" not found!!");
                OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: true");
                // Without the descriptor the chain stops here with an error dialog.
                indicateEnabled = true;
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }

            // Written right after the read request, before its callback, so the status bar shows
            // the device-to-app step while waiting.
            if (!onDestroyed) updateStatusBar(getActivity(), R.string.slave2master);
        } else check3byteUUID();
    }

    /**
     * Second part of the OTA chain. It sets OTAmode to 1 before the read, then reads the command
     * characteristic's user description. On a match, a worker thread enables indications and waits
     * until BleManager reports the enable complete. It then either finishes the check here or
     * passes on to checkErrorStatus when an error-status characteristic exists.
     */
    private void checkOTAcmd(BluetoothGattService bleGattOTAService) {
        final BluetoothGattService serviceOTA = bleGattOTAService;
        final BluetoothGattCharacteristic characteristicOTAcmd = bleGattOTAService
                .getCharacteristic(UUID_OTA_CMD);

        if (characteristicOTAcmd != null) {
            if (characteristicOTAcmd.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null) {
                // Set synchronously before the asynchronous read starts, so a caller that wants
                // mode 2 has to assign it after this call returns.
                OTAmode = 1;
                bleService.getBleManager().readDescriptor(
                        characteristicOTAcmd.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                            @Override
                            public void callBack(final BluetoothGattDescriptor descriptor, final int status) {
                                OtaSollavelActivity.Log.i(TAG, "checkOTAcmd enable indication status: " + status);

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    if (Arrays.equals(descriptor.getValue(), OTA_CMD)) {
                                        String strDescValue = "";
                                        for (int count = 0; count < (descriptor.getValue().length); count++)
                                            strDescValue += Integer.toHexString(descriptor.getValue()[count])
                                                    .toUpperCase() + " ";
                                        OtaSollavelActivity.Log.i(TAG, "OTA CMD Descriptor: " + strDescValue);

                                        // Cleared before the enable attempts; the wait loop below
                                        // polls it until it is set again.
                                        bleService.getBleManager().resetIndicateEnableCompleteFlag();
                                        checkOTAcmdThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Try to enable the indication up to 10 times
                                                int remax = 10;
                                                // The single & evaluates both sides, so
                                                // indicateCharacteristic is called once more when
                                                // remax has reached 0: up to 11 calls, with a 50 ms
                                                // pause after each of the first 10 failures.
                                                while (!bleService.getBleManager().indicateCharacteristic(characteristicOTAcmd) & remax > 0) {
                                                    remax--;
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // Polls every 50 ms with no limit until the enable
                                                // completes.
                                                while (!(bleService.getBleManager().getIndicateEnalbeCompleteFlag())) {
                                                    OtaSollavelActivity.Log.i(TAG, "Waiting for enable indication");
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                BluetoothGattCharacteristic errorStatusChar = serviceOTA.getCharacteristic(UUID_DATA_ERROR_STATUS);

                                                OtaSollavelActivity.Log.i(TAG, "errorStatusChar==null: " + (errorStatusChar == null));
                                                // Without an error-status characteristic the check
                                                // finishes here. The flow type decides the
                                                // notification title and checkpoint tags, then the
                                                // UUID labels are shown and serviceCheckComplete
                                                // releases autoUpdateThread.
                                                if (errorStatusChar == null) {
                                                    proStatus = procedureStatus.Normal;
                                                    updateStatusBar(getActivity(), R.string.master2slave);

                                                    transmittingStatus = -1;

                                                    /** tagging OTA update points */
                                                    if (!hasStatus) {
                                                        OtaSollavelActivity.Log.i(TAG, "(checkOTAcmd)Flow type: OTA_FLOW1");
                                                        builder.setContentTitle(getResources().getText(R.string.notification_title));
                                                        printFlow1ProcedureResult();
                                                        if (!pFSsetted) {
                                                            initialProcedureTagFlow1();
                                                            pFSsetted = true;
                                                        }
                                                    } else {
                                                        OtaSollavelActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                                        if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                            builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                                        } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                            builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                                        }
                                                        if (!pFSsetted) {
                                                            initialProcedureTagFlow2();
                                                            pFSsetted = true;
                                                        }
                                                        // STATUS_1 tags the second connection (index 2),
                                                        // STATUS_2 the third (index 10), and after the App
                                                        // file's end, the fourth (index 13).
                                                        if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                            CHKPT3_F2_SECOND_CONNECTED = true;
                                                            taggingPoints(procedureFlowString.get(2));
                                                        } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                            CHKPT11_F2_THIRD_CONNECTED = true;
                                                            taggingPoints(procedureFlowString.get(10));
                                                        } else if (CHKPT12_F2_APP_END_BIN) {
                                                            CHKPT14_F2_FOURTH_CONNECTED = true;
                                                            taggingPoints(procedureFlowString.get(13));
                                                        }
                                                        printFlow2ProcedureResult();
                                                    }

                                                    showOTAuUID();
                                                    getActivity().invalidateOptionsMenu();

                                                    // Releases autoUpdateThread's first wait.
                                                    serviceCheckComplete = true; //check end
                                                } else {
                                                    checkErrorStatus(serviceOTA);
                                                }
                                            }
                                        });
                                        checkOTAcmdThread.start();
                                    } else
                                        check3byteUUID();
                                } else checkOTAcmd(serviceOTA);
                            }
                        });
            } else {
                OtaSollavelActivity.Log.i(TAG, "descriptor \"OTA_CMD\" not found!!");
                OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: true");
                indicateEnabled = true;
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }

            updateStatusBar(getActivity(), R.string.slave2master);
        } else check3byteUUID();
    }
    private final static UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    private static final byte[] OTA_STATUS = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};
    private static final byte[] DATA_ERROR_STATUS = new byte[]{0x44, 0x41, 0x54, 0x41, 0x5F, 0x45, 0x52, 0x52, 0x4F, 0x52, 0x5F, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};

    /**
     * Reads the user description of the status characteristic. When it names OTA_STATUS, it reads
     * the status value itself, switches to flow 2 and stores the status in OTAstatus. A missing
     * characteristic or another description keeps flow 1, and failed reads retry by calling this
     * method again.
     */
    private void checkOTAstatus(final BluetoothGattService service){
        final BluetoothGattCharacteristic statusChar = service.getCharacteristic(UUID_OTA_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Status exist: " + (statusChar != null));
        if(statusChar != null){
            BluetoothGattDescriptor status = statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            bleService.getBleManager().readDescriptor(status, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    byte[] Data;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Data = des.getValue();
                        if (java.util.Arrays.equals(Data, OTA_STATUS)) {
                            bleService.getBleManager().readCharacteristic(statusChar, new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic c, int status) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        hasStatus = true;
                                        // checkOTAcmd sets OTAmode to 1 before returning, so
                                        // OTAmode = 2 comes after the call to leave mode 2 in
                                        // place.
                                        checkOTAcmd(service);
                                        OTAmode = 2;
                                        // Logs the first two bytes; SecAction and autoUpdate
                                        // compare this status with STATUS_0, STATUS_1 and
                                        // STATUS_2.
                                        OTAstatus = c.getValue();
                                        OtaSollavelActivity.Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
                                    } else checkOTAstatus(service);
                                }
                            });
                        } else {
                            OtaSollavelActivity.Log.i(TAG, "Service contain status but is not OTA_STATUS");
                            OTAmode = 1;
                            checkOTAcmd(service);
                        }
                    } else checkOTAstatus(service);
                }
            });
            // Written while the descriptor read is pending.
            updateStatusBar(getActivity(), R.string.slave2master);
        } else{
            OTAmode = 1;
            checkOTAcmd(service);
        }
    }

    /**
     * Last link of the chain when the device has the error-status characteristic. It checks the
     * characteristic's user description, sets hasErrorStatus and enables its notifications, and
     * the enable callback then finishes the service check the same way checkOTAcmd does.
     */
    private void checkErrorStatus(BluetoothGattService service){
        final BluetoothGattCharacteristic dataErrorStatusChar = service.getCharacteristic(UUID_DATA_ERROR_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Error status exist: " + (dataErrorStatusChar != null));
        if(dataErrorStatusChar != null){
            BluetoothGattDescriptor status = dataErrorStatusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            bleService.getBleManager().readDescriptor(status, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    OtaSollavelActivity.Log.i(TAG, "ErrorStatus read status: " + status);
                    if (status == BluetoothGatt.GATT_SUCCESS){
                        byte[] Data = des.getValue();
                        if (Arrays.equals(Data, DATA_ERROR_STATUS)) {
                            // With SPEED_MODE not 0, this makes the high-speed response request
                            // notification disable, and makes the start response stream the data
                            // from a thread.
                            hasErrorStatus = true;
                            OtaSollavelActivity.Log.i(TAG, "checkErrorStatus read value callback");
                            String descriptor = "";
                            for (int i = 0; i < des.getValue().length; i++) {
                                descriptor = descriptor + Integer.toHexString(des.getValue()[i]).toUpperCase() + " ";
                            }
                            OtaSollavelActivity.Log.i(TAG, "OTA ErrorStatus Descriptor: " + descriptor);
                            bleService.getBleManager().resetNotifyEnableCompleteFlag();
                            bleService.getBleManager().notifyCharacteristic(dataErrorStatusChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor des, int status) {
                                    byte[] Data = des.getValue();
                                    //set notification enable
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        if (Data.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                            OtaSollavelActivity.Log.i(TAG, "checkErrorStatus notify enable callback");
                                            proStatus = procedureStatus.Normal;
                                            updateStatusBar(getActivity(), R.string.master2slave);
                                            transmittingStatus = -1;
                                            if(!hasStatus){
                                                OtaSollavelActivity.Log.i(TAG,"(checkErrorStatus)Flow type: OTA_FLOW1");
                                                builder.setContentTitle(getResources().getText(R.string.notification_title));
                                                printFlow1ProcedureResult();
                                                if (!pFSsetted) {
                                                    initialProcedureTagFlow1();
                                                    pFSsetted = true;
                                                }
                                            } else {
                                                OtaSollavelActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                                if (Arrays.equals(OTAstatus, STATUS_1))
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                                else if (Arrays.equals(OTAstatus, STATUS_2))
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                                if (!pFSsetted) {
                                                    initialProcedureTagFlow2();
                                                    pFSsetted = true;
                                                }
                                                if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                    CHKPT3_F2_SECOND_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(2));
                                                } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                    CHKPT11_F2_THIRD_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(10));
                                                } else if (CHKPT12_F2_APP_END_BIN) {
                                                    CHKPT14_F2_FOURTH_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(13));
                                                }
                                                printFlow2ProcedureResult();
                                            }
                                            showOTAuUID();
                                            getActivity().invalidateOptionsMenu();
                                            serviceCheckComplete = true;
                                            OtaSollavelActivity.Log.i(TAG, "set serviceCheckComplete: " + serviceCheckComplete);
                                        }
                                    }
                                }
                            });
                        }
                    }else checkErrorStatus(service);
                }
            });
        }
    }

    /**
     * Runs on autoUpdateThread for mode 1. If the first disconnect was already done, it restores
     * the saved file path. If an update finished (OneBinUpdateDone, or the stored updating_result,
     * which defaults to 1), it asks the device for its firmware version so the response handler
     * can judge the result.
     */
    private void FirAction(){
        if(OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag), 0) == 1)
            initialChooseFileBtnText(1);
        long updatingResult = OtaSollavelActivity.sharedPref.getInt(getString(R.string.updating_result), 1);
        OtaSollavelActivity.Log.i(TAG, "Setting modified: " + String.valueOf(updatingResult));
        if(OneBinUpdateDone == 1 || updatingResult == 1) {
            OtaSollavelActivity.Log.i(TAG, "Update has Completed, show message.");
            BluetoothGattCharacteristic otaCommand = bleService.getBleManager().getSupportedGattService(UUID_OTA)
                    .getCharacteristic(UUID_OTA_CMD);
            otaCommand.setValue(Utils.Request_Firmware_Version());
            otaCommand.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            bleService.getBleManager().writeCharacteristic(otaCommand);
            // FirmVerChk is the step the firmware response handler expects; with OneBinUpdateDone
            // set, that handler reports success or failure instead of continuing.
            proStatus = procedureStatus.FirmVerChk;
        }
    }

    /**
     * Mode 2 screen setup, run on the UI thread with the status read from the device. It rewires
     * the buttons so btnChooseFile picks file2 (request 1, FileChooser2) and btnChooseFile2 picks
     * file (request 0). Then it acts on the status: STATUS_0 starts fresh or checks a finished
     * update, and STATUS_1 or STATUS_2 continues when both files are known or shows an abort
     * dialog otherwise.
     */
    private void SecAction(final byte[] status) {
        if(getActivity() != null)
        getActivity().runOnUiThread(new Runnable()
        { @Override
            public void run() {

                btnChooseFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseFileButtonClicked = true;
                        Intent intent = new Intent(getActivity(), FileChooser2.class);
                        ArrayList<String> filterFileExtension2 = new ArrayList<String>();
                        filterFileExtension2.add(".bin");
                        filterFileExtension2.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension2", filterFileExtension2);
                        startActivityForResult(intent, 1);
                    }
                });
                btnChooseFile2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseFileButtonClicked = true;
                        Intent intent = new Intent(getActivity(), FileChooser.class);
                        ArrayList<String> filterFileExtension = new ArrayList<String>();
                        filterFileExtension.add(".bin");
                        filterFileExtension.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension", filterFileExtension);
                        startActivityForResult(intent, 0);
                    }
                });
                btnChooseFile2.setVisibility(View.VISIBLE);

                // Status 0 with UpdateDone set requests the firmware version for the result check.
                if(Arrays.equals(status, STATUS_0)) {
                    if(UpdateDone == 1) {
                        OtaSollavelActivity.Log.i(TAG,"[1]btnChooseFile.setEnabled(true)");
                        OtaSollavelActivity.Log.i(TAG,"[A]btnStartUpdate.setEnabled(true)");
                        // Through startButtonSetEnable, enabling the start button also loads
                        // ota_doc_url and calls doStartUpdate, unless the end broadcast has
                        // arrived.
                        startButtonSetEnable(true);
                        btnChooseFile.setEnabled(true);
                        btnChooseFile2.setEnabled(true);
                        BluetoothGattCharacteristic otaCommand = bleService.getBleManager().getSupportedGattService(UUID_OTA)
                                .getCharacteristic(UUID_OTA_CMD);
                        otaCommand.setValue(Utils.Request_Firmware_Version());
                        otaCommand.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        bleService.getBleManager().writeCharacteristic(otaCommand);
                        proStatus = procedureStatus.FirmVerChk;
                    }
                    // At status 0, files selected without a finished update show the incomplete
                    // dialog; otherwise the start button is enabled and both buttons get their
                    // saved paths.
                    if(UpdateDone == 0 && (file1HasBeenSelected || file2HasBeenSelected)){
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                            }
                            }, R.string.update_incompletely, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else {
                        startButtonSetEnable(true);
                        initialChooseFileBtnText(1);
                        initialChooseFileBtnText(2);
                    }
                }
                // The second test reads the field OTAstatus, which autoUpdateThread passes in as
                // status, so both tests check the same value here.
                if(Arrays.equals(status, STATUS_1) || Arrays.equals(OTAstatus, STATUS_2)) {
                    if(Arrays.equals(status, STATUS_1)) {  // device is running lib
                        // With both files known, the button shows the Lib file loading; otherwise
                        // the screen resets and the lib_abort dialog shows.
                        if(file1HasBeenSelected && file2HasBeenSelected)
                            btnChooseFile2.setText("loading Lib.bin");
                        else {
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                            btnChooseFile.setEnabled(false);
                            btnChooseFile2.setEnabled(false);
                            startButtonSetEnable(true);
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, R.string.lib_abort, true)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                    if(Arrays.equals(status, STATUS_2)) {  // device is running app
                        // With both files known, the Lib button shows done and the App file loads
                        // next; otherwise the app_abort dialog shows.
                        if(file1HasBeenSelected && file2HasBeenSelected) {
                            btnChooseFile2.setText("done");
                            btnChooseFile.setText("loading App.bin");
                        }
                        else{
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                            OtaSollavelActivity.Log.i(TAG,"(SecAction)lock two chooseFileBtn");
                            btnChooseFile.setEnabled(false);
                            btnChooseFile2.setEnabled(false);
                            btnStartUpdate.setEnabled(true);
                            startButtonSetEnable(true);
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, R.string.app_abort, true)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                }
            }
        });
    }
    private String CodeType;
    private BluetoothGattCharacteristic writeCodeChar;
    private byte[] currentAddress;

    /**
     * Mode 3 screen setup from check3byteUUID. It restores the saved file path and, if a 3-byte
     * update finished, reports it as a dialog in the foreground (clearing ThreeByteUpdateDone) or
     * as a notification while paused.
     */
    private void ThreeByteAction(){
        this.initialChooseFileBtnText(1);
        if (ThreeByteUpdateDone == 1){
            startUpdatingFlag = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(R.string.update_successfully);
                    OtaSollavelActivity.Log.i(TAG,"pauseUpdating: " + pauseUpdating);
                    if(!pauseUpdating){
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        // Cleared here only on the dialog path; while paused the flag stays 1.
                        ThreeByteUpdateDone=0;
                    }else{
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        manager.notify(1,notification);
                    }
                    endTag();
                }
            });
        }
    }

    /**
     * Shows the OTA UUIDs in short form: "0000feba-..." split at "-" gives "0000feba", and
     * substring(4) gives "feba". It also enables start when a status-0 device has had its first
     * disconnect, hides the loading widgets and sets screenSettingComplete for autoUpdateThread.
     */
    private void showOTAuUID(){
        OtaSollavelActivity.Log.i(TAG,"Show Uuid");
        OtaSollavelActivity.Log.i(TAG,"(getActivity() != null: " + (getActivity() != null));
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvService.setText("OTA Service ID:"+UUID_OTA.toString().split("-")[0].substring(4));
                    tvResp.setText("OTA_CMD ID:"+UUID_OTA_CMD.toString().split("-")[0].substring(4));
                    tvWrite.setText("OTA_DATA ID:"+UUID_OTA_DATA.toString().split("-")[0].substring(4));

                    OtaSollavelActivity.Log.i(TAG, "Arrays.equals(OTAstatus,STATUS_0): " + (Arrays.equals(OTAstatus, STATUS_0)));
                    if(Arrays.equals(OTAstatus, STATUS_0)){
                        // autoUpdate sets the first_disconnect_flag preference before the OTA loop
                        // request; 1 here means that step is done.
                        int sent0B00 = OtaSollavelActivity.sharedPref.getInt(OtaSollavelStartUpdate.this.getString(R.string.first_disconnect_flag),0);
                        OtaSollavelActivity.Log.i(TAG,"sent0B00: " + sent0B00);
                        if(sent0B00 == 1){
                            OtaSollavelActivity.Log.i(TAG,"[B]btnStartUpdate.setEnabled(true)");
                            // Enabling start also begins the update, through startButtonSetEnable.
                            startButtonSetEnable(true);
                        }
                    }
                    pgbLoading.setVisibility(View.INVISIBLE);
                    cdProgress.setVisibility(View.INVISIBLE);
                    progressCdFlag = false;
                    screenSettingComplete = true;
                }
            });
        }
    }

    /**
     * Chooses what to do after the service check; it runs from autoUpdateThread or is posted by
     * check3byteUUID. Mode 2 with status 1 or 2 and both files known resumes by sending the
     * customer version request, and mode 2 without files unlocks both file buttons. Mode 1 sends
     * the OTA loop request on the first run or else enables the file button, and an aborted mode 1
     * transfer restarts. Mode 3 with a file sends the start request once notifications are on.
     */
    public void autoUpdate(){
        OtaSollavelActivity.Log.i(TAG,"Enter autoUpdate()");
        if ((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) && file1HasBeenSelected && file2HasBeenSelected){
            if (Arrays.equals(OTAstatus,STATUS_2)){
                // With STATUS_2, the App file chosen as file2 becomes file, the one checked and
                // sent.
                file =  file2;
                filedata = filedata2;
            }
            // checkFile resets the progress and rebuilds the block table for this file before the
            // first request.
            checkFile(file, filedata);
            cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            // A failed write is only logged; no response follows then, and the step stays
            // CusVerChk.
            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                OtaSollavelActivity.Log.i(TAG, "Write first command: successful");
            }else{
                OtaSollavelActivity.Log.i(TAG, "Write first command: failed");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG,"Set sprogress");
                    // Progress counts one step per request and chunk; checkFile sets the maximum.
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100))) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress()+1);
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }else if ((OTAmode == 2) && !file1HasBeenSelected && !file2HasBeenSelected){
            OtaSollavelActivity.Log.i(TAG,"Program will resend 0x0900 first");
            SentZNZZOnFLOW2=true;
            OtaSollavelActivity.Log.i(TAG,"(autoUpdate)unlock two chooseFileBtn");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG,"[2]btnChooseFile.setEnabled(true)");
                    btnChooseFile.setEnabled(true);
                    btnChooseFile2.setEnabled(true);
                }
            });
        }
        SentZNZZOnFLOW1 = OtaSollavelActivity.sharedPref.getInt(OtaSollavelStartUpdate.this.getString(R.string.first_disconnect_flag),0);
        OtaSollavelActivity.Log.i(TAG,"SentZNZZOnFLOW1: "+SentZNZZOnFLOW1);
        // First mode 1 run: the preference is stored as 1 so later runs take the branch below,
        // then the OTA loop request is posted after one second.
        if ((OTAmode == 1) && (SentZNZZOnFLOW1==0)  && !UpdatingAbortFlag){
            OtaSollavelActivity.Log.i(TAG,"Initialize FLOW1 and send disconnect request after 1 sec.");
            OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag),1);
            OtaSollavelActivity.editor.commit();
            proStatus = procedureStatus.FirstOTALoopCheck;
            // CountDownTimer and new Handler() need a Looper on the calling thread, so this worker
            // prepares one. Looper.loop() then runs that loop and returns only after the looper
            // quits, so the checks after this branch do not run on this path.
            Looper.prepare();
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    // The OTA loop request is posted to this worker's own Looper; its response
                    // during FirstOTALoopCheck marks the loop as supported.
                    new Handler().post(tRequestOTALoop);
                }
            }.start();
            Looper.loop();
        }else if ((OTAmode == 1) && (SentZNZZOnFLOW1==1)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG,"[3]btnChooseFile.setEnabled(true)");
                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }
            });
        }

        OtaSollavelActivity.Log.i(TAG,"OTAmode: "+OTAmode+", file1HasBeenSelected: "+file1HasBeenSelected);
        // This check is independent of the branches above. In OTAmode 1 with a file chosen and an
        // aborted update, the transfer restarts from the customer version request and clears the
        // abort flag. This thread runs beside the UI thread, whose start button may already have
        // started the transfer; that one is not started again.
        if (OTAmode == 1 && file1HasBeenSelected && UpdatingAbortFlag){
            OtaSollavelActivity.Log.i(TAG,"Updating has aborted, retry again.");
            UpdatingAbortFlag=false;
            checkFile(file, filedata);
            cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                OtaSollavelActivity.Log.i(TAG, "Write first command: successful");
            }else{
                OtaSollavelActivity.Log.i(TAG, "Write first command: failed");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100))) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress()+1);
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    btnChooseFile.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }

        // Mode 3 needs a file accepted by doStartUpdate; CodeType from checkFile selects the
        // request format.
        if (OTAmode == 3){
            if (file1HasBeenSelected){
                btnChooseFile.setEnabled(false);
                btnChooseFile2.setEnabled(false);
                OtaSollavelActivity.Log.i(TAG,"Device is 3bytes or 7bytes");
                UuidManager uuidManager = new UuidManager(getActivity());
                Uuid uuid = uuidManager.get();
                BluetoothGattService service = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
                writeCodeChar = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

                // Code types 00000000 and 00000001 use the 3-byte start request; 00000100 and
                // 00000101 use the 7-byte one, built from header bytes 0 to 3 of the file.
                if (CodeType.equals("00000000") || CodeType.equals("00000001")){
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                }else if (CodeType.equals("00000100") || CodeType.equals("00000101")){

                    final byte[] tempUpdateVersion = new byte[2];
                    tempUpdateVersion[0] = filedata[1];
                    tempUpdateVersion[1] = filedata[2];
                    final byte tempUpdateFileCode = filedata[3];
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],tempUpdateVersion,tempUpdateFileCode));
                }
                writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                BluetoothGattCharacteristic respChar = service.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
                // The start request is written in the callback, after notifications on the
                // response characteristic are enabled.
                bleService.getBleManager().notifyCharacteristic(respChar,true,new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        proStatus = procedureStatus.DataTransferring;
                        bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    }
                });
                tvStatusBar.setText(R.string.master2slave);
                startButtonSetEnable(false);
                tvPercent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The only place pauseUpdating is set; from here on results go to notifications until
     * onResume.
     */
    @Override
    public void onPause() {
        OtaSollavelActivity.Log.i(TAG,"[[[onPause()]]]");
        super.onPause();
        pauseUpdating = true;
    }
    /**
     * Set by checkErrorStatus when the device has the error-status characteristic, cleared by the
     * high-speed response when SPEED_MODE is 0, and reset by initialVariables.
     */
    public static boolean hasErrorStatus = false;
    /**
     * Write position in otaWriteMatchingData_Host; checkFile resets it to 0, and each sent 16-byte
     * chunk advances it by 16.
     */
    public static int otaDataIndex_Host = 0;
    /**
     * Buffer of the file's length, allocated in checkFile and saved as the "_on.dat" file when a
     * mode 1 transfer ends.
     */
    public static byte[] otaWriteMatchingData_Controller;
    /**
     * Copy of each chunk in send order; saved as the "_wr.dat" file after a mode 1 transfer.
     */
    private byte[] otaWriteMatchingData_Host;
    public static int ThreeByteUpdateDone = 0;   //0: 3Bytes OTA not finish or fail. 1: 3 Bytes OTA finish.
    private int SPEED_MODE = 0;    //0: default
    /**
     * Packet number in mode 3, starting at 1 after checkFile. It is converted to a hex address of
     * threeByteBinSize digits for each data request and advanced on each matching data response.
     */
    private int counter_3Bytes = 0;
    private BluetoothGattCharacteristic dataChar;
    /**
     * nanoTime stamps around the data transfer; their difference divided by 1e9 is logged as
     * seconds when the procedure ends.
     */
    long UpdatingEndTime;
    long UpdatingStartTime;
    /**
     * Number of blocks, from header bytes 16 to 19; the transfer is finished when currentBlock
     * reaches it.
     */
    private long blockSize;
    /**
     * Index of the block being sent; 0 after checkFile and advanced after each finish response.
     */
    private int currentBlock;
    /**
     * Next file offset to copy from. The start response sets it to a block's start, and each chunk
     * moves it 16 bytes; in mode 3 it starts at 4, after the header.
     */
    private int head;
    /**
     * Three-byte device address of each block's first chunk, from the block table.
     */
    private List<byte[]> startAddress;
    /**
     * File offset of each block's first data byte.
     */
    private int[] startHead;
    /**
     * Chunks left in each block; decremented per chunk sent, and 0 triggers the finish request.
     */
    private int[] updateCount;
    /**
     * 16-byte chunk buffer reused for every data request.
     */
    private byte[] updateData;
    /**
     * Static hand-off between chunk writes: after writing a chunk, a sender waits until this is
     * false and then sets it true, so the next chunk follows only after something clears it.
     */
    public static boolean onCharacteristicWriteLock = false;

    /**
     * Entry point for each notification or indication passed on by BleService. Mode 3 replies are
     * handled first, whatever the characteristic; otherwise action is the characteristic UUID
     * string and selects command responses, data responses or data-error reports.
     */
    @Override
    public void onDataAvailable(String deviceAddress, final String action, String status, byte[] data) {
        if (OTAmode == 3) {
            // Address of the packet being confirmed, taken from the counter before any increment
            // below.
            String SendAddress = Utils.decToHex(counter_3Bytes, threeByteBinSize);
            // Start accepted: sends the first 16 bytes after the 4-byte header with the current
            // counter as address, retrying the write every 50 ms until it is accepted or the
            // fragment is destroyed.
            if (Arrays.equals(data, Utils.Update_Code_Start_Response_Command_3Bytes())) {
                OtaSollavelActivity.Log.i(TAG, "Start successfully 3Bytes " + head);
                OtaSollavelActivity.Log.i(TAG, "Start counter_3Bytes: " + String.valueOf(counter_3Bytes));
                try {
                    flw.write(String.valueOf(counter_3Bytes)+"\t"+head+"\n");
                    flw.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int i=0 ; i<16 ; i++){
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(SendAddress, updateData));
                while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)){
                    if (onDestroyed){
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }
            // A reply that echoes the last address and data confirms that packet. The counter
            // moves on, and the end request goes out when head has reached the file length;
            // otherwise the next 16 bytes follow. Example: a file of 4 + 48 bytes sends offsets 4,
            // 20 and 36, then head is 52 and the end request is written.
            if (Arrays.equals(data, Utils.Send_Update_Code_Data_Response_3Bytes(SendAddress, updateData))) {
                counter_3Bytes++;
                OtaSollavelActivity.Log.i(TAG, "Send successfully 3Bytes, start head: " + head);
                OtaSollavelActivity.Log.i(TAG, "Next counter_3Bytes: " + String.valueOf(counter_3Bytes));

                // head moves in steps of 16 from 4, so it equals the length exactly when the data
                // after the header is a multiple of 16 bytes.
                if (head == filedata.length){
                    //stop
                    writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_3Bytes());
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }
                else {
                    try {
                        flw.write(String.valueOf(counter_3Bytes) + "\t" + head + "\n");
                        flw.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String SendAddress2 = Utils.decToHex(counter_3Bytes, threeByteBinSize);
                    for (int i = 0; i < 16; i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }
                    writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(SendAddress2, updateData));
                    while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
                        if (onDestroyed) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (Arrays.equals(data, Utils.Update_Code_End_Response_Command_Success_3Bytes())) {
                // Success clears the selection, sets ThreeByteUpdateDone and sends the end
                // broadcast, which dismisses the progress dialog and finishes the activity.
                file1HasBeenSelected = false;
                tvStatusBar.setText(R.string.update_successfully);
                OtaSollavelActivity.Log.i(TAG, "Update successfully");
                ThreeByteUpdateDone = 1;
                final Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
                getActivity().sendBroadcast(intent);
            } else if (Arrays.equals(data, Utils.Update_Code_End_Response_Command_Fail_3Bytes())){
                tvStatusBar.setText(R.string.update_unsuccessfully);
                pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                OtaSollavelActivity.Log.i(TAG, "Update unsuccessfully");
            }
            // The progress max is the file length, so head 36 in a 52-byte file shows 69%.
            pgbProgress.setProgress(head);
            tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
            progressDialog.setProgress(head);

        }
        else if (action.equals(UUID_OTA_CMD.toString())) {
            // The length byte is printed as two hex digits and then read back as a hex number, so
            // 0x06 becomes 6 and 0x12 becomes 18. The check below compares that number with the
            // packet length.
            int opcode = Integer.parseInt(String.format("%02x", data[1]), 16);
            // Check if response data length is incorrect
            if ((data.length - 2 != opcode) || (opcode == 0)) {
                tvError.setText(R.string.error_incorrect_data_length);
                return;
            }
            // Byte 3 carries a result code checked before the response codes. For 0x02, byte 2
            // values of 0x0B, 0x09 and 0x0C are handled specially; 0x03, 0x04, 0x05 and 0x06 end
            // handling after showing or storing their result.
            switch (data[3]) {
                case 0x02:
                    if (data[2] == 0x0B) {
                        // check_ota_loop stored as 0 makes the next firmware check send update
                        // start instead of the OTA loop request; tResetConnInterval writes the
                        // update-start request now.
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 0);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = false;
                        new Handler().post(tResetConnInterval);

                    } else if (data[2] == 0x09) {
                        OtaSollavelActivity.Log.i(TAG, "[4]btnChooseFile.setEnabled(true)");
                        tvStatusBar.setText("");
                        btnChooseFile.setEnabled(true);
                    } else if (data[2] == 0x0C) {
                        highSpeedMode = true;
                        proStatus = procedureStatus.PrepareStart;
                        OtaSollavelActivity.Log.i(TAG, "high Speed Structure not support.");
                        //After receiving error, send update procedure start.
                        if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                            OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                        } else {
                            OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                            OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                        } else {
                            OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                        }
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    } else {
                        tvError.setText(R.string.error_undefined_opcode);
                    }
                    return;
                case 0x04:
                    tvError.setText(R.string.error_no_version_found);
                    return;
                case 0x03:
                    tvError.setText(R.string.error_terminate_unsuccessfully);
                    return;
                case 0x05:
                    tvError.setText(R.string.error_procedure_not_complete);

                    return;
                case 0x06:
                    // Byte 2 of 0x0B with result 0x06 clears updating_result and stores
                    // check_ota_loop = 1, so the next firmware check asks for the OTA loop or the
                    // high-speed structure.
                    if (data[2] == 0x0B) {
                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
                        OtaSollavelActivity.editor.commit();
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 1);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = true;
                    }
                    return;
            }
            byte[] cmdCode;
            // The first four bytes identify the response; each comparison below is independent,
            // and most of them check proStatus first.
            cmdCode = new byte[]{data[0], data[1], data[2], data[3]};
            // First Disconnect
            if (Arrays.equals(cmdCode, Utils.Response_Update_Start())) {
                new CountDownTimer(600, 600) {
                    public void onTick(long millisUntilFinished) {

                    }
                    public void onFinish() {
                        CHKPT2_F2_FIRST_DISCONNECT = true;
                        taggingPoints(procedureFlowString.get(1));
                        bleService.getBleManager().disconnect();
                    }
                }.start();
            }
            // Flow 1's first disconnect happens right away.
            if (Arrays.equals(cmdCode, Utils.Response_Reset_ConnInterval_FLOW1())) {
                CHKPT2_F1_FIRST_DISCONNECT = true;
                taggingPoints(procedureFlowString.get(1));
                bleService.getBleManager().disconnect();
            }
            // Customer version matched.
            if (Arrays.equals(cmdCode, Utils.Response_Customer_Version())) {
                if (proStatus != procedureStatus.CusVerChk) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.CusVerChk.status()) );
                    return;
                }
                byte[] customerVersion = new byte[]{data[4], data[5], data[6], data[7]};
                byte[] customerSelect = new byte[]{filedata[0], filedata[1], filedata[2], filedata[3]};
                if (Arrays.equals(customerVersion, customerSelect)) {
                    transmittingStatus = 1;
                    proStatus = procedureStatus.ProVerChk;
                    OtaSollavelActivity.Log.i(TAG, "Customer version matched.");
                    CHKPT5_F1_CUSTOMER_OK = true;
                    CHKPT5_F2_CUSTOMER_OK = true;
                    taggingPoints(procedureFlowString.get(4));
                    // Send Product version request.
                    if (cmdChar.setValue(Utils.Request_Product_Version())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request: successful: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    // Write type 2 is WRITE_TYPE_DEFAULT, a write with response.
                    cmdChar.setWriteType(2);
                    // Retries the write on a new thread every 50 ms. It stops once the write
                    // succeeds, after 102 failed tries (the counter > 100 check comes before the
                    // sleep), when the fragment is destroyed, or when a disconnect sets proStatus
                    // to Normal.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int counter = 0;
                            while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                                OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                if (counter > 100){
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                counter++;
                                if (proStatus == procedureStatus.Normal){
                                    break;
                                }

                            }
                        }
                    }).start();

                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                } else {
                    tvError.setText(R.string.error_match_customer);
                }
            }
            // Product version matched.
            if (Arrays.equals(cmdCode, Utils.Response_Product_Version())) {
                if (proStatus != procedureStatus.ProVerChk) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProVerChk.status()) );
                    return;
                }
                byte[] productVersion = new byte[]{data[4], data[5], data[6], data[7]};
                byte[] productSelect = new byte[]{filedata[4], filedata[5], filedata[6], filedata[7]};
                if (Arrays.equals(productVersion, productSelect)) {
                    transmittingStatus = 2;
                    proStatus = procedureStatus.FirmVerChk;
                    OtaSollavelActivity.Log.i(TAG, "Product version matched.");
                    CHKPT6_F1_PRODUCT_OK = true;
                    CHKPT6_F2_PRODUCT_OK = true;
                    taggingPoints(procedureFlowString.get(5));
                    // Send Firmware version request.
                    if (cmdChar.setValue(Utils.Request_Firmware_Version())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    int counter = 0;
                    while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                        if (counter > 100){
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        counter++;
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                } else {
                    tvError.setText(R.string.error_match_product);
                }
            }
            // Firmware version matched.
            if (Arrays.equals(cmdCode, Utils.Response_Firmware_Version())) {
                if (proStatus != procedureStatus.FirmVerChk) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.FirmVerChk.status()) );
                    return;
                }
                // Both versions are read as 32-bit big-endian numbers through hex text: bytes 01
                // 02 00 05 become "01020005", which is 16908293.
                int firmwareSelect = Integer.parseInt(String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) + String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]), 16);
                int firmwareVersion = Integer.parseInt(String.format("%02x", data[4]) + String.format("%02x", data[5]) + String.format("%02x", data[6]) + String.format("%02x", data[7]), 16);
                // A device version at or above the file's passes. After an update (a done flag is
                // set), passing means success and the result is reported; before an update, it
                // leads on to the OTA loop, high-speed structure or start request.
                if (firmwareVersion >= firmwareSelect) {
                    if (UpdateDone == 1 || OneBinUpdateDone == 1) {  //when 1st OTA finished.
                        saveLastFirmVerChkResult = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvStatusBar.setText(R.string.update_successfully);
                                // In the foreground, the success dialog clears the update flags;
                                // while paused they stay set for onResume, which shows the result
                                // again.
                                if (!pauseUpdating) {
                                    ErrorDialog.
                                            newInstance(new ErrorDialog.onClickListener() {
                                                @Override
                                                public void onDismiss() {
                                                    getActivity().onBackPressed();
                                                }
                                            }, R.string.update_successfully, false)
                                            .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                    startUpdatingFlag = false;
                                    UpdateDone = 0;
                                    OneBinUpdateDone = 0;
                                } else {
                                    builder.setContentTitle(getResources().getText(R.string.notification_title))
                                            .setContentText(getResources().getText(R.string.update_successfully))
                                            .setContentIntent(contentIntent);
                                    Notification n = builder.build();
                                    n.flags = Notification.FLAG_AUTO_CANCEL;
                                    manager.notify(1, n);
                                }
                                endTag();
                                // On the dialog path the flags are already 0 here, so the
                                // checkpoint reset below happens only on the notification path.
                                if (OneBinUpdateDone == 1) {
                                    initialFlow1CheckPoints();
                                } else if (UpdateDone == 1) {
                                    initialFlow2CheckPoints();
                                }
                                OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
                                OtaSollavelActivity.editor.commit();
                            }
                        });
                        return;
                    } else {
                        transmittingStatus = 3;
                        OtaSollavelActivity.Log.i(TAG, "Firmware version matched.");
                        CHKPT7_F1_FIRMWARE_OK = true;
                        CHKPT7_F2_FIRMWARE_OK = true;
                        taggingPoints(procedureFlowString.get(6));
                        byte[] nextRequest;
                        // check_ota_loop = 1 asks for the OTA loop first, or for the high-speed
                        // structure directly when skipOTALoop was set on the first loop check;
                        // otherwise the next request is update start.
                        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.check_ota_loop), 0) == 1) {
                            if (skipOTALoop) {
                                proStatus = procedureStatus.HighSpdStructure;
                                nextRequest = Utils.Request_High_Speed_Structure();
                            } else {
                                proStatus = procedureStatus.OTALoop;
                                nextRequest = Utils.Request_OTA_Loop();
                            }

                        } else {
                            proStatus = procedureStatus.PrepareStart;
                            nextRequest = Utils.Update_Procedure_Start();
                        }
                        if (cmdChar != null) {
                            if (cmdChar.setValue(nextRequest)) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                        }
                        // Same retry loop, up to 202 failed tries at 50 ms.
                        int counter = 0;
                        while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                            OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                            if (counter > 200){
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            counter++;
                        }
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    }
                } else {
                    tvError.setText(R.string.error_match_firmware);
                    // A version below the file's after an update means it failed; the flags are
                    // cleared here right away, not on the UI thread.
                    if (UpdateDone == 1 || OneBinUpdateDone == 1) {  //when 1st OTA finished.
                        saveLastFirmVerChkResult = false;
                        OtaSollavelActivity.Log.i(TAG, "After update, the version doesn't match, update failed.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!pauseUpdating) {
                                    ErrorDialog.
                                            newInstance(new ErrorDialog.onClickListener() {
                                                @Override
                                                public void onDismiss() {
                                                    getActivity().onBackPressed();
                                                }
                                            }, R.string.update_unsuccessfully, false)
                                            .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                } else {
                                    builder.setContentTitle(getResources().getText(R.string.notification_title))
                                            .setContentText(getResources().getText(R.string.update_unsuccessfully))
                                            .setContentIntent(contentIntent);
                                    Notification n = builder.build();
                                    n.flags = Notification.FLAG_AUTO_CANCEL;
                                    manager.notify(1, n);
                                }
                                if (OneBinUpdateDone == 1) {
                                    initialFlow1CheckPoints();
                                } else if (UpdateDone == 1) {
                                    initialFlow2CheckPoints();
                                }
                                OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
                                OtaSollavelActivity.editor.commit();
                            }
                        });
                        UpdateDone = 0;
                        OneBinUpdateDone = 0;
                        return;
                    }
                }
            }
            // OTA loop
            if (Arrays.equals(cmdCode, Utils.Response_OTA_Loop())) {
                if (proStatus != procedureStatus.OTALoop) {
                    if (proStatus == procedureStatus.FirstOTALoopCheck) {
                        skipOTALoop = true;
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 1);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = true;
                        // A Thread posted to a new Handler created on the calling thread, so the
                        // button change runs as a later message on that thread's Looper.
                        new Handler().post(
                                new Thread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                OtaSollavelActivity.Log.i(TAG, "[5]btnChooseFile.setEnabled(true)");
                                                tvStatusBar.setText("");
                                                btnChooseFile.setEnabled(true);
                                            }
                                        }
                                )
                        );
                    } else {
                        OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
                        OtaSollavelActivity.editor.commit();
                        detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.OTALoop.status()) );
                    }
                    return;
                }
                proStatus = procedureStatus.HighSpdStructure;
                OtaSollavelActivity.Log.i(TAG, "OTA loop.");
                if (cmdChar.setValue(Utils.Request_High_Speed_Structure())) {
                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                } else {
                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                }
                if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                }
                pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                progressDialog.setProgress(pgbProgress.getProgress() + 1);
            }
            // High speed structure
            if (Arrays.equals(cmdCode, Utils.Response_High_Speed_Structure())) {
                if (proStatus != procedureStatus.HighSpdStructure) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.HighSpdStructure.status()) );
                    return;
                }
                highSpeedMode = true;
                if (SPEED_MODE == 0){   //in default
                    hasErrorStatus = false;
                }
                if (hasErrorStatus) {
                    proStatus = procedureStatus.NotificationDisable;
                    if (cmdChar.setValue(Utils.Request_Notification_Disable())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                    }
                } else {
                    proStatus = procedureStatus.PrepareStart;
                    if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                    }
                }
                pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                progressDialog.setProgress(pgbProgress.getProgress() + 1);
            }
            // Notification Disable
            if (Arrays.equals(cmdCode, Utils.Response_Notification_Disable())) {
                if (proStatus != procedureStatus.NotificationDisable) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.NotificationDisable.status()) );
                    return;
                }
                highSpeedMode = true;
                proStatus = procedureStatus.PrepareStart;
                OtaSollavelActivity.Log.i(TAG, "OTA loop ." );
                if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                }
                if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                }
                pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                progressDialog.setProgress(pgbProgress.getProgress() + 1);
            }
            // Receive update procedure has started.
            if (Arrays.equals(cmdCode, Utils.Update_Procedure_Start_Success())) {
                if (proStatus != procedureStatus.PrepareStart) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.PrepareStart.status()) );
                    return;
                }
                transmittingStatus = 4;
                proStatus = procedureStatus.DataTransferring;
                bleService.getBleManager().resetNotifyEnableCompleteFlag();
                OtaSollavelActivity.Log.i(TAG, "Reset flag :" + bleService.getBleManager().isFlagReset());

                // Retrieve the data characteristic again and enable its notification.
                dataChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_DATA);
                if (dataChar != null) {
                    OtaSollavelActivity.Log.i(TAG, "Get characteristic again: success" );
                }
                bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    }
                });
                OtaSollavelActivity.Log.i(TAG, "  currentBlock=" + currentBlock);

                // Block start in the file, as computed by checkFile.
                head = startHead[currentBlock];
                OtaSollavelActivity.Log.i(TAG, "head" + head  );

                if (highSpeedMode) {
                    for (int i = 0; i < 16; i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }

                    currentAddress = startAddress.get(currentBlock);
                    OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(currentAddress));
                    // Set next request
                    if (dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData))) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }

                    boolean ready = bleService.getBleManager().getNotifyEnableCompleteFlag();
                    OtaSollavelActivity.Log.i(TAG, "Enable: " + String.valueOf(ready));
                    long startTime = System.nanoTime();
                    // Busy-waits until BleManager reports the notification enable done, then logs
                    // how long it took.
                    while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) {
                    }
                    long estimatedTime = System.nanoTime() - startTime;
                    OtaSollavelActivity.Log.i(TAG, "Waiting for notify enable : " + String.valueOf(estimatedTime) + " nano seconds");

                    // Retries with no pause until the write is accepted or the fragment is
                    // destroyed.
                    while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                        OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                    }

                    for (int i = 0; i < updateData.length; i++) {
                        otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                        otaDataIndex_Host++;
                    }

                    // Waits in 2 ms steps for the lock to clear, then takes it again for this
                    // chunk.
                    while (onCharacteristicWriteLock) {
                        try {
                            Thread.sleep(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onCharacteristicWriteLock = true;
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);

                    updateCount[currentBlock]--;

                    // Three more chunks follow the first, four in all. Each address is the
                    // previous one plus 0x10 in 24-bit hex: 000FF0 + 10 = 1000, padded to 001000
                    // and turned back into three bytes.
                    for (int j=0 ; j<3 ; j++) {
                        OtaSollavelActivity.Log.i(TAG, "updateCount: " + updateCount[currentBlock]);
                        long startTime0 = System.nanoTime();
                        int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                        String AddressNext = Integer.toHexString(station);
                        if (AddressNext.length()<6){
                            int padding = 6-AddressNext.length();
                            for (int i=0 ; i<padding ; i++){
                                AddressNext = "0"+AddressNext;
                            }
                        }
                        currentAddress = Utils.hexStringToByteArray(AddressNext);
                        OtaSollavelActivity.Log.i(TAG, "currentAddress " + Utils.byteArray2String(currentAddress));
                        for (int i=0 ; i<16 ; i++){
                            updateData[i] = filedata[head];
                            head++;
                        }
                        dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                        while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                        }

                        for (int i = 0; i < updateData.length; i++) {
                            otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                            otaDataIndex_Host++;
                        }

                        OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock );
                        while (onCharacteristicWriteLock) {
                            try {
                                Thread.sleep(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock );
                        onCharacteristicWriteLock = true;
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        updateCount[currentBlock]--;
                    }

                    CHKPT8_F1_LETS_START = true;
                    CHKPT8_F2_LETS_START = true;
                    taggingPoints(procedureFlowString.get(7));
                    OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                    UpdatingStartTime = System.nanoTime();
                    // With error-status support, the rest of the block streams from a thread with
                    // no-response writes and one lock hand-off per chunk, until the count reaches
                    // 0 or the link drops; a count of 0 then sends the finish request.
                    if (hasErrorStatus){
                        dataTransferThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (updateCount[currentBlock] > 0 && bleService.getBleManager().getState()== BluetoothProfile.STATE_CONNECTED) {
                                    OtaSollavelActivity.Log.i(TAG, "updateCount: " + updateCount[currentBlock]);

                                    int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                                    String AddressNext = Integer.toHexString(station);
                                    if (AddressNext.length() < 6) {
                                        int padding = 6 - AddressNext.length();
                                        for (int i = 0; i < padding; i++) {
                                            AddressNext = "0" + AddressNext;
                                        }
                                    }
                                    currentAddress = Utils.hexStringToByteArray(AddressNext);
                                    for (int i = 0; i < 16; i++) {
                                        updateData[i] = filedata[head];
                                        head++;
                                    }
                                    dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                                    while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                                        OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                                        if (bleService.getBleManager().getState() != BluetoothProfile.STATE_CONNECTED) {
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < updateData.length; i++) {
                                        otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                                        otaDataIndex_Host++;
                                    }

                                    while (onCharacteristicWriteLock) {
                                        OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock");
                                        if (bleService.getBleManager().getState() != BluetoothProfile.STATE_CONNECTED) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    onCharacteristicWriteLock = true;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                                        }
                                    });
                                    // While paused, the notification shows the same percentage,
                                    // e.g. progress 55 of 110 shows 50%.
                                    updateCount[currentBlock]--;
                                    if (pauseUpdating) {
                                        String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                        builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                                .setContentText(progressText);
                                        manager.notify(1, builder.build());
                                    }
                                }

                                // Procedure finish
                                if (updateCount[currentBlock] == 0) {
                                    transmittingStatus = 5;
                                    proStatus = procedureStatus.ProcedureFin;
                                    cmdChar.setValue(Utils.Update_Procedure_Finish());
                                    cmdChar.setWriteType(2);
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                                        }
                                    });
                                    if (pauseUpdating) {
                                        String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                        builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                                .setContentText(progressText);
                                        manager.notify(1, builder.build());
                                    }
                                }
                            }
                        });
                        dataTransferThread.start();
                    }
                }

                else {
                    for (int i=0 ; i<16 ; i++){
                        updateData[i] = filedata[head];
                        head++;
                    }

                    currentAddress = startAddress.get(currentBlock);
                    OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(currentAddress));
                    // Set next request
                    if (dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData))) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }

                    boolean ready = bleService.getBleManager().getNotifyEnableCompleteFlag();
                    OtaSollavelActivity.Log.i(TAG, "Enable: " + String.valueOf(ready));
                    long startTime = System.nanoTime();
                    while(!bleService.getBleManager().getNotifyEnableCompleteFlag()){}
                    long estimatedTime = System.nanoTime() - startTime;
                    OtaSollavelActivity.Log.i(TAG, "Waiting for notify enable : " + String.valueOf(estimatedTime) + " nano seconds");
                    if (bleService.getBleManager().writeCharacteristic(dataChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);

                    updateCount[currentBlock]--;
                    CHKPT8_F1_LETS_START = true;
                    CHKPT8_F2_LETS_START = true;
                    taggingPoints(procedureFlowString.get(7));
                    OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                    UpdatingStartTime = System.nanoTime();
                }
            }
            // Receive update procedure has finished.
            if (Arrays.equals(cmdCode, Utils.Update_Procedure_Finish_Success())) {
                if (proStatus != procedureStatus.ProcedureFin) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProcedureFin.status()) );
                    return;
                }
                transmittingStatus = 6;
                // Example: with blockSize 2, the first finish moves currentBlock to 1 and
                // restarts, and the second moves it to 2 and ends.
                currentBlock++;
                if (blockSize == currentBlock) {
                    proStatus = procedureStatus.ProcedureEnd;
                    if (Arrays.equals(OTAstatus, STATUS_2)) {
                        OtaSollavelActivity.Log.i(TAG, "set UpdateDone = 1");
                        UpdateDone = 1;
                        CHKPT12_F2_APP_END_BIN = true;
                        taggingPoints(procedureFlowString.get(11));
                        file1HasBeenSelected = false;
                        file2HasBeenSelected = false;
                        file = null;
                        filedata = null;
                        file2 = null;
                        filedata2 = null;
                    }
                    else if (Arrays.equals(OTAstatus, STATUS_1)) {
                        CHKPT9_F2_LIB_END_BIN = true;
                        taggingPoints(procedureFlowString.get(8));
                    }

                    if (OTAmode == 1) {
                        try {
                            //low level dat file
                            String directory_path = Environment.getExternalStorageDirectory().toString() + "/OTALog/";
                            String wr_fname = file.getName();
                            String on_fname = file.getName();
                            // Replaces the last four characters of the file name: "ota_a.bin"
                            // gives "ota_a_wr.dat" and "ota_a_on.dat", written into the OTALog
                            // folder of external storage.
                            wr_fname = wr_fname.substring(0, wr_fname.length()-4)+"_wr.dat";
                            on_fname = on_fname.substring(0, on_fname.length()-4)+"_on.dat";
                            FileOutputStream fos_wr = new FileOutputStream(directory_path + wr_fname);
                            FileOutputStream fos_on = new FileOutputStream(directory_path + on_fname);

                            fos_wr.write(otaWriteMatchingData_Host, 0, otaWriteMatchingData_Host.length);
                            fos_wr.flush();
                            fos_wr.close();
                            fos_on.write(otaWriteMatchingData_Controller, 0, otaWriteMatchingData_Controller.length);
                            fos_on.flush();
                            fos_on.close();

                            //scan file in folder
                            MediaScannerConnection.scanFile(getActivity().getBaseContext(), new String[] {directory_path + wr_fname}, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        OtaSollavelActivity.Log.i(TAG, "set OneBinUpdateDone = 1");
                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 1);
                        OtaSollavelActivity.editor.commit();
                        OneBinUpdateDone = 1;
                        CHKPT9_F1_END_BIN = true;
                        taggingPoints(procedureFlowString.get(8));
                        file1HasBeenSelected = false;
                        file = null;
                        filedata = null;
                    }
                    // Set so that the next disconnect closes the GATT client.
                    closeGattConnectionFlag = true;

                    if (cmdChar.setValue(Utils.Update_Procedure_End())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    if (pauseUpdating) {
                        String progressText = String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%";
                        builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                .setContentText(progressText);
                        manager.notify(1, builder.build());
                    }
                } else {
                    //If more blocks left, do the procedure again.
                    proStatus = procedureStatus.PrepareStart;
                    if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                }
            }
            // Finish whole update procedure.
            if (Arrays.equals(cmdCode, Utils.Update_Procedure_End_Success())) {
                if (proStatus != procedureStatus.ProcedureEnd) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProcedureEnd.status()) );
                    return;
                }
                transmittingStatus = -1;
                proStatus = procedureStatus.Normal;
                if (Arrays.equals(OTAstatus, STATUS_2)) {
                    CHKPT13_F2_THIRD_DISCONNECT = true;
                    taggingPoints(procedureFlowString.get(12));
                } else if (Arrays.equals(OTAstatus, STATUS_1)) {
                    CHKPT10_F2_SECOND_DISCONNECT = true;
                    taggingPoints(procedureFlowString.get(9));
                } else if (OTAmode == 1) {
                    CHKPT10_F1_SECOND_DISCONNECT = true;
                    taggingPoints(procedureFlowString.get(9));
                }
                UpdatingEndTime = System.nanoTime();
                // Nanoseconds to seconds, e.g. 12,500,000,000 ns is 12.5 s.
                double estimatedSecond = (UpdatingEndTime-UpdatingStartTime)/1000000000.0;
                OtaSollavelActivity.Log.i(TAG, "Total updaing time: " + String.valueOf(estimatedSecond) );
                OtaSollavelActivity.Log.i(TAG, "Update successfully" );
                final Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
                getActivity().sendBroadcast(intent);
                procedureEndDialog = ErrorDialog.newInstance(R.string.procedure_end_message, false);
                if (!pauseUpdating) {
                    OtaSollavelActivity.Log.i(TAG, "[before]procedureEndDialog: " + procedureEndDialog.getTag() );
                    procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    OtaSollavelActivity.Log.i(TAG, "[After]procedureEndDialog: " + procedureEndDialog.getTag() );
                }
            }
        } else if (action.equals(UUID_OTA_DATA.toString())) {
            // Byte 3 of a data reply can report an unknown opcode (0x02) or a bad data format
            // (0x03); both stop handling.
            if (data.length > 3) {
                switch (data[3]) {
                    case 0x02:
                        tvError.setText(R.string.error_undefined_opcode);
                        return;
                    case 0x03:
                        tvError.setText(R.string.error_unknown_data_format);
                        return;
                }
            }
            // High-speed mode: each data notification queues a runnable on the main Looper. It
            // sends four more chunks while the block has chunks left, or the finish request when
            // none are left.
            if (highSpeedMode){
                final byte[] cmdCode = new byte[]{data[0], data[1], data[2], data[3]};
                dataTransferThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (updateCount[currentBlock] > 0) {
                            for (int j=0 ; j<4 ; j++){
                                int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                                String AddressNext = Integer.toHexString(station);
                                if (AddressNext.length()<6){
                                    int padding = 6-AddressNext.length();
                                    for (int i=0 ; i<padding ; i++){
                                        AddressNext = "0"+AddressNext;
                                    }
                                }
                                currentAddress = Utils.hexStringToByteArray(AddressNext);
                                for (int i = 0; i < 16; i++) {
                                    updateData[i] = filedata[head];
                                    head++;
                                }
                                dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                                while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                                    OtaSollavelActivity.Log.i(TAG, "bleService.getBleManager().writeCharacteristic(dataChar)");
                                }
                                for (int i = 0; i < updateData.length; i++) {
                                    otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                                    otaDataIndex_Host++;
                                }
                                while (onCharacteristicWriteLock) {
                                    OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock");
                                    try {
                                        Thread.sleep(2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                onCharacteristicWriteLock = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                                    }
                                });
                                updateCount[currentBlock]--;
                                if (pauseUpdating) {
                                    String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                            .setContentText(progressText);
                                    manager.notify(1, builder.build());
                                }
                            }
                        } else {
                            // Procedure finish
                            transmittingStatus = 5;
                            proStatus = procedureStatus.ProcedureFin;
                            cmdChar.setValue(Utils.Update_Procedure_Finish());
                            cmdChar.setWriteType(2);
                            bleService.getBleManager().writeCharacteristic(cmdChar);
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                            if (pauseUpdating) {
                                String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                        .setContentText(progressText);
                                manager.notify(1, builder.build());
                            }
                        }
                    }
                });
                // Posted, not started, so the four writes and their lock waits run on the main
                // Looper.
                sendAllData.post(dataTransferThread);
            }
            else {
            // Check if response is Data Success or Data Error
            if (data.length>3 && Arrays.equals(new byte[]{data[0], data[1], data[2], data[3]}, Utils.Data_Response_Success(currentAddress))) {
                if (updateCount[currentBlock] > 0) {
                    int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                    String AddressNext = Integer.toHexString(station);
                    if (AddressNext.length()<6){
                        int padding = 6-AddressNext.length();
                        for (int i=0 ; i<padding ; i++){
                            AddressNext = "0"+AddressNext;
                        }
                    }
                    currentAddress = Utils.hexStringToByteArray(AddressNext);

                    OtaSollavelActivity.Log.i(TAG, "currentAddress " + Utils.byteArray2String(currentAddress));
                    for (int i=0 ; i<16 ; i++){
                        updateData[i] = filedata[head];
                        head++;
                    }
                    new Handler().post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                            bleService.getBleManager().writeCharacteristic(dataChar);
                        }
                    })
                    );
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    updateCount[currentBlock]--;
                    if (pauseUpdating) {
                        String progressText = String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%";
                        builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                .setContentText(progressText);
                        manager.notify(1, builder.build());
                    }
                } else {
                    // Procedure finish
                    transmittingStatus = 5;
                    proStatus = procedureStatus.ProcedureFin;
                    cmdChar.setValue(Utils.Update_Procedure_Finish());
                    cmdChar.setWriteType(2);
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    if (pauseUpdating) {
                        String progressText = String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%";
                        builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                .setContentText(progressText);
                        manager.notify(1, builder.build());
                    }
                }
            } else {
                OtaSollavelActivity.Log.i(TAG, "onDataAvailable receive incorrect data");
            }
            }
        } else if (action.equals(UUID_DATA_ERROR_STATUS.toString())) {
            if (data.length>3) {
                switch (data[3]) {
                    case 0x02:
                        tvError.setText(R.string.error_undefined_opcode);
                        return;
                    case 0x03:
                        tvError.setText(R.string.error_unknown_data_format);
                        return;
                }
            }
        } else {
            OtaSollavelActivity.Log.i(TAG, "onDataAvailable incorrect UUID");
        }
    }
    /**
     * Write position in otaWriteMatchingData_Controller, reset to 0 by checkFile.
     */
    public static int otaDataIndex_Controller;
    /**
     * 10-second connection timeout thread from onServiceConnected; interrupting it ends its sleep.
     */
    private Thread connectionTimeoutCountDown;
    private Timer timer;
    private TimerTask timerTask;
    private int counter_7Bytes;

    /**
     * Marker expected right after the block table; checkFile rejects files that do not have it
     * there.
     */
    private static final byte[] HEAD_END = new byte[]{0x48, 0x45, 0x41, 0x44, 0x5F, 0x45, 0x4E, 0x44};

    /**
     * Checks the update-code service used by mode 3. It shows the service and characteristic UUIDs
     * from UuidManager, then finds the service, the response characteristic (properties must be
     * exactly notify) and the write characteristic (exactly write-without-response). On success it
     * unlocks file selection, sets OTAmode to 3 and posts ThreeByteAction and autoUpdate.
     */
    private void check3byteUUID() {
        final Uuid uuid = new UuidManager(getActivity()).get();

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvService.setText("Service ID:" + uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4) /*UUID for 3-byte codes*/);
                    tvResp.setText("Resp. Char. ID:" + uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4) /*UUID for 3-byte codes*/);
                    tvWrite.setText("Write Code Char. ID:" + uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4) /*UUID for 3-byte codes*/);
                    pgbLoading.setVisibility(View.INVISIBLE);
                    cdProgress.setVisibility(View.INVISIBLE);
                    progressCdFlag = false;
                }
            });
        }

        BluetoothGattService updateCodeService = null;
        BluetoothGattCharacteristic respChar = null;
        BluetoothGattCharacteristic writeChar = null;

        for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
            if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
                updateCodeService = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }

        // Each missing or wrong item puts its own message in the status bar, disables start and
        // returns before OTAmode is changed.
        if (updateCodeService == null) {
            tvStatusBar.setText(R.string.service_error_uuid);
            startButtonSetEnable(false);
            return;
        }

        // respChar
        for (int i = 0; i < updateCodeService.getCharacteristics().size(); i++) {
            if (updateCodeService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
                respChar = updateCodeService.getCharacteristics().get(i);
                break;
            }
        }

        if (respChar == null) {
            tvStatusBar.setText(R.string.resp_error_uuid);
            startButtonSetEnable(false);
            return;
        }

        OtaSollavelActivity.Log.i(TAG, "respChar: " + respChar.getUuid().toString());

        // An exact comparison: notify alone is 0x10, while notify plus read is 0x12 and is
        // rejected.
        if (respChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            tvStatusBar.setText(R.string.resp_error_property);
            startButtonSetEnable(false);
            return;
        }

        // writeChar
        for (int i = 0; i < updateCodeService.getCharacteristics().size(); i++) {
            if (updateCodeService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
                writeChar = updateCodeService.getCharacteristics().get(i);
                break;
            }
        }

        if (writeChar == null) {
            tvStatusBar.setText(R.string.write_error_uuid);
            startButtonSetEnable(false);
            return;
        }

        OtaSollavelActivity.Log.i(TAG, "writeChar: " + writeChar.getUuid().toString());

        // The same exact match for write without response (0x04).
        if (writeChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
            tvStatusBar.setText(R.string.write_error_property);
            startButtonSetEnable(false);
            return;
        }

        Handler f = new Handler(getActivity().getBaseContext().getMainLooper());
        f.post(new Runnable() {
            @Override
            public void run() {
                OtaSollavelActivity.Log.i(TAG, "[6]btnChooseFile.setEnabled(true)");
                tvStatusBar.setText("");

                btnChooseFile.setEnabled(true);
            }
        });

        // default: 3-byte mode
        OTAmode = 3;
        f.post(new Runnable() {
            @Override
            public void run() {
                ThreeByteAction();
                autoUpdate();
            }
        });

    }

    // check file format
    private void checkFile(File f, byte[] file) {
        OtaSollavelActivity.Log.i(TAG, "Check file");

        if (file == null || file.length <= 0)
            return;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvError.setText("");
                    pgbProgress.setProgress(0);
                    tvPercent.setText("0%");
                    progressDialog.setProgress(0);
                }
            });
        } else {
            OtaSollavelActivity.Log.i(TAG, "getActivity() is null");
        }

        // More than 0x1000 (4096) data bytes after the 4-byte header needs 4 address digits: a
        // 4100-byte file has 4096 and keeps 2, a 4101-byte file gets 4.
        if (file.length - 4 > 0x1000)
            threeByteBinSize = 4;
        else
            threeByteBinSize = 2;

        otaWriteMatchingData_Host = null;
        otaWriteMatchingData_Host = new byte[file.length];
        otaDataIndex_Host = 0;

        otaWriteMatchingData_Controller = null;
        otaWriteMatchingData_Controller = new byte[file.length];
        otaDataIndex_Controller = 0;

        // The lower-cased file name up to the first underscore names the file type: "os" or "app"
        // in mode 3, "ota" in modes 1 and 2.
        String[] filehead = f.getName().toLowerCase().split("_");

        if (OTAmode == 3) { // 3-byte
            if (filehead[0].toLowerCase().equals("os") || filehead[0].toLowerCase().equals("app")) {
                // Bytes 1 and 2 hold the data size as a 16-bit big-endian number, e.g. 01 00 is
                // 256 for a 260-byte file.
                int codeSize = Integer.parseInt(String.format("%02x", file[1]) + String.format("%02x", file[2]), 16);
                // Byte 0 as an 8-digit binary string: 0x05 gives "101", padded to "00000101".
                String codeType = Integer.toBinaryString(Integer.parseInt(String.format("%02x", file[0]), 16));
                int bitLength = 8 - codeType.length();

                if (bitLength > 0) {
                    for (int i = 0; i < bitLength; i++) {
                        codeType = "0" + codeType;
                    }
                }


                OtaSollavelActivity.Log.i(TAG, "filehead[0].equals(OS_HEAD): " + filehead[0].equals("os"));
                // "os" files accept code types 00000000 and 00000100, and "app" files 00000001 and
                // 00000101; anything else only shows an error text, and CodeType keeps its
                // previous value.
                if (filehead[0].equals("os")) {
                    if (codeType.equals("00000000")) {
                        CodeType = "00000000";
                    } else if (codeType.equals("00000100")) {
                        CodeType = "00000100";
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }
                    btnStartUpdate.setText(R.string.start_update_os_code);
                } else if (filehead[0].equals("app")) {
                    if (codeType.equals("00000001")) {
                        CodeType = "00000001";
                    } else if (codeType.equals("00000101")) {
                        CodeType = "00000101";
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }
                    btnStartUpdate.setText(R.string.start_update_ap_code);
                } else {
                    tvError.setText(R.string.error_code_type);
                }
                OtaSollavelActivity.Log.i(TAG, "code type: " + CodeType);

                if (codeSize != f.length() - 4) { // size declared in bytes 1-2 differs from the actual size
                    tvError.setText(R.string.error_code_size);
                }

                // Both counters start at 1, and head at 4, the first data byte after the header.
                counter_3Bytes = 1;
                counter_7Bytes = 1;
                head = 4;
                updateData = new byte[16]; // three-byte is always 16

                // Mode 3 progress is measured in bytes, matching pgbProgress.setProgress(head) in
                // onDataAvailable.
                pgbProgress.setMax(file.length);
                progressDialog.setMax(file.length);
            } else {
                tvError.setText(R.string.error_device_file_incorrect);
                FILE_CHECK_RESULT = 1;
                return;
            }
        }
        if (OTAmode == 1 || OTAmode == 2) {
            if (!filehead[0].toLowerCase().equals("ota")) {
                tvError.setText(R.string.error_device_file_incorrect); // 裝置與韌體不相符
                FILE_CHECK_RESULT = 1;
                return;
            }
            // Bytes 16 to 19 give the number of blocks as a 32-bit big-endian number.
            blockSize = Long.parseLong(String.format("%02x", file[16]) + String.format("%02x", file[17]) + String.format("%02x", file[18]) + String.format("%02x", file[19]), 16);
            OtaSollavelActivity.Log.i(TAG, "blockSize " + blockSize);

            // The block table starts at offset 20 with 8 bytes per block, so it ends at 20 + 8 ×
            // blockSize, where HEAD_END must sit; one block puts HEAD_END at 28 to 35 and the data
            // from 36.
            int startData = 20 + (int) blockSize * 8;

            // The file must extend past that point; a startData that is not positive also fails
            // here.
            if (file.length > startData && startData > 0) {
                // HEAD_END follows the block table.
                byte[] headEnd = new byte[]{
                        file[startData], file[startData + 1],
                        file[startData + 2], file[startData + 3],
                        file[startData + 4], file[startData + 5],
                        file[startData + 6], file[startData + 7]};

                if (Arrays.equals(headEnd, HEAD_END)) {
                    startAddress = new ArrayList<byte[]>();
                    startHead = new int[(int) blockSize];
                    updateCount = new int[(int) blockSize];
                    int nextData = 22;

                    for (int i = 0; i < blockSize; i++) {
                        startAddress.add(new byte[]{file[nextData], file[nextData + 1], file[nextData + 2]});
                        // Entry i starts at 20 + 8i; its bytes 2 to 4 (offset 22 for the first)
                        // hold the start address and bytes 5 to 7 the end address. Chunks = (end −
                        // start + 1) / 16, so 000000 to 0000FF gives 16 chunks.
                        updateCount[i] = (Integer.parseInt(String.format("%02x", file[nextData + 3]) + String.format("%02x", file[nextData + 4]) + String.format("%02x", file[nextData + 5]), 16) - Integer.parseInt(String.format("%02x", file[nextData]) + String.format("%02x", file[nextData + 1]) + String.format("%02x", file[nextData + 2]), 16) + 1) / 16;
                        // The block's data sits at its start address, counted from the first byte
                        // after HEAD_END: start 0 with one block gives 36.
                        startHead[i] = Integer.parseInt(String.format("%02x", file[nextData]) + String.format("%02x", file[nextData + 1]) + String.format("%02x", file[nextData + 2]), 16) + startData + 8;
                        OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(new byte[]{file[nextData], file[nextData + 1], file[nextData + 2]}) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
                        nextData += 8;
                    }

                    int totalCount = 0;
                    for (int i = 0; i < updateCount.length; i++) {
                        totalCount += updateCount[i];
                    }

                    currentBlock = 0;

                    updateData = new byte[16]; // always 16

                    // The maximum is the chunk total plus 2 per block plus 4, e.g. 16 + 2 + 4 = 22
                    // for a single block of 16 chunks.
                    pgbProgress.setMax(totalCount + (int) blockSize * 2 + 4);
                    progressDialog.setMax(totalCount + (int) blockSize * 2 + 4);
                } else {
                    tvError.setText(R.string.error_no_header); // 韌體格式錯誤
                    FILE_CHECK_RESULT = 2;
                    return;
                }
            } else {
                tvError.setText(R.string.error_no_header); // 韌體格式錯誤
                FILE_CHECK_RESULT = 2;
                return;
            }
            // Only this path marks the file valid; a passing mode 3 check does not reset an
            // earlier error code.
            FILE_CHECK_RESULT = 0;
        }
    }

    // Code to manage Service lifecycle.
    @Override
    public void onServiceConnected(final ComponentName componentName, IBinder service) {
        // In paired HID mode the binding is ignored until the activity reports the HID connection,
        // and ServConnFlag stays false.
        if (OtaSollavelActivity.CONNECTION_MODE == OtaSollavelActivity.PAIRED_HID_CONNECTION_MODE && !OtaSollavelActivity.pairedHIDModeConnected) {
            return;
        }
        ServConnFlag = true;
        OtaSollavelActivity.Log.i(TAG, "[[[[onServiceConnected()]]]]");
        OtaSollavelActivity.Log.i(TAG, "Bind bleService and initialize Adapter.");
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this); // 設定監聽器
        bleService.getBleManager().setActivity(getActivity());
        if (!bleService.getBleManager().initialize(getActivity().getBaseContext())) {
            OtaSollavelActivity.Log.i(TAG, "Unable to initialize Bluetooth");
            return;
        }

        // 連線超時偵測
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0) == 0) {
            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message m_Msg = new Message();
                    m_Msg.what = 1;
                    hTimeoutChecker.sendMessage(m_Msg);
                }
            });
            connectionTimeoutCountDown = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                        // After 10 s, the timeout dialog is shown through hTimeoutChecker when the
                        // link is not connected and the fragment is alive; an interrupt during the
                        // sleep lands in the catch and skips it.
                        if (bleService.getBleManager().getState() != BluetoothGatt.STATE_CONNECTED) { // 10秒後仍舊未連線
                            if (!onDestroyed) {
                                mthread.start();
                            } else /*if onDestroyed*/ {
                                OtaSollavelActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connectionTimeoutCountDown.start();
        }

        OtaSollavelActivity.Log.i(TAG, "Start to initialize GATT and connect device.");

        // A fresh screen connects at once on the main Looper and then refreshes the GATT cache;
        // after a disconnect the scan timer handles reconnecting.
        if (!continueOnDisconnectedProcedure) {
            Handler f = new Handler(getActivity().getBaseContext().getMainLooper());
            f.post(new Runnable() {
                @Override
                public void run() {
                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                    boolean bRet = bleService.getBleManager().refreshDeviceCache(bleService.getBleManager().getGatt()); // 清除暫存 (getGatt硬體裝置在上次連線時的快取)
                    OtaSollavelActivity.Log.i(TAG, "Refresh device cache: " + bRet);
                }
            });
        } else {
            // firstReConnectionGo starts the scan, and creates the timer only if no reconnect
            // timer exists.
            firstReConnectionGo(deviceAddress);
            firstScanAndReconnect.start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        bleService = null;
    }

    /**
     * Callback for EnableUpdateDialog's confirm; runs the same start sequence as reCheck.
     */
    @Override
    public void onEnableUpdate() {
        startUpdatingFlag = true;
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);

        closeGattConnectionFlag = true;

        cmdChar.setValue(Utils.Request_Update_Start());
        startButtonSetEnable(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        tvStatusBar.setText(R.string.master2slave);
    }


    /**
     * Loads the whole file into an array of its length. The read loop continues until the array is
     * full; on a missing file or an I/O error, the array is returned as far as it was filled, with
     * zeros after that.
     */
    private byte[] read(File f) {
        OtaSollavelActivity.Log.i(TAG, "File size: " + f.length());
        byte[] data = new byte[(int) f.length()];
        InputStream is = null;

        try {
            try {
                is = new BufferedInputStream(new FileInputStream(f));

                for (int totalBytesRead = 0; totalBytesRead < data.length; ) {
                    int numBytesRead = is.read(data, totalBytesRead, data.length - totalBytesRead);
                    if (numBytesRead > 0) {
                        totalBytesRead += numBytesRead;
                    }
                }
                OtaSollavelActivity.Log.i(TAG, "Num bytes read: " + data.length);
            } finally {
                OtaSollavelActivity.Log.i(TAG, "Closing input stream.");
                if (is != null) {
                    is.close();
                }
            }
        } catch (FileNotFoundException e) {
            OtaSollavelActivity.Log.i(TAG, "File not found.");
        } catch (IOException e) {
            OtaSollavelActivity.Log.i(TAG, e.toString());
        }
        return data;
    }

    /**
     * Full teardown used by onDestroy. It clears the timeout, Bluetooth-switch and fstConnHandler
     * handlers, and cancels the reconnect timers, the discovery countdown, the connection timeout
     * thread and the Timer.
     */
    private void onDestroyRemovingAllThread() {
        hTimeoutChecker.removeCallbacksAndMessages(null);
        hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);

        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }

        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }

        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }

        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Subset used on connect: stops the reconnect timers and timeouts but leaves the handlers, so
     * the Bluetooth switch checker keeps running.
     */
    private void onConnectedRemovingThreads() {
        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }

        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }

        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }

        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }
    }

    /**
     * Static helper that shows a status string, with the current procedure step on a second line,
     * on the UI thread of the given activity.
     */
    public static void updateStatusBar(Activity act, int id) {
        final String newStatus = (String) act.getResources().getText(id);

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatusBar.setText(newStatus + "\n" + getTransmittingStatus()); // 顯示在全域狀態顯示列上
            }
        });
    }

    /**
     * Logs a banner that marks the end of an update.
     */
    private void endTag() {
        OtaSollavelActivity.Log.i(TAG, "***************************************" +
                "\n*****$$$$$$$****$$***$$****$$$$$*******" +
                "\n*****$$*********$$$**$$****$$**$$$*****" +
                "\n*****$$$$$$$****$$*$*$$****$$***$$*****" +
                "\n*****$$*********$$**$$$****$$**$$$*****" +
                "\n*****$$$$$$$****$$***$$****$$$$$*******" +
                "\n***************************************\n");
    }
	private Bitmap largeIcon;
	private Intent notificationIntent;

	public static String getTheDeviceAddrWhichHadConnected() {
		
		return checkDeviceAddress;
	}
	
	/**
	 * Restores a file choice saved in the app's external files directory. The file name depends on
	 * mode and slot: mode 2, slot 1 reads FLOW2_fc1.config. Its first line is the file path, which
	 * is loaded, shown on the button for that slot and checked; without the config file the button
	 * gets a "Select ..." prompt.
	 */
	private void initialChooseFileBtnText(int num){
		File sdCardRoot = getActivity().getBaseContext().getExternalFilesDir(null);
		 String configFile_1 = sdCardRoot.getPath() + "/"+ "FLOW" + String.valueOf(OTAmode) + "_fc1"+ ".config";
		 String configFile_2 = sdCardRoot.getPath() + "/"+ "FLOW" + String.valueOf(OTAmode) + "_fc2"+ ".config";
		 File config1 = new File(configFile_1);
		 File config2 = new File(configFile_2);
		 
		switch (num) {
		case 1:
			// Initial button 1 text
			try {
				if(config1.exists()){
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile_1)));
					final String path = br.readLine();
					OtaSollavelActivity.Log.i(TAG, "f1 exists: "+path);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(OTAmode==1 || OTAmode==3)
								btnChooseFile.setText("File Name:" + path);
							else if(OTAmode==2)
								btnChooseFile2.setText("File Name:" +path);	
						}
					});
					
					file = new File(path);
					
					filedata = read(file);
					if(filedata!=null && filedata.length > 0){
						StringBuilder builder = new StringBuilder(filedata.length);
						long startTime = System.currentTimeMillis();
						for(byte b : filedata)
			        		builder.append(String.format("%02X ", b));
						long endTime = System.currentTimeMillis();
						OtaSollavelActivity.Log.i(TAG, "Cost: " + (double)(endTime - startTime)/1000.0 + "s");
						OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): "+filedata.length+" " + builder.toString().substring(0, 59));
					}
					br.close();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(OTAmode==1 || OTAmode==3)
							{
								checkFile(file, filedata);
								if(FILE_CHECK_RESULT!=0){
									startButtonSetEnable(false);
									btnChooseFile.setBackgroundColor(Color.RED);
								}
								else{
									btnChooseFile.setBackgroundResource(R.drawable.border);
								}
							}
							else if(OTAmode==2)
							{
								checkFile(file, filedata);
								if(FILE_CHECK_RESULT!=0){
									startButtonSetEnable(false);
									btnChooseFile2.setBackgroundColor(Color.RED);
								}
								else{
									btnChooseFile2.setBackgroundResource(R.drawable.border);
								}
							}
						}
					});
				}else{
					if(OTAmode==1 || OTAmode==3)
					{
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnChooseFile.setText("Select a file / File Name:");					
							}
						});	
					}
					else if(OTAmode==2)
					{
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnChooseFile2.setText("Select a Lib.bin / File Name:");					
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Slot 2 is the App file of mode 2, shown on btnChooseFile.
		case 2:	
			// Initial button 2 text
			try {
				if(config2.exists()){
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile_2)));
					final String path = br.readLine();
					OtaSollavelActivity.Log.i(TAG, "f2 exists: "+path);
					btnChooseFile.setText("File Name:" + path);
					file2 = new File(path);
					
					filedata2 = read(file2);
					if(filedata2!=null && filedata2.length > 0){
						StringBuilder builder = new StringBuilder(filedata2.length);
						for(byte b : filedata2)
			        		builder.append(String.format("%02X ", b));
						OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): "+filedata2.length+" " + builder.toString().substring(0, 47));
					}
					br.close();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {		
						    checkFile(file2, filedata2);
						    if(FILE_CHECK_RESULT!=0){
						    	startButtonSetEnable(false);
						    	btnChooseFile.setBackgroundColor(Color.RED);
						    }
						    else{
						    	btnChooseFile.setBackgroundResource(R.drawable.border);
						    }		    							
						}
					});	
				}
				else{
					btnChooseFile.setText("Select a App.bin / File Name:");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * Resets the state an earlier instance may have left in static and instance fields, so each
	 * screen starts in mode 0 with no files, no pending results and no reconnect timers.
	 */
	private void initialVariables() {
		UpdateDone = 0;
 		OneBinUpdateDone =0;
 		ThreeByteUpdateDone =0;
		OTAstatus = STATUS_0;
		OTAmode = 0;
		hasErrorStatus = false;
		FILE_CHECK_RESULT = 0;
		file1HasBeenSelected = false;
		file2HasBeenSelected = false;
		SentZNZZOnFLOW2 = false;
		onDestroyed = false;
		isFirstConnect = true;
		serviceDiscoverCountDownFlag = false;
		startUpdatingFlag = false;
		closeGattConnectionFlag = false;
		transmittingStatus = -1;
		checkDeviceAddress = "";
		OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
		indicateEnabled = false;
		timerCounter = 0;
		bleSwitchStatus = true;
		RecoverGatt = false;
		UpdatingAbortFlag = false;
		pFSsetted = false;
		pauseUpdating = false;
		firstScanAndReconnect = null;
		secondScanAndReconnect = null;
	}
	
	/**
	 * Logs procedureFlow as "[1] name", "[2] name" and so on, using keys 1 to size.
	 */
	private void printFlow1ProcedureResult() {
		for (int j = 0; j < procedureFlow.size(); j++)
			OtaSollavelActivity.Log.i(TAG, "[" + String.valueOf(j+1) + "] "+ procedureFlow.get((j+1)));
	}
	
	/**
	 * Clears the flow 1 milestones and restarts checkpoint numbering at 1; the name list in
	 * procedureFlowString is kept.
	 */
	private void initialFlow1CheckPoints() {
		CHKPT1_F1_FISRT_CONNECTED = false;
		CHKPT2_F1_FIRST_DISCONNECT = false;
		CHKPT3_F1_SECOND_CONNECTED = false;
		CHKPT4_F1_START_BUTTON = false;
		CHKPT5_F1_CUSTOMER_OK = false;
		CHKPT6_F1_PRODUCT_OK = false;
		CHKPT7_F1_FIRMWARE_OK = false;
		CHKPT8_F1_LETS_START = false;
		CHKPT9_F1_END_BIN = false;
		CHKPT10_F1_SECOND_DISCONNECT = false;
		CHKPT11_F1_THIRD_CONNECTED = false;
		procedureFlowStartNum = 1;
		procedureFlow.clear();
	}
	
	private void printFlow2ProcedureResult() {
		for (int j = 0; j < procedureFlow.size(); j++)
			OtaSollavelActivity.Log.i(TAG, "[" + String.valueOf(j+1) + "] "+ procedureFlow.get((j+1)));
	}
	
	private void initialFlow2CheckPoints() {
		CHKPT1_F2_FISRT_CONNECTED = false;
		CHKPT2_F2_FIRST_DISCONNECT = false;
		CHKPT3_F2_SECOND_CONNECTED = false;
		CHKPT4_F2_START_BUTTON = false;
		CHKPT5_F2_CUSTOMER_OK = false;
		CHKPT6_F2_PRODUCT_OK = false;
		CHKPT7_F2_FIRMWARE_OK = false;
		CHKPT8_F2_LETS_START = false;
		CHKPT9_F2_LIB_END_BIN = false;
		CHKPT10_F2_SECOND_DISCONNECT = false;
		CHKPT11_F2_THIRD_CONNECTED = false;
		CHKPT12_F2_APP_END_BIN = false;
		CHKPT13_F2_THIRD_DISCONNECT = false;
		CHKPT14_F2_FOURTH_CONNECTED = false;
		procedureFlowStartNum = 1;
		procedureFlow.clear();
	}
	
	/**
	 * Records the next checkpoint reached: starting at 1, the first call stores key 1 and the next
	 * key 2.
	 */
	private void taggingPoints(String point) {
		procedureFlow.put(procedureFlowStartNum, point);
		procedureFlowStartNum++;
    }
    
    /**
     * Text for the second status-bar line; steps without a case here, such as Normal, give an
     * empty string.
     */
    public static String getTransmittingStatus () {
    	String status;
    	switch (proStatus) {
			case CusVerChk:	
				status = "->Costumer version checking<-";
				break;
			case ProVerChk:
				status = "->Product version checking<-";
				break;
			case FirmVerChk:
				status = "->Firmware version checking<-";
				break;
			case OTALoop:
				status = "->OTA loop support checking<-";
				break;
			case HighSpdStructure:
				status = "->High speed structure checking<-";
				break;
			case PrepareStart:
				status = "->Prepare to starting<-";
				break;
			case DataTransferring:
				status = "->binary data transferring<-";
				break;
			case ProcedureFin:
				status = "->End of the bin file<-";
				break;
			case ProcedureEnd:
				status = "->Finish update<-";
				break;
			case ServiceDiscovering:
				status = "->Services discovering<-";
				break;
			case ServiceFound:
				status = "->Service found out, Initializing<-";
				break;
			default:
				status = "";
    	}
    	
    	return status;
    }
    
    /**
     * Appends ten names after the one added in onCreate, giving indices 0 to 10 for flow 1.
     */
    private void initialProcedureTagFlow1() {
    	procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
    	procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
    	procedureFlowString.add("CHKPT4_START_BUTTON");
    	procedureFlowString.add("CHKPT5_CUSTOMER_OK");
    	procedureFlowString.add("CHKPT6_PRODUCT_OK");
    	procedureFlowString.add("CHKPT7_FIRMWARE_OK");
    	procedureFlowString.add("CHKPT8_LETS_START");
    	procedureFlowString.add("CHKPT9_END_BIN");
    	procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
    	procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
    }
    
    /**
     * Appends thirteen names, giving indices 0 to 13 for flow 2.
     */
    private void initialProcedureTagFlow2() {
    	procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
    	procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
    	procedureFlowString.add("CHKPT4_START_BUTTON");
    	procedureFlowString.add("CHKPT5_CUSTOMER_OK");
    	procedureFlowString.add("CHKPT6_PRODUCT_OK");
    	procedureFlowString.add("CHKPT7_FIRMWARE_OK");
    	procedureFlowString.add("CHKPT8_LETS_START");
    	procedureFlowString.add("CHKPT9_LIB_END_BIN");
    	procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
    	procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
    	procedureFlowString.add("CHKPT12_APP_END_BIN");
    	procedureFlowString.add("CHKPT13_THIRD_DISCONNECT");
    	procedureFlowString.add("CHKPT14_FOURTH_CONNECTED");
    }
     
    /**
     * Appends "Wrong procedure" to the status bar with a code in the form current step number,
     * dash, expected step number.
     */
    private void detectedWrongProcedure(final String errorCode) {
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvStatusBar.setText(tvStatusBar.getText() +"\n"+"Wrong procedure!! error code: ["+errorCode+"]");
			}
		});
    }
    
    /**
     * Shows a reconnecting screen for a device seen before: the UUID labels and the disconnected
     * look. It then registers the BLE receiver and binds the service so onServiceConnected runs.
     */
    private void recoverScreen() {    	
    	showOTAuUID();
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imgConnect.setImageResource(R.drawable.connect_cross);
				pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
				tvStatusBar.setText(R.string.disconnected);
			}

		});
		
		getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());

		Intent newScanIntent = new Intent(getActivity(), BleService.class);
		getActivity().bindService(newScanIntent, this, getActivity().BIND_AUTO_CREATE);	
   }

	/**
	 * Builds the notification parts once per screen: the manager, a PendingIntent that reopens
	 * OtaSollavelActivity with a "MainPageDelay" extra of 2, and the builder with the small icon
	 * and time.
	 */
	private void initialNotification() {
		manager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));  
      	largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
  		
  		notificationIntent = new Intent(getActivity(), OtaSollavelActivity.class);
  		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		notificationIntent.putExtra("MainPageDelay", 2L);
  		contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  		
  		builder = new NotificationCompat.Builder(getActivity().getBaseContext());
  		builder.setSmallIcon(R.drawable.logo32)
  		       .setWhen(System.currentTimeMillis());
	}
    /**
     * Set by the end receiver; after that, startButtonSetEnable(true) only enables the button and
     * starts nothing.
     */
    private boolean end_ota;

    /**
     * Starts a scan and, if no reconnect timer exists, builds a 30-second timer ticking every 2
     * seconds that connects when the scan finds the device while disconnected; the caller starts
     * it. If the link is still down at the end, a disconnected state leads to the reset-Bluetooth
     * dialog or notification. A connecting state waits 30 more seconds before doing the same.
     */
    private void firstReConnectionGo(final String connectedAddress) {
        OtaSollavelActivity.clearReconnDeviceList();
        OtaSollavelActivity.Log.i(TAG, "Start scan");
        OtaSollavelActivity.scanner.start();
        if (firstScanAndReconnect == null && secondScanAndReconnect == null) {
            firstScanAndReconnect = new CountDownTimer(30 * 1000, 2 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    OtaSollavelActivity.Log.i(TAG, "Reconnect count down: " +
                            String.valueOf(millisUntilFinished / (2 * 1000)));
                    boolean connectable = OtaSollavelActivity.matchConnectedDeviceInNewList(connectedAddress);
                    // State 0 is disconnected, 1 connecting and 2 connected, the BluetoothProfile
                    // values.
                    if (BleManager.connectionState == 0 && connectable) {
                        if (!onDestroyed) {
                            if (OtaSollavelActivity.scanner.getScanningState()) {
                                OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                OtaSollavelActivity.scanner.stop();
                            }

                            Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
                            OtaSollavelActivity.Log.i(TAG, "Start connect");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                                }
                            });
                        }
                    } else if (BleManager.connectionState == 1 && connectable) {
                        OtaSollavelActivity.Log.i(TAG, "Device has found, waiting for connect to the device.");
                        if (OtaSollavelActivity.scanner.getScanningState()) {
                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                            OtaSollavelActivity.scanner.stop();
                        }
                    }

                    if (BleManager.connectionState == 2) {
                        OtaSollavelActivity.Log.i(TAG, "Device has connected.");
                        if (OtaSollavelActivity.scanner.getScanningState()) {
                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                            OtaSollavelActivity.scanner.stop();
                        }
                    }

                    if (!connectable) {
                        OtaSollavelActivity.Log.i(TAG, "Device has not found.");
                    }
                }

                @Override
                public void onFinish() {
                    if (!onDestroyed && BleManager.connectionState != 2) {
                        switch (BleManager.connectionState) {
                            case 0:
                                if (procedureEndDialog != null && !pauseUpdating) {
                                    procedureEndDialog.dismiss();
                                    procedureEndDialog = null;
                                }
                                startCountDownFlag = false;
                                if (!pauseUpdating) {
                                    btResetDialogPopped = true;
                                    // Dismissing the dialog turns the adapter off; the Bluetooth
                                    // switch checker then turns it back on and starts the second
                                    // reconnect timer.
                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                        @Override
                                        public void onDismiss() {
                                            btResetDialogPopped = false;
                                            if (bleService.getBleManager().getAdapter().isEnabled()) {
                                                bleService.getBleManager().getAdapter().disable();
                                            }
                                        }
                                    }, R.string.reset_bt_notification, false)
                                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                } else {
                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                        .setContentText(getResources().getText(R.string.bt_reset_notifying));
                                    Notification notification = builder.build();
                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                    manager.notify(1, notification);
                                    // onResume shows the reset dialog for this phase when the user
                                    // returns.
                                    reconnFailedNotifyTriggerPhase = 1;
                                }
                                firstScanAndReconnect = null;
                                break;
                            case 1:
                                restartCountDownFlag = true;
                                // One interval of 30 s, so onTick fires once at the start and
                                // onFinish does the work.
                                new CountDownTimer(30 * 1000, 30 * 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Only the final callback matters
                                    }

                                    @Override
                                    public void onFinish() {
                                        if (procedureEndDialog != null && !pauseUpdating) {
                                            procedureEndDialog.dismiss();
                                            procedureEndDialog = null;
                                        }
                                        restartCountDownFlag = false;
                                        startCountDownFlag = false;
                                        if (!onDestroyed) {
                                            if (BleManager.connectionState != 2) {
                                                if (!pauseUpdating) {
                                                    btResetDialogPopped = true;
                                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            btResetDialogPopped = false;
                                                            if (bleService.getBleManager().getAdapter().isEnabled()) {
                                                                bleService.getBleManager().getAdapter().disable();
                                                            }
                                                        }
                                                    }, R.string.reset_bt_notification, false)
                                                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                                } else {
                                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                                        .setContentText(getResources().getText(R.string.bt_reset_notifying));
                                                    Notification notification = builder.build();
                                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                    manager.notify(1, notification);
                                                    reconnFailedNotifyTriggerPhase = 1;
                                                }
                                            }
                                            firstScanAndReconnect = null;
                                        }
                                    }
                                }.start();
                                break;
                            default:
                                break;
                        }
                    }

                    if (OtaSollavelActivity.scanner.getScanningState()) {
                        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                        OtaSollavelActivity.scanner.stop();
                    }
                }
            };
        } else {
            OtaSollavelActivity.Log.i(TAG, "firstScanAndReconnect exist: " +
                    (firstScanAndReconnect != null) + ", secondScanAndReconnect exist: " +
                    (secondScanAndReconnect != null));
        }
    }

    /**
     * Sets the start button state. Enabling it also loads the file at
     * OtaSollavelActivity.ota_doc_url, checks it and calls doStartUpdate, so each enable starts an
     * update until the end broadcast sets end_ota. doStartUpdate calls this with false, which goes
     * no further.
     */
    private void startButtonSetEnable(boolean set) {
        OtaSollavelActivity.Log.i(TAG, "btnStartUpdate.setEnabled(" + set + ")");
        btnStartUpdate.setEnabled(set);
        if (set) {
            if (!end_ota) {
                file = new File(OtaSollavelActivity.ota_doc_url);
                filedata = read(file);
                checkFile(file, filedata);
                doStartUpdate();
            }
        }
    }

    /**
     * Starts an update with the loaded files. Mode 3 writes the code-start request once response
     * notifications are on. Modes 1 and 2 fetch the command characteristic: mode 2 goes through
     * reCheck for a status-0 device or after autoUpdate marked a fresh start, and otherwise only
     * locks a button. Mode 1 sends the customer version request at once.
     */
    private void doStartUpdate() {
        if (null == file || ((null == file2) && OTAmode == 2)) {
            // Have not selected a file or file2
            tvStatusBar.setText("Please select a file");
        }
        // && binds tighter than ||, so this reads as (file and data loaded in mode 1 or 3) or
        // (mode 2 with both files and both data arrays loaded).
        if (null != file && null != filedata && (OTAmode == 1 || OTAmode == 3) || OTAmode == 2 && null != file2 && null != filedata2 && null != file && null != filedata) {
            if(OTAmode == 1 || OTAmode == 3){
                file1HasBeenSelected = true;
                OtaSollavelActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
            }
            if (OTAmode == 2) {
                file1HasBeenSelected = true;
                OtaSollavelActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
                file2HasBeenSelected = true;
                OtaSollavelActivity.Log.i(TAG, "Modify the file2Selected flag: " + file2HasBeenSelected + ".");
            }

            startUpdatingFlag = true;

            if (OTAmode == 3){
                btnChooseFile.setEnabled(false);
                btnChooseFile2.setEnabled(false);
                OtaSollavelActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
                Uuid uuids = new UuidManager(getActivity()).get();

                //Use the update code service for 3-byte or 7-byte devices
                BluetoothGattService updateCodeService = bleService.getBleManager().getSupportedGattService(uuids.getUUID_UPDATE_CODE_SERVICE());
                writeCodeChar = updateCodeService.getCharacteristic(uuids.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

                if(CodeType.equals("00000000") || CodeType.equals("00000001")) {
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                }else if(CodeType.equals("00000100") || CodeType.equals("00000101")) {
                    byte[] low_high = {filedata[1], filedata[2]};
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], low_high, filedata[3]));
                }

                writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                BluetoothGattCharacteristic writeCodeCharAck = updateCodeService.getCharacteristic(uuids.getUUID_RESP_INDICATION_CHARACTERISTIC());

                bleService.getBleManager().notifyCharacteristic(writeCodeCharAck, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor des, int status) {
                        proStatus = procedureStatus.DataTransferring;
                        bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    }
                });

                tvStatusBar.setText(R.string.master2slave);
                startButtonSetEnable(false);
                tvPercent.setVisibility(View.VISIBLE);
            } else if (OTAmode == 1 || OTAmode == 2) {
                if (!hasStatus) {
                    OtaSollavelActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW1");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW2");
                }
                //Use the OTA service command characteristic for modes 1 and 2
                BluetoothGattService otaService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                cmdChar = otaService.getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(Utils.Request_Customer_Version());
                StringBuilder logOfcmdChar = new StringBuilder(cmdChar.getValue().length);
                if(cmdChar != null) {
                    for (byte BytechmdChar : cmdChar.getValue()) logOfcmdChar.append(String.format("%02X ", BytechmdChar));
                }
                OtaSollavelActivity.Log.i(TAG, "cmdChar: " + logOfcmdChar.toString());

                // Mode 2 at status 0 begins with a disconnect cycle; the customer version request
                // comes from autoUpdate once a later connection reports status 1 or 2 with both
                // files selected.
                if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2)) {
                    reCheck();
                    CHKPT4_F2_START_BUTTON = true;
                    taggingPoints(procedureFlowString.get(3));
                    SentZNZZOnFLOW2 = false;
                } else if (OTAmode == 2 && !Arrays.equals(OTAstatus, STATUS_0)) {
                    btnChooseFile2.setEnabled(false);
                } else {
                    CHKPT4_F1_START_BUTTON = true;
                    taggingPoints(procedureFlowString.get(3));
                    btnChooseFile.setEnabled(false);
                    btnCancel.setVisibility(View.INVISIBLE);
                    transmittingStatus = 0;
                    proStatus = procedureStatus.CusVerChk;
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / pgbProgress.getMax()) * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    // A fresh three-byte address buffer; the start response replaces it with the
                    // block's start address.
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void prepareToAutoUpdate() {}

    /**
     * Cancelling EnableUpdateDialog needs no action here.
     */
    @Override
    public void onCancel() {}
}
