package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements
		BleServiceListener, ServiceConnection,
		EnableUpdateDialog.onClickListener {

	private static final String TAG;
	private BleService bleService;
	private boolean serviceCheckComplete = false;
	private boolean chooseFileButtonClicked = false;
	private String deviceAddress;

	private static ProgressDialog progressDialog;

	private boolean OTA_EXIST = false;
	private boolean THREE_BYTE_EXIST = false;
	public static int OTAmode;
	public static int UpdateDone;

	public static int OneBinUpdateDone;
	public static int ThreeByteUpdateDone;
	public static boolean RecoverGatt;
	public static TextView tvStatusBar;

	ErrorDialog connectionTimeoutDialog;
	ErrorDialog serviceDiscoveryTimeoutDialog;

	public CountDownTimer firstScanAndReconnect;
	public CountDownTimer secondScanAndReconnect;

	/**
	 * handler
	 */
	Handler hTimeoutChecker = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 reports a connection timeout and leaves the screen when dismissed; message
			// 2 reports a service discovery timeout and keeps the screen.
			case 1:
				connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
					@Override
					public void onDismiss() {
						getActivity().onBackPressed();
					}
				}, R.string.connection_timeout, false);
				connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
				break;

			case 2:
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
	 * Polls the Bluetooth adapter every second through hBleSwitchChecker; it does nothing until
	 * the service connection flag is set.
	 */
	Runnable rBleSwitchChecker = new Runnable() {
		@Override
		public void run() {

			if (ServConnFlag) {
				final boolean adapterSwitch = bleService.getBleManager()
						.getAdapter().isEnabled();
				// Despite its name, this holds 30, the seconds between repeated enable requests.
				int five = 30;

				if (!adapterSwitch && !btResetDialogPopped) {
					bleService.getBleManager().setState(
							BluetoothProfile.STATE_DISCONNECTED);
					tvStatusBar
							.setText("Bluetooth is shut down by Android.\nSystem try to recover it... ("
									+ String.valueOf(timerCounter) + "s)");

					// Re-enable the adapter every 30 seconds while it stays off
					if (timerCounter > 0) {
						// With one tick per second, the enable request repeats at counter 30, 60,
						// 90 and so on while the adapter stays off.
						if (timerCounter % five == 0) {
							OtaSollavelActivity.Log.i(TAG, "Waiting too long time, enable again.");
							bleService.getBleManager().getAdapter().enable();
						}
					}

					// bleSwitchStatus makes the recovery steps below run once per off period; it
					// is reset to true only when the adapter is seen on again.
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

					timerCounter++;

				} else if (bleSwitchStatus == false) {
					OtaSollavelActivity.Log.i(TAG, "bluetooth ON");
					timerCounter = 0;
					tvStatusBar.setText("");
					bleSwitchStatus = true;

					tvStatusBar.setText(R.string.disconnected);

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

					OtaSollavelActivity.clearReconnDeviceList();
					OtaSollavelActivity.scanner.start();

					int delign =	2000 ;
					// Ticks every 2 seconds for 30 seconds, giving about 15 reconnect attempts
					// before onFinish reports failure.
					secondScanAndReconnect = new CountDownTimer(30000, delign) {
						@Override
						public void onTick(long millisUntilFinished) {

							String addr = deviceAddress;
							OtaSollavelActivity.Log.i(TAG,
									"Reconnect count down: "
											+ String.valueOf(millisUntilFinished / 2000));

							boolean isDeviceExist = OtaSollavelActivity
									.matchConnectedDeviceInNewList(addr);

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
									// connect is posted to the main looper so the GATT call comes
									// from the UI thread rather than the timer callback.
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

							// After the fragment is destroyed nothing is shown, so no dialog or
							// notification is tied to a gone activity.
							if (!onDestroyed) {
								if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
									startCountDownFlag = false;
									int updateDone = 0;
									// OTAmode picks which done flag is read: 1 reads
									// OneBinUpdateDone, 2 reads UpdateDone, 3 reads
									// ThreeByteUpdateDone; any other mode keeps 0.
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
										// the screen; when paused it becomes an auto-cancel
										// notification with id 1, so a later one replaces it.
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
											// Marks that the failure was already raised as a
											// notification, so it can be shown again when the
											// screen returns.
											reconnFailedNotifyTriggerPhase = 2;
										}
										// Clearing the timer lets the adapter checker create a new
										// reconnect timer next time.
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
			// Reposting here keeps the one-second poll alive; every path that returns earlier
			// stops it.
			hBleSwitchChecker.postDelayed(this, 1000);
		}
	};

	private boolean bleSwitchStatus = true;
	private int timerCounter = 0;

	private static final UUID UUID_OTA;
	private static final UUID UUID_OTA_CMD;
	private static final byte[] STATUS_0;
	private ImageView imgConnect;
	private ProgressBar pgbProgress;

	boolean screenSettingComplete;
	private TextView cdProgress;

	public static int speedModeCheckingCounter;
	public static boolean speedModeCheckingStart;
	public static boolean indicateEnabled;
	private int SPEED_MODE;
	private boolean pauseUpdating = false;
	private PendingIntent contentIntent;
	private NotificationCompat.Builder builder;
	private NotificationManager manager;
	private boolean ServConnFlag = false;
	/** File error */
	private final int FILE_ERROR_FILE_IS_VALID = 0;
	private final int FILE_ERROR_FILE_INCORRECT = 1;
	private final int FILE_ERROR_NO_HEADER = 2;
	private int SentZNZZOnFLOW1 = 0;

	private int FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
	private int reconnFailedNotifyTriggerPhase = 0;
	private boolean SentZNZZOnFLOW2 = false;

	/**
	 * Count Down Timer
	 */

	private boolean restartCountDownFlag = false;

	private boolean startCountDownFlag = false;

	private boolean progressCdFlag = true;
	private int disconnectedCountDownTimer = 0;
	private int progressCdCounter = 0;

	private boolean isServiceDiscover = false;

	private boolean hasStatus = false;

	private boolean file1HasBeenSelected = false;
	private boolean file2HasBeenSelected = false;

	private boolean onDestroyed = false;

	private boolean isFirstConnect = true;

	private boolean serviceDiscoverCountDownFlag = false;

	private boolean startUpdatingFlag = false;

	private boolean highSpeedMode = false;

	private final int highSpeedSendTimes = 4;

	private boolean isOTALoop = false;

	private boolean pFSsetted = false;

	private boolean skipOTALoop = false;

	private boolean closeGattConnectionFlag = false;

	private boolean enteredSetting = false;

	private boolean saveLastFirmVerChkResult = false;
	private boolean continueOnDisconnectedProcedure = false;
	private byte[] OTAstatus = STATUS_0;
	private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

	private Map<Integer, String> procedureFlow = new HashMap<Integer, String>();
	
	private List<String> procedureFlowString = new ArrayList<String>();

	private int procedureFlowStartNum = 1;
	private int threeByteBinSize = 2;

	/**
	 * The receiver only reacts to the update-end action; it closes the progress dialog and
	 * finishes the activity, so progressDialog must be set before that broadcast can arrive.
	 */
	public OtaSollavelStartUpdate() {
		timerTaskHandler = new Handler();
		end_ota = false;
		mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if ((intent.getAction()).equals("smartwristband2.ACTION_NOTIFY_UPdateOTAEND")) {
					end_ota = true;
					progressDialog.dismiss();
					getActivity().finish();
				}
			}
		};
	}

	Handler fstConnHandler = new Handler();

	private boolean btResetDialogPopped = false;
	private boolean UpdatingAbortFlag = false;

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
	 * Runs on a plain background thread, so it must not touch views; when the fragment is already
	 * destroyed it writes nothing, but the OTA service is still looked up first.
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
				// The request bytes come from Utils and are written with default write type, which
				// asks the device to acknowledge the write.
				mCtrlCharacteristic.setValue(Utils.Request_OTA_Loop());
				bleService.getBleManager().writeCharacteristic(
						mCtrlCharacteristic);
			}
		}
	});

	/**
	 * Despite its name, this thread writes the update-start request to the OTA command
	 * characteristic, not a connection-interval value.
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
	

	Handler hAutoUpdateProcess = new Handler();
	/**
	 * Runs off the UI thread and blocks with sleeps, so it must never be posted to a Handler on
	 * the main looper.
	 */
	private Thread autoUpdateThread = new Thread(new Runnable() {
		@Override
		public void run() {
			OtaSollavelActivity.Log.i(TAG, "start autoUpdateThread.");

			int waitingCount = 0;
			// 500 polls of 50 ms give at most about 25 seconds of waiting; after that the update
			// starts even if the service check never finished.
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
				// Also reached after the wait broke on destroy, so autoUpdate runs even when
				// onDestroyed is set.
				autoUpdate();
			}
		}
	});
	
	/**
	 * Each run reposts itself through timerTaskHandler every 1000 ms, so the counters below are in
	 * seconds and the loop keeps going until the callbacks are removed.
	 */
	Thread countDown = new Thread(new Runnable() {
        @Override
        public void run() {

            if (startCountDownFlag) {
                // The status text must be set on the UI thread, while the counter below is bumped
                // right away, so the shown value may lag by one.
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
                // getActivity() is null once the fragment is detached; the progress counter then
                // stops advancing instead of failing.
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
			if (speedModeCheckingStart) {
				// The check fires on the run where the counter is 7, about seven seconds after
				// checking began, and clears both fields so it fires once per start.
				if (speedModeCheckingCounter > 6) {
					speedModeCheckingStart = false;
					speedModeCheckingCounter = 0;
					OtaSollavelActivity.Log.i(TAG, "[4]speedModeCheckingStart = "
							+ speedModeCheckingStart);
					int CHECK_SPEED_MODE = 0;
					// Speed mode defaults to 1 when no value is stored, so a fresh install shows
					// the dialog.
					CHECK_SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(
							getString(R.string.speed_mode), 1);
					OtaSollavelActivity.Log.i(TAG, "CHECK_SPEED_MODE: " + CHECK_SPEED_MODE);
					if (CHECK_SPEED_MODE == 1) {

						ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
				            @Override
				            public void onDismiss() {
								// Dismissing the dialog drops the link and stores speed mode 0, so
								// the next connection uses the other mode and the action bar menu
								// reflects it.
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
				speedModeCheckingCounter++;
			} else {
				// While checking is off the counter is held at 0, so a later start always counts
				// from zero.
				speedModeCheckingCounter = 0;
			}
			OtaSollavelActivity.Log.i(TAG, "[after] speedModeCheckingCounter: "
					+ String.valueOf(speedModeCheckingCounter));

			timerTaskHandler.postDelayed(countDown, 1000);
		}
    });
}
