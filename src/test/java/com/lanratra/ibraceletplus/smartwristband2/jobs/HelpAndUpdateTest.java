/*
 * Checks which help pages the app loads for the bound band's model and what the about screen
 * offers when it checks for updates. title fetches a URL over HTTP and cuts out its <title>, so
 * each help check both compares the URL the WebView was given and proves the server answers at
 * that URL. me switches to the me tab, where both tests start.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.AboutActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.HtmlContentHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import band.Band;
import host.Screens;

/** The help pages of the bound band's model, and the check for a newer app. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndUpdateTest {

    /**
     * Common prefix of the two help URLs checked below.
     */
    private static final String DOCS = "http://download.vendor.example:8181/docs/smartwristband/";

    /** The title of the page at url, as the WebView gets it from the download server. */
    private static String title(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Error responses are read as well, so a missing page yields its error page's title, which
        // then fails the comparison instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token; an empty body makes next() throw.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // 7 is the length of "<title>"; a page lacking either tag makes indexOf return -1, and
        // substring then throws.
        return page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
    }

    private static Fragment me(MainActivity main) {
        return tab(main, R.id.main_tab_me, "person");
    }

    @Test
    public void helpPagesOfTheBandsModel() throws Exception {
        Band band = fresh(false, "");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        MainActivity main = start();
        // Waits until the running data holds a firmware entry keyed by the band's address with its
        // colons removed, so AA:BB:CC becomes device_fw_AABBCC; the help screen is opened only
        // after that.
        Screens.waitFor(() -> !runningData("device_fw_" + band.address.replace(":", "")).isEmpty(), WAIT);
        click(me(main).getView().findViewById(R.id.setting_help));
        HtmlContentActivity help = next(main);

        click(help, R.id.user_manual_text);
        WebView page = next(help).findViewById(R.id.wvContent);
        assertEquals(DOCS + "swan_S4A__eng1", shadowOf(page).getLastLoadedUrl());
        // The title is fetched from the very URL the WebView was given.
        assertEquals("User manual (S4A)", title(shadowOf(page).getLastLoadedUrl()));

        // no page of this model for the second solution: the default one is shown instead
        click(help, R.id.solution_Text2_text);
        HtmlContentHelpActivity solution = next(help);
        WebView view = solution.findViewById(R.id.wvContent);
        // Robolectric's WebView loads nothing, so the fetched title is handed to the chrome client
        // by hand, as a real page load would report it.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title(shadowOf(view).getLastLoadedUrl()));
        assertEquals(DOCS + "swan_DEFAULT_eng3", shadowOf(view).getLastLoadedUrl());
        assertEquals("Sync does not finish", title(shadowOf(view).getLastLoadedUrl()));
    }

    @Test
    public void updateCheckOffersThePublishedVersion() throws Exception {
        fresh(false, "");
        MainActivity main = start();
        click(me(main).getView().findViewById(R.id.about_layout));
        AboutActivity about = next(main);
        click(about, R.id.llCheckForUpdates);
        // The offer arrives as a started intent, and its extras carry the version name and the
        // release note.
        Intent offer = started(about);
        assertEquals("1.1", offer.getStringExtra("name"));
        assertEquals("Friends ranking and sync fixes.", offer.getStringExtra("note"));
    }
}
