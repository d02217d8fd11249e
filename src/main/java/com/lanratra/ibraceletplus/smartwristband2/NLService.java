/*
 * Listens to the system notification stream, pulls a sender and a message out of each clearable
 * notification, and broadcasts them to this app's own package under the
 * smartwristband2.ACTION_NOTIFY_NLS action. onCreate opens the SQLite helper into a static field.
 * Both onCreate and onNotificationRemoved use that helper to start BluetoothLeService with the
 * "connect_test" command, but only when a device address is stored and P_EXIT_APP is not true.
 * Each posted notification is parsed twice, once from its ticker text and once from its title and
 * text extras. The ticker results win field by field.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NLService extends NotificationListenerService {
    /**
     * Holds the last notification handed to onNotificationPosted, as a static field. It is
     * overwritten for each notification that gets past the clearable check, and nothing in this
     * class clears it on removal.
     */
    public static StatusBarNotification mPostedNotification;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Static so that onNotificationRemoved can reuse the helper opened in onCreate. It uses the
     * same file name and version 5 as RegisterActivity's helper.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
                    "ibraceletplus.db", null, 5);
            // Boolean.parseBoolean returns true only for the text "true", in any letter case, so
            // any other stored value counts as not exited.
            boolean exit_app = Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false)));
            // Any exception in this block, including one from the database, is caught and ignored,
            // so the listener still starts.
            if(IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() != null &&
                    exit_app == false){
                Intent intent = new Intent(this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "connect_test");
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            }
        } catch (Exception e){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Notification.extras and the EXTRA_* keys exist only from API level 19, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
		/*
		 * 当系统收到新的通知后出发回调
		 */

        String title = "";
        // Builds a tab-separated string of the id, ticker, package and clearable flag, used only
        // for the log line below.
        String string = sbn.getId()
                +"\t" + sbn.getNotification().tickerText
                +"\t" + sbn.getPackageName()
                + "\t" + sbn.isClearable();
        Log.i(TAG,"onNotificationPosted");
        Log.i(TAG,string);

        if(!sbn.isClearable())
            return;//如果不能clear掉,return

        try{
            String username_ticker = "";
            String message_ticker = "";
            // Ticker parsing splits the text at the first ASCII colon, or at the first full-width
            // colon "：" if there is no ASCII one, and trims both halves. For example, "Sender: see
            // you: 5pm" gives the username "Sender" and the message "see you: 5pm". With no colon,
            // both stay empty.
            if( sbn.getNotification().tickerText !=null) {
                if( sbn.getNotification().tickerText.length()>0 ){

                    Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_NLS");
                    intent.putExtra("notification_event", "onNotificationPosted :" + sbn.getPackageName());
                    title = sbn.getNotification().tickerText.toString();
                    int index = title.indexOf(":");
                    if( index != -1){
                        username_ticker = title.substring(0, index).trim();
                        message_ticker = title.substring(index+1, title.length()).trim();
                    }else{
                        index = title.indexOf("：");
                        if( index != -1){
                            username_ticker = title.substring(0, index).trim();
                            message_ticker = title.substring(index+1, title.length()).trim();
                        }
                    }

                }
            }
            Log.i(TAG, String.format("username1 %s content1 %s", username_ticker, message_ticker) );

            String username_content = "";
            String message_content = "";
            // Stored before the extras are read, so it holds this notification even if the parsing
            // below throws.
            mPostedNotification = sbn;
            Bundle extras = mPostedNotification.getNotification().extras;
            // The title may be absent, and a null title skips the whole extras branch below.
            String notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE) != null
                    ? extras.getCharSequence(Notification.EXTRA_TITLE).toString() : null;
            CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

            Log.i("SevenNLS","notificationTitle:"+notificationTitle);
            Log.i("SevenNLS","notificationText:"+notificationText);

            // Extras parsing applies the same colon rules to EXTRA_TEXT. If the part before the
            // colon equals the title, as with title "Sender" and text "Sender: hello", the user is
            // "Sender" and the message is "hello". If it differs, as with title "Group" and text
            // "Member: hi", the message is the whole text "Member: hi" and the user is the title.
            // With no colon, the title is the user and the text is the message. With no text, only
            // the user is set.
            if( notificationTitle != null ){
                if( notificationTitle.length()>0 ){

                    if( notificationText != null && notificationText.length()>0 ) {
                        String string_text = notificationText.toString();
                        int index = string_text.indexOf(":");
                        if( index != -1){
                            title = string_text.substring(0, index).trim();
                            message_content = string_text.substring(index + 1, string_text.length()).trim();

                            if( notificationTitle.equals(title)){
                                username_content = title;
                            }else{
                                message_content = string_text;
                                username_content = notificationTitle;
                            }
                        }else{
                            index = string_text.indexOf("：");
                            if( index != -1){
                                title = string_text.substring(0, index).trim();
                                message_content = string_text.substring(index + 1, string_text.length()).trim();

                                if( notificationTitle.equals(title)){
                                    username_content = title;
                                }else{
                                    message_content = string_text;
                                    username_content = notificationTitle;
                                }
                            }else{
                                username_content = notificationTitle;
                                message_content = string_text;
                            }
                        }
                    } else {
                        username_content = notificationTitle;
                    }
                }
            }
            Log.i(TAG, String.format("username2 %s content2 %s", username_content, message_content) );

            // Merges field by field: each ticker value wins if it is non-empty, otherwise its
            // extras value is used. A ticker with no colon therefore defers both fields to the
            // extras.
            String username = username_ticker;
            String message = message_ticker;

            if( username.isEmpty() ){
                username = username_content;
            }
            if( message.isEmpty() ){
                message = message_content;
            }

            // The broadcast is sent only when both fields are non-empty. setPackage limits
            // delivery to receivers inside this app, and the extras carry the user, the text and
            // the source package, with an empty event string.
            if( !username.isEmpty() && !message.isEmpty() ) {
                Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_NLS");
                intent.setPackage(getPackageName());
                intent.putExtra("notification_event", "");
                intent.putExtra("notification_user", username);
                intent.putExtra("notification_text", message);
                intent.putExtra("notification_package", sbn.getPackageName());
                sendBroadcast(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
		/*
		 * 当系统有通知被删除时出发回调
		 */

        try {
            // Repeats onCreate's service start on every removal, using the static helper that
            // onCreate set up.
            boolean exit_app = Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false)));
            if(IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() != null &&
                    exit_app == false){
                Intent intent = new Intent(this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "connect_test");
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            }

            Log.i(TAG, "********** onNotificationRemoved");
            Log.i(TAG, "ID :" + sbn.getId()
                    + "\t" + sbn.getNotification().tickerText
                    + "\t" + sbn.getPackageName());

            String string = "ID :" + sbn.getId()
                    + "\t" + sbn.getNotification().tickerText
                    + "\t" + sbn.getPackageName();
            Log.i(TAG, string );
        }catch(Exception e){
        }
    }
}
