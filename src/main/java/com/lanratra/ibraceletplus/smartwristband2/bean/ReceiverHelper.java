/*
 * Turns system SMS and phone-state broadcasts into app-internal broadcasts, and turns a reminder
 * command broadcast into two service start requests. An SMS intent is handled at once: each PDU
 * becomes an SmsMessage, and its sender, looked-up contact name and body go out as a NEWSMS
 * broadcast. A phone-state intent only stores the context and registers the listener with
 * TelephonyManager. The listener then sends a NEWCALL broadcast on later call-state changes.
 * callContext is the state shared between onReceive and the listener. Boot completed is only
 * logged.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

public class ReceiverHelper extends BroadcastReceiver {	
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;	
	
	private static final String TAG = BluetoothLeService.class
			.getSimpleName();
	private static final String TAG_CONTENT = "ble ";
	
	private static final String strSmsReceived		= "android.provider.Telephony.SMS_RECEIVED";
	private static final String strPhoneState 		= "android.intent.action.PHONE_STATE";	
	private static final String strBootCompleted 	= "android.intent.action.BOOT_COMPLETED";

	/**
	 * Set by the phone-state branch of onReceive and read by the listener; it stays null until a
	 * phone-state intent has arrived.
	 */
	private Context callContext;	
	PhoneStateListener listener = new PhoneStateListener() 
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{				
			Log.i(TAG, "onCallStateChanged " + incomingNumber+" "+state);
			super.onCallStateChanged(state, incomingNumber);

	
			// Off-hook and idle fall through to the broadcast below with whatever number was
			// passed. Only ringing with a null or empty number returns early, so no broadcast goes
			// out for it.
			switch(state)
			{
			
			case TelephonyManager.CALL_STATE_OFFHOOK://on answer Phone
				break;
			case TelephonyManager.CALL_STATE_IDLE://after finish the call
				break;
			case TelephonyManager.CALL_STATE_RINGING://receive new Call
				if(incomingNumber == null)
					return;
				
				if(incomingNumber.length() == 0)
					return;
			break;
			}
			
			// The call broadcast carries the raw state constant so receivers can tell ringing from
			// off-hook and idle; content is always empty for calls.
			Intent intent = new Intent(
					"smartwristband2.NEWCALL_BROADCAST");
			intent.putExtra("state", state);			
			String contactName = SysUtils.getContactName(callContext, incomingNumber);			
			Log.i(TAG, String.format("receive new call : %1$s", contactName));
			intent.putExtra("number", incomingNumber);
			intent.putExtra("dispname", contactName);
			intent.putExtra("content", "");
			// Limits delivery to receivers in this app's own package.
			intent.setPackage(callContext.getPackageName());

			callContext.sendBroadcast(intent);
		}		
	};
	 
	@Override
	public void onReceive(Context context, Intent intent) 
	{			
		
		// 收到短信
		if(intent.getAction().equals(strSmsReceived))		{
			Log.w(TAG, TAG_CONTENT + "receive sms");
			StringBuilder sb = new StringBuilder();
			Bundle bundle = intent.getExtras();
			SmsMessage msgs[] = null;
			if (bundle != null) {
				// Each element of the pdus extra is one raw PDU byte array, and the loop below
				// sends one broadcast per decoded message.
				Object[] info = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[info.length];
				for (int i = 0; i < info.length; i++) {					
					msgs[i] = SmsMessage.createFromPdu((byte[]) info[i]);
				}
				for (SmsMessage curMsg : msgs) {

					// An exception on one message is swallowed, so the remaining messages are
					// still sent.
					try {						
						String strMessage = curMsg.getDisplayMessageBody();						
						Intent mintent = new Intent(						
								"smartwristband2.NEWSMS_BROADCAST");
						String number = curMsg.getDisplayOriginatingAddress();
						Log.i(TAG, TAG_CONTENT
								+ String.format(
										"receive sms from[%1$s] content:[%2$s]",
										number, strMessage));
						String contactName = SysUtils.getContactName(context,
								number);						
						Log.i(TAG,
								String.format("receive new sms contact: %1$s",
										contactName));
						mintent.putExtra("number", number);
						mintent.putExtra("dispname", contactName);
						mintent.putExtra("content", strMessage);
						mintent.setPackage(context.getPackageName());

						context.sendBroadcast(mintent);
					} catch (Exception e) {
					}
				}
			}

		}		
		else if (intent.getAction().equals(strPhoneState)) 
		{
			// Stored before listen() because the listener reads it when building and sending its
			// broadcast.
			this.callContext = context;
			TelephonyManager phonemgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);   		 
			phonemgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);			
		}
		else if  (intent.getAction().equals(strBootCompleted)){
			Log.e(TAG, "receive boot completed intent.");
		}else if  (intent.getAction().equals("smartwristband2.ACTION_REMINDER_CMD")){
			Log.e(TAG,
					"receive boot completed intent.");
			this.notifyReminder(context);
			this.checkReminder(context);
		}
	}
	
	
	/**
	 * The only difference from notifyReminder is the value of the cmd extra.
	 */
	private void checkReminder(Context context){
		Intent mintent = new Intent(context, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "checkReminder");
		mintent.putExtras(bundle);
		mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(mintent);
	}
	
	private void notifyReminder(Context context){
		Intent mintent = new Intent(context, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "notifyReminder");
		mintent.putExtras(bundle);
		mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(mintent);
	}
}
