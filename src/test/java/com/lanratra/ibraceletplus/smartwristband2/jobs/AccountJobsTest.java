/*
 * Account flows driven through the app's screens against the fake backend in host.Backend, using
 * the Phone and Screens helpers (fresh, account, logIn, click, type, next, toast). Each test
 * starts from fresh(true, ""). Some tests then seed accounts straight into the backend with
 * account(). The checks compare the app's stored running data (userid, passport, username,
 * Gear_Auth_Flag) with the backend's own records: accounts, tokens, mailbox and gear owners. Work
 * that finishes off the main thread, such as logging out, leaving the wizard or uploading an
 * avatar, is awaited with Screens.waitFor instead of a plain assert.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static host.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.lanratra.ibraceletplus.smartwristband2.ForgetPwdActivity;
import com.lanratra.ibraceletplus.smartwristband2.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.RegisterActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import band.Band;
import host.Backend;
import host.Screens;

/** Register, log in, forgotten password, guest and third-party sign-in, profile, password, avatar, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void registerThenLogIn() throws Exception {
        fresh(true, "");
        LoginActivity login = start();
        click(login, R.id.llRegister);
        RegisterActivity register = next(login);
        type(register, R.id.etName, "ann@example.com");
        type(register, R.id.etPassword, "secret12");
        click(register, R.id.llRegister);
        login = next(register);
        toast(R.string.app_register_success);
        Backend.Account ann = backend.accounts.get("ann@example.com");
        // The backend keeps the MD5 of the password, not the password itself.
        assertEquals(Backend.md5("secret12"), ann.pwdMd5);

        // An address without a domain ending is refused, and the refusal is set as the name
        // field's error.
        type(login, R.id.etName, "ann@example");
        click(login, R.id.llLogin);
        assertEquals(str(R.string.app_login_username_format_invalid), ((EditText) login.findViewById(R.id.etName)).getError().toString());
        type(login, R.id.etName, "ann@example.com");
        // A correct name with a wrong password shows the backend's 499 error toast.
        type(login, R.id.etPassword, "secret13");
        click(login, R.id.llLogin);
        toast(R.string.app_login_error_499);

        logIn(login, "ann@example.com", "secret12");
        assertEquals(ann.uid, runningData("userid"));
        // The stored passport is a token the backend maps back to the same uid.
        assertEquals(ann.uid, backend.tokens.get(runningData("passport")));
        assertEquals("ann@example.com", runningData("username"));
    }

    @Test
    public void guestAndThirdPartySignIn() throws Exception {
        fresh(true, "");
        LoginActivity login = start();
        // Third-party sign-in fails with the auth error here. The guest button (llTry) still opens
        // the main screen.
        click(login, R.id.qq_login);
        toast(R.string.auth_error);
        click(login, R.id.llTry);
        MainActivity main = next(login);
        Fragment me = tab(main, R.id.main_tab_me, "person");
        assertEquals(str(R.string.demo_user), text(me.getView(), R.id.tvUserName));
        // A guest session stores an empty passport.
        assertEquals("", runningData("passport"));
    }

    @Test
    public void forgottenPassword() throws Exception {
        fresh(true, "");
        Backend.Account bob = account("bob@example.com");
        LoginActivity login = start();
        click(login, R.id.llForgetPassword);
        ForgetPwdActivity forget = next(login);
        type(forget, R.id.etEmail, "nobody@example.com");
        click(forget, R.id.llForgetPwd);
        // An unknown address is refused with the screen's error toast.
        toast(R.string.screens_forget_pwd_error);
        type(forget, R.id.etEmail, "bob@example.com");
        click(forget, R.id.llForgetPwd);
        login = next(forget);
        toast(R.string.screens_forget_pwd_success);

        // The new password is read from the backend's mailbox for that address.
        logIn(login, "bob@example.com", backend.mailbox.get("bob@example.com"));
        assertEquals(bob.uid, runningData("userid"));
    }

    @Test
    public void profilePasswordAndLogOut() throws Exception {
        fresh(true, "");
        Backend.Account ann = account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        Fragment me = tab(main, R.id.main_tab_me, "person");
        click(me.getView().findViewById(R.id.person_info_layout));
        PersonInfoActivity info = next(main);
        type(info, R.id.etNickName, "Annie");
        click(info, R.id.ivFemale);

        click(info, R.id.llChangePwd);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etOldPwd)).setText(PASSWORD);
        ((EditText) dialog.findViewById(R.id.etNewPwd)).setText("better34");
        ((EditText) dialog.findViewById(R.id.etNewPwd2)).setText("better34");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        toast(R.string.app_change_password_success);
        assertEquals(Backend.md5("better34"), ann.pwdMd5);

        // logging out sends the edits first
        click(info, R.id.llLogin);
        Screens.waitFor(() -> runningData("passport").isEmpty(), WAIT);
        assertEquals("Annie", ann.name);
        // Gender "2" is what the female choice made above sends.
        assertEquals("2", ann.gender);
        // Logging out removes the session's token from the backend.
        assertTrue(backend.tokens.isEmpty());
        assertEquals(str(R.string.setting_user_info_login), text(info, R.id.tvLogin));
    }

    @Test
    public void wizardSendsTheProfileOnLeaving() throws Exception {
        fresh(true, "");
        Backend.Account ann = account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        click(main, R.id.menu_wizard);
        WizardActivity wizard = next(main);
        // The wizard has eight pages. On page 3 the female image is picked, and the last next
        // finishes the wizard.
        for (int page = 0; page < 8; page++) {
            if (page == 3) {
                click(wizard, R.id.female_image);
            }
            click(wizard, R.id.next_tx);
        }
        assertTrue(wizard.isFinishing());
        close(wizard);
        // The profile reaches the backend only after the wizard is closed, so the test waits for
        // gender "2".
        Screens.waitFor(() -> "2".equals(ann.gender), WAIT);
    }

    @Test
    public void connectingAuthorisesTheBandForTheAccount() throws Exception {
        Band band = fresh(true, "");
        Backend.Account ann = account("ann@example.com");
        connect(logIn("ann@example.com"));
        Screens.waitFor(() -> "0".equals(runningData("Gear_Auth_Flag")), WAIT);
        // The backend records Ann as the owner of the band's address, keyed without colons.
        assertEquals(ann.uid, backend.gearOwners.get(band.address.replace(":", "")));
    }

    @Test
    public void avatarUpload() throws Exception {
        fresh(true, "");
        Backend.Account ann = account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        Fragment me = tab(main, R.id.main_tab_me, "person");
        click(me.getView().findViewById(R.id.civUserIcon));
        // The first item of the avatar chooser starts a pick from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = started(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 160 by 160 JPEG is written to the cache to serve as the picked photo.
            Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = started(main);
        // the crop screen writes its picture where it was asked to
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(photo.toPath(), cropped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Returning the crop result triggers the upload.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());

        Screens.waitFor(() -> ann.headimg != null, WAIT);
        // The backend's avatar bytes must equal the cropped file.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), ann.headimg);
    }
}
