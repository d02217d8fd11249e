/*
 * Walks the info screens reached from the me tab and the first start: the Google Fit switch, the
 * about screen with its version line, licence text and contact mail, and the manufacturer
 * permission guide. Each test starts with fresh. The guide test also sets the first-start
 * preference and the build manufacturer before start, then checks the running data flag that
 * closing the guide leaves behind.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static com.lanratra.ibraceletplus.smartwristband2.jobs.ScreenRun.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanratra.ibraceletplus.smartwristband2.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.AboutActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.PermissionGuideActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.PermissionGuideDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import host.Screens;

/** About with its licence texts and mail, the permission guide, the Google Fit switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {

    @Test
    public void aboutShowsVersionLicencesAndMailAndGoogleFitIsUnavailable() throws Exception {
        fresh("");
        MainActivity main = start();
        View me = tab(main, R.id.main_tab_me, "person").getView();
        // The switch only raises a toast, and its running data flag stays false.
        click(me.findViewById(R.id.google_fit_switch));
        assertEquals(str(R.string.screens_google_fit_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("false", runningData("Enable_google_fit"));

        click(me.findViewById(R.id.about_layout));
        AboutActivity about = next(main);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The version line formats the package's versionName together with a fixed build string.
        assertEquals(String.format(str(R.string.app_ver), version, "20190221"), text(about, R.id.tvAppVer));
        Screens.shot(about, "about");
        click(about, R.id.llSoftLicense);
        HtmlContentActivity licence = next(about);
        WebView page = licence.findViewById(R.id.wvContent);
        // The licence text is handed to the WebView as data, not as a URL, so the last
        // loadDataWithBaseURL call is checked.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("Software Licence"));
        click(about, R.id.llContactUs);
        Intent mail = started(about);
        assertEquals("mailto:" + str(R.string.contact_us_email), mail.getDataString());
    }

    @Test
    public void permissionGuideOnTheFirstStart() {
        fresh("");
        // Set before start, so the guide screen is built with this manufacturer reported.
        ShadowBuild.setManufacturer("Xiaomi");
        // commit writes synchronously, so the first-start flag is stored before start runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", true).commit();
        LoginActivity login = start();
        // With the first-start flag set, the login screen goes straight to the permission guide.
        PermissionGuideActivity guide = next(login);
        assertEquals(">", text(guide, R.id.tvGuideBootCompleted));
        click(guide, R.id.llGuideBootCompleted);
        PermissionGuideDetailActivity detail = next(guide);
        ViewGroup picture = detail.findViewById(R.id.ll_main);
        assertEquals(1, picture.getChildCount());
        assertTrue(text(detail, R.id.tv_findapp).contains(str(R.string.app_name)));
        Screens.shot(detail, "permission-guide");
        // Tapping the picture closes the detail screen.
        click(picture);
        assertTrue(detail.isFinishing());
        close(guide);
        // Once the guide is closed, the running data records the boot-completed step as enabled.
        assertEquals("true", runningData("GUIDE_TYPE_BOOTCOMPLETED_ENABLE"));
    }
}
