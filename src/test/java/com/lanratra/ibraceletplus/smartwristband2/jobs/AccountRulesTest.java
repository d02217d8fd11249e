/*
 * Tests for refusals in account flows: a band already owned by another account, a session ended by
 * signing in on another phone, and backend errors shown by screens. otherPhone opens a second
 * session for an account in the backend. That changes band ownership or invalidates the app's
 * token, and each test then reads the dialog or toast the app shows and the screen it starts.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanratra.ibraceletplus.smartwristband2.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.RegisterActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.AddSportMomentFriendActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import band.Band;
import host.Backend;
import host.Screens;

/** The rules the account jobs rest on: the band's owner, the session's end, the backend's refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void bandOfAnotherAccountShowsItsMaskedOwner() throws Exception {
        Band band = fresh(true, "");
        account("bobby@example.com");
        // Bob's other session authorises the band first, so it belongs to him before Ann connects.
        backend.call("/ronaldo-gearcenter", "gear_auth", new JSONObject().put("tid", otherPhone("bobby@example.com")).put("mac_id", band.address));
        account("ann@example.com");
        ConnectDeviceNewActivity connect = connect(logIn("ann@example.com"));
        // Flag "2" means the band belongs to another account.
        Screens.waitFor(() -> "2".equals(runningData("Gear_Auth_Flag")), WAIT);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = text(dialog.getWindow().getDecorView(), R.id.text);
        assertEquals(String.format(str(R.string.error_42003), "bob***com"), message);
        assertTrue(message, message.contains("bob***com"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Confirming sends the user to login and clears the passport.
        assertEquals(LoginActivity.class.getName(), started(connect).getComponent().getClassName());
        assertEquals("", runningData("passport"));
    }

    @Test
    public void signingInElsewhereEndsTheSession() throws Exception {
        fresh(true, "");
        account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        // Ann signing in on another phone ends this session's token. The next request, from the
        // moments tab, gets error 41004.
        otherPhone("ann@example.com");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tab(main, R.id.main_tab_moments, "moments");
        // dialogAfter(before) skips any dialog that was already showing.
        AlertDialog prompt = dialogAfter(before);
        assertEquals(str(R.string.error_41004), shadowOf(prompt).getMessage().toString());
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void refusalsShowTheScreensOwnErrors() throws Exception {
        fresh(true, "");
        Backend.Account ann = account("ann@example.com");
        LoginActivity login = start();
        click(login, R.id.llRegister);
        RegisterActivity register = next(login);
        type(register, R.id.etName, "ann@example.com");
        type(register, R.id.etPassword, "other345");
        click(register, R.id.llRegister);
        // Registering a name that already exists is refused, and the stored password stays
        // unchanged.
        toast(R.string.app_register_error_499);
        assertEquals(Backend.md5(PASSWORD), ann.pwdMd5);
        click(register, R.id.llBack);

        MainActivity main = logIn(next(register), "ann@example.com", PASSWORD);
        click(tab(main, R.id.main_tab_moments, "moments").getView().findViewById(R.id.llscan_qrcode));
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvsearch_id));
        AddSportMomentFriendActivity add = next(main);
        // Ann enters her own code. Following is refused and her follow set stays empty.
        type(add, R.id.qrcode_et, ann.qrcode);
        click(add, R.id.ll_addFriend);
        toast(R.string.sport_moments_follow_error);
        assertTrue(ann.follows.isEmpty());
    }
}
