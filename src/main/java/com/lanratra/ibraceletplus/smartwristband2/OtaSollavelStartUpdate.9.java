package com.lanratra.ibraceletplus.smartwristband2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
	private final static String TAG;
	private Button btnChooseFile,btnChooseFile2;
	public static TextView tvStatusBar;
	private ImageView imgConnect;
	private ProgressBar pgbProgress;
	private File file, file2;
	private byte[] filedata, filedata2;
	private int FILE_CHECK_RESULT, timerCounter;
	private Bitmap largeIcon;
	private Intent notificationIntent;
	private PendingIntent contentIntent;
	private NotificationManager manager;
	private NotificationCompat.Builder builder;
	private BroadcastReceiver bleActionsReceiver;
	private boolean file1HasBeenSelected, file2HasBeenSelected, SentZNZZOnFLOW2, onDestroyed;
	private boolean isFirstConnect, serviceDiscoverCountDownFlag, startUpdatingFlag, closeGattConnectionFlag;
	private boolean bleSwitchStatus, UpdatingAbortFlag, pFSsetted;
	private static int transmittingStatus;
	private Map<Integer, String> procedureFlow;
	private List<String> procedureFlowString;
	private int procedureFlowStartNum;
	private boolean
		// For flow1 : (Check point)
		CHKPT1_F1_FISRT_CONNECTED,
		CHKPT2_F1_FIRST_DISCONNECT,
		CHKPT3_F1_SECOND_CONNECTED,
		CHKPT4_F1_START_BUTTON,
		CHKPT5_F1_CUSTOMER_OK,
		CHKPT6_F1_PRODUCT_OK,
		CHKPT7_F1_FIRMWARE_OK,
		CHKPT8_F1_LETS_START,
		CHKPT9_F1_END_BIN,
		CHKPT10_F1_SECOND_DISCONNECT,
		CHKPT11_F1_THIRD_CONNECTED,
		
		// For flow2 : (Check point)
		CHKPT1_F2_FISRT_CONNECTED,
		CHKPT2_F2_FIRST_DISCONNECT,
		CHKPT3_F2_SECOND_CONNECTED,
		CHKPT4_F2_START_BUTTON,
		CHKPT5_F2_CUSTOMER_OK,
		CHKPT6_F2_PRODUCT_OK,
		CHKPT7_F2_FIRMWARE_OK,
		CHKPT8_F2_LETS_START,
		CHKPT9_F2_LIB_END_BIN,
		CHKPT10_F2_SECOND_DISCONNECT,
		CHKPT11_F2_THIRD_CONNECTED,
		CHKPT12_F2_APP_END_BIN,
		CHKPT13_F2_THIRD_DISCONNECT,
		CHKPT14_F2_FOURTH_CONNECTED;
	public static boolean indicateEnabled;
	public CountDownTimer firstScanAndReconnect;
	public CountDownTimer secondScanAndReconnect;
	private byte[] OTAstatus;
	public static int UpdateDone;
	private boolean pauseUpdating;
	
	private static final byte[] STATUS_0;
	private static String checkDeviceAddress;
	public static int OneBinUpdateDone;
	public static int ThreeByteUpdateDone;
	public static int OTAmode;
 	public static procedureStatus proStatus;
	public static boolean hasErrorStatus;
	public static boolean RecoverGatt;

	public static String getTheDeviceAddrWhichHadConnected() {
		
		return checkDeviceAddress;
	}
	
	/**
	 * Restores the chosen file for button num from the per-mode config file
	 * FLOW<OTAmode>_fc<num>.config, whose first line holds the file path; reloads its bytes and
	 * marks the button red when checkFile reports a non-zero result.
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
					// readLine returns null on an empty config file, and new File(null) then
					// throws, landing in the catch with no UI change beyond the text already
					// posted.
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
						// The hex dump uses three characters per byte ("XX "), so substring(0, 59)
						// covers the first 20 bytes minus the trailing space; a file shorter than
						// 20 bytes makes substring throw, which the catch below swallows and skips
						// the button colouring.
						OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): "+filedata.length+" " + builder.toString().substring(0, 59));
					}
					// The reader is closed only on the normal path; an exception before this line
					// leaves it open.
					br.close();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(OTAmode==1 || OTAmode==3)
							{
								// Runs on the UI thread because it may disable the start button
								// and recolour the view.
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
					// With no config file the button shows the prompt text; OTAmode 2 uses the
					// second button and a library file prompt.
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

		case 2:	
			// Initial button 2 text
			try {
				if(config2.exists()){
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile_2)));
					final String path = br.readLine();
					OtaSollavelActivity.Log.i(TAG, "f2 exists: "+path);
					// Unlike case 1, this text is set directly rather than posted to the UI
					// thread, so case 2 must be called from the UI thread.
					btnChooseFile.setText("File Name:" + path);
					file2 = new File(path);
					
					filedata2 = read(file2);
					if(filedata2!=null && filedata2.length > 0){
						StringBuilder builder = new StringBuilder(filedata2.length);
						for(byte b : filedata2)
			        		builder.append(String.format("%02X ", b));
						// At three characters per byte, substring(0, 47) keeps the first 16 bytes
						// without the trailing space; a file shorter than 16 bytes throws here and
						// the checkFile step below is skipped.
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
	 * Resets every per-session flag and shared static before a new update; OTAmode returns to 0,
	 * which matches none of the mode branches in initialChooseFileBtnText.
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
		// -1 marks that no transmission has started yet.
		transmittingStatus = -1;
		// Empty until a device connects, so getTheDeviceAddrWhichHadConnected returns "" before
		// then.
		checkDeviceAddress = "";
		OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
		indicateEnabled = false;
		timerCounter = 0;
		bleSwitchStatus = true;
		RecoverGatt = false;
		UpdatingAbortFlag = false;
		pFSsetted = false;
		pauseUpdating = false;
		// Timers are dropped, not cancelled, so any already running keeps ticking.
		firstScanAndReconnect = null;
		secondScanAndReconnect = null;
	}
	
	private void printFlow1ProcedureResult() {
		// Reads keys 1..size() in order, so it only lists every tag when taggingPoints was the
		// sole writer since the last clear.
		for (int j = 0; j < procedureFlow.size(); j++)
			OtaSollavelActivity.Log.i(TAG, "[" + String.valueOf(j+1) + "] "+ procedureFlow.get((j+1)));
	}
	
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
		// Restarting the counter at 1 together with clearing the map keeps keys contiguous from 1
		// for the next run.
		procedureFlowStartNum = 1;
		procedureFlow.clear();
	}
	
	private void printFlow2ProcedureResult() {
		// Same key walk as flow 1; both flows share procedureFlow, so only the entries of the flow
		// last initialised are printed.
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
		// Counter reset and clear must stay paired, or the print loop would look up keys that are
		// not there.
		procedureFlowStartNum = 1;
		procedureFlow.clear();
	}
	
	private void taggingPoints(String point) {
		// Keys start at 1 and rise by one per tag, which is what the print loops rely on when they
		// read keys 1..size().
		procedureFlow.put(procedureFlowStartNum, point);
		procedureFlowStartNum++;
    }
    
    /**
     * Maps the shared proStatus to a status line; any value not listed yields an empty string.
     */
    public static String getTransmittingStatus () {
    	String status;
    	// Switching on an enum throws NullPointerException when proStatus has not been set yet.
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
     * Tags start at checkpoint 2; the first connection has no entry in this list.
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
     * Flow 2 adds library and app end checkpoints plus a third disconnect and fourth connect, as
     * two binaries are sent with a reconnect between them.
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
     * Appends to the existing status text rather than replacing it, so repeated errors accumulate.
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
     * Puts the screen back to its disconnected look, then re-registers the BLE receiver and
     * rebinds to BleService; calling it while already registered would register the receiver
     * twice.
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

	private void initialNotification() {
		manager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));  
      	largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
  		
  		notificationIntent = new Intent(getActivity(), OtaSollavelActivity.class);
  		// NEW_TASK plus CLEAR_TOP makes a tap on the notification reuse the existing activity and
  		// drop anything stacked above it.
  		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		notificationIntent.putExtra("MainPageDelay", 2L);
  		// FLAG_UPDATE_CURRENT lets later notifications with request code 0 replace the extras of
  		// this PendingIntent instead of keeping the old ones.
  		contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  		
  		builder = new NotificationCompat.Builder(getActivity().getBaseContext());
  		builder.setSmallIcon(R.drawable.logo32)
  		       .setWhen(System.currentTimeMillis());
	}
	
}
