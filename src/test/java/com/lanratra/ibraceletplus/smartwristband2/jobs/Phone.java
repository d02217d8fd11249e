package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.SplashActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import band.Band;
import host.Backend;
import host.Screens;

/** What the account and friends tests share: a phone with the band near, the backend stand-in, the app run as a user runs it. */
final class Phone {

    /**
     * One password for every account: registration sends it plain, login sends its md5.
     */
    static final String PASSWORD = "secret12";
    static Backend backend;

    private Phone() {
    }

    /** An empty app and backend, the SD card in, the band (not bound) near; the splash leads to login on a first start, else to the main screen. */
    static Band fresh(boolean firstStart, String bandData) throws IOException {
        Band band = Screens.freshPhone(bandData, firstStart, false);
        // Storage paths such as the share picture's need the SD card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new backend on each fresh start, so accounts from an earlier test are not seen.
        backend = Backend.start();
        return band;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String runningData(String key) {
        // A missing key gives "", never null, so callers can use equals and isEmpty.
        return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
    }

    /** The day a number of days before today, as the app and the backend write it. */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Adding days rolls over month and year ends.
        c.add(Calendar.DATE, -daysAgo);
        // yyyy-MM-dd strings sort as dates, which the history tests rely on.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    // ------------------------------------------------------------ another phone, on the backend

    /** An account registered on another phone. */
    static Backend.Account account(String email) throws JSONException {
        backend.call("/ronaldo-member", "register", new JSONObject().put("username", email).put("pwd", PASSWORD));
        return backend.accounts.get(email);
    }

    /** The account logged in on another phone: its token. */
    static String otherPhone(String email) throws JSONException {
        // Login sends the md5 of the password, not the plain one registration took; the token is
        // body.tid.
        return backend.call("/ronaldo-member", "login", new JSONObject().put("username", email).put("pwd", Backend.md5(PASSWORD)))
                .getJSONObject("body").getString("tid");
    }

    /** Another phone uploads a band's steps of one day for its account. */
    static void upload(String tid, int daysAgo, int steps) throws JSONException {
        // Calories are steps / 25 in integer division: 3000 steps give 120, 24 give 0.
        JSONObject row = new JSONObject().put("id", String.valueOf(daysAgo)).put("mac_id", "A1B2C3D4E5F6")
                .put("datetime", day(daysAgo) + "T08:00:00").put("step", steps).put("calories", steps / 25);
        backend.call("/ronaldo-member", "upload_fitness", new JSONObject().put("tid", tid).put("datalist", new JSONArray().put(row)));
    }

    // ------------------------------------------------------------ the screens

    /** Hands a finished screen's result to the screen (or its fragment) that asked for it. */
    static void result(Activity to, Intent request, Activity from) {
        // The result code and intent are those the finished screen set; idle lets the receiver act
        // on them.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Screens.idle();
    }

    /** The launcher screen, its delay, and the screen it leads to. */
    static <T extends Activity> T start() {
        SplashActivity splash = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // 1500 ms covers the splash delay before it opens the next screen.
        Screens.idleFor(1500);
        return Screens.next(splash);
    }

    /** The login screen filled in and sent; the main screen it leads to. */
    static MainActivity logIn(LoginActivity login, String email, String password) {
        type(login, R.id.etName, email);
        type(login, R.id.etPassword, password);
        click(login, R.id.llLogin);
        return Screens.next(login);
    }

    /** A first start of the app, logged in with the account's password. */
    static MainActivity logIn(String email) {
        // The cast holds only on a first start, where the splash leads to login; otherwise it
        // throws.
        return logIn((LoginActivity) start(), email, PASSWORD);
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F tab(MainActivity main, int tabId, String tag) {
        click(main, tabId);
        // Null if the tag does not match the tab's fragment.
        return (F) main.getFragmentManager().findFragmentByTag(tag);
    }

    /** Binds the band from the menu's connect screen; the screen stays open. */
    static ConnectDeviceNewActivity connect(MainActivity main) {
        click(main, R.id.menu_connect_device);
        ConnectDeviceNewActivity connect = Screens.next(main);
        ListView nearby = connect.findViewById(R.id.nearby_device_listView);
        // Always picks the first device in the nearby list.
        nearby.performItemClick(nearby.getAdapter().getView(0, null, nearby), 0, 0);
        Screens.idle();
        return connect;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        v.performClick();
        Screens.idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Waits for a toast: most screens show the answer of an HTTP call so. */
    static void toast(int id) {
        String text = str(id);
        // Waits up to WAIT for the latest toast to equal the text; an earlier toast with the same
        // text also passes.
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), Screens.WAIT);
    }

    /** Waits for an alert dialog other than the one given. */
    static AlertDialog dialogAfter(AlertDialog before) {
        // Compared by identity, so only a newly shown dialog ends the wait; a null latest dialog
        // keeps waiting.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before, Screens.WAIT);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The image a share hands the share sheet (the chooser's EXTRA_STREAM), read as the receiving app reads it. */
    static byte[] sharedImage(Intent chooser) throws IOException {
        // The chooser wraps the SEND intent in EXTRA_INTENT; the image URI is that intent's
        // EXTRA_STREAM.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Screens.idle();
    }
}
