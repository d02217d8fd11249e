/*
 * Friend features on the moments tab, checked against the fake backend. bob() seeds a second
 * account with a name and steps uploaded from his own session. annFollowingBob sets up the follow
 * from Ann's other phone, then logs her in and waits for the friends list. Screens are opened with
 * open(request) on the intent the main screen started, and result(main, request, screen) hands
 * their result back so the list refreshes. row() inflates a fresh row from the adapter, so it
 * shows the adapter's current data.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static host.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.decoding.QrCode;
import com.lanratra.ibraceletplus.smartwristband2.newui.AddSportMomentFriendActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.CaptureActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.FriendDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.QrcodeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import band.Band;
import host.Backend;
import host.Screens;

/** Ann's friends: her QR code, following Bob, his day on the list, likes, his week, a remark, the board, her uploads. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

    /** Bob on his own phone: named, with steps of today, yesterday and three days ago uploaded. */
    private static Backend.Account bob() throws Exception {
        Backend.Account bob = account("bob@example.com");
        String tid = otherPhone("bob@example.com");
        backend.call("/ronaldo-member", "user_update", new JSONObject().put("tid", tid).put("name", "Bob"));
        // upload takes a day offset and a step count: 3000 today, 5000 yesterday and 2000 three
        // days ago.
        upload(tid, 0, 3000);
        upload(tid, 1, 5000);
        upload(tid, 3, 2000);
        return bob;
    }

    /** Ann, who follows Bob, logged in on the app and on her friends tab, its list loaded. */
    private static MainActivity annFollowingBob(Backend.Account bob) throws Exception {
        account("ann@example.com");
        // The follow is made from Ann's other session, so the app only loads it.
        backend.call("/ronaldo-member", "follow", new JSONObject().put("tid", otherPhone("ann@example.com")).put("qrcode", bob.qrcode));
        MainActivity main = logIn("ann@example.com");
        ListView friends = tab(main, R.id.main_tab_moments, "moments").getView().findViewById(R.id.listView_friends);
        // The list holds two rows: Bob's first, and a second that shows 0 steps.
        Screens.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2, WAIT);
        return main;
    }

    private static View moments(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag("moments").getView();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void myQrCodeAndFollowById() throws Exception {
        fresh(true, "");
        Backend.Account bob = bob();
        Backend.Account ann = account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        View moments = tab(main, R.id.main_tab_moments, "moments").getView();

        click(moments.findViewById(R.id.llqrcode));
        QrcodeActivity qr = next(main);
        // The screen shows Ann's code prefixed with "ID: ", once it has loaded.
        Screens.waitFor(() -> text(qr, R.id.tvMyqcode).equals("ID: " + ann.qrcode), WAIT);

        click(moments.findViewById(R.id.llscan_qrcode));
        click(popup().findViewById(R.id.tvsearch_id));
        Intent request = started(main);
        AddSportMomentFriendActivity add = open(request);
        type(add, R.id.qrcode_et, bob.qrcode);
        // The dialog showing before the click is noted, so dialogAfter picks the confirmation the
        // click opens.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(add, R.id.ll_addFriend);
        press(dialogAfter(before), AlertDialog.BUTTON_POSITIVE);
        result(main, request, add);

        ListView friends = moments.findViewById(R.id.listView_friends);
        Screens.waitFor(() -> friends.getAdapter().getCount() == 2, WAIT);
        assertEquals("Bob", text(row(friends, 0), R.id.tvTitle));
        // Bob's row shows today's 3000 steps.
        assertEquals("3000", text(row(friends, 0), R.id.tvFriendStep));
        assertEquals(Collections.singleton(bob.uid), ann.follows);
    }

    @Test
    public void followByQrCodeFromAnAlbumPicture() throws Exception {
        fresh(true, "");
        Backend.Account bob = bob();
        Backend.Account ann = account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        click(tab(main, R.id.main_tab_moments, "moments").getView().findViewById(R.id.llscan_qrcode));
        click(popup().findViewById(R.id.tvFriendCamera));
        Intent request = started(main);
        CaptureActivity capture = open(request);
        click(capture, R.id.llCaptureAlbum);
        Intent pick = started(capture);

        // the picture of his code Bob sent, saved in Ann's album and picked from it; a code read only as a pure barcode
        bob.qrcode = "M100101d709f";
        Uri picture = Uri.parse(MediaStore.Images.Media.insertImage(RuntimeEnvironment.getApplication().getContentResolver(),
                new QrCode().createQRImage(bob.qrcode), "bob", null));
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        result(main, request, capture);
        toast(R.string.sport_moments_follow_success);
        assertEquals(Collections.singleton(bob.uid), ann.follows);
    }

    @Test
    public void friendsDayLikesAndBoard() throws Exception {
        fresh(true, "");
        Backend.Account bob = bob();
        View moments = moments(annFollowingBob(bob));
        Backend.Account ann = backend.accounts.get("ann@example.com");
        ListView friends = moments.findViewById(R.id.listView_friends);
        assertEquals("3000", text(row(friends, 0), R.id.tvFriendStep));
        // The second row shows 0 steps.
        assertEquals("0", text(row(friends, 1), R.id.tvFriendStep));

        click(row(friends, 0).findViewById(R.id.tvFriendAgree));
        toast(R.string.sport_moments_ok);
        // Likes are keyed by the friend's uid and the day, joined by an underscore.
        assertEquals(Collections.singleton(ann.uid), backend.likes.get(bob.uid + "_" + day(0)));
        assertEquals("1", text(row(friends, 0), R.id.tvFriendAgree));

        // the board is yesterday's
        click(moments.findViewById(R.id.global_rank_text));
        ListView board = moments.findViewById(R.id.listView_boundlist);
        // The board holds two rows, ordered by yesterday's steps: Bob with 5000, then Ann, whose
        // rank shows as 2.
        Screens.waitFor(() -> board.getAdapter().getCount() == 2, WAIT);
        assertEquals("Bob", text(row(board, 0), R.id.tvTitle));
        assertEquals("5000", text(row(board, 0), R.id.tvFriendStep));
        assertEquals("ann", text(row(board, 1), R.id.tvTitle));
        assertEquals(str(R.string.sport_moments_rank) + 2, text(moments, R.id.user_bound_tx));
    }

    @Test
    public void friendsWeekRemarkAndUnfollow() throws Exception {
        fresh(true, "");
        Backend.Account bob = bob();
        MainActivity main = annFollowingBob(bob);
        Backend.Account ann = backend.accounts.get("ann@example.com");
        ListView friends = moments(main).findViewById(R.id.listView_friends);
        friends.performItemClick(row(friends, 0), 0, 0);
        Intent request = started(main);
        FriendDataActivity detail = open(request);
        // The week total is 3000 + 5000 + 2000 = 10000.
        Screens.waitFor(() -> text(detail, R.id.total_step).equals("10000"), WAIT);
        // The average is 10000 / 3 = 3333, which matches integer division over the three days that
        // have steps.
        assertEquals("3333", text(detail, R.id.avg_step));

        click(detail, R.id.tvcontact);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.etWeightVal)).setText("Bobby B");
        click(input.findViewById(R.id.tvWeightOk));
        toast(R.string.friend_data_edit_success);
        assertEquals("Bobby B", text(detail, R.id.tvcontact));
        // The backend holds the remark form-encoded, so the space became '+'.
        assertEquals("Bobby+B", ann.remarks.get(bob.uid));

        click(detail, R.id.delete_layout);
        // dialogAfter(input) takes the delete confirmation, not the remark dialog.
        press(dialogAfter(input), AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(detail::isFinishing, WAIT);
        assertTrue(ann.follows.isEmpty());
        result(main, request, detail);
        // With the follow removed, the refreshed list drops back to one row.
        Screens.waitFor(() -> friends.getAdapter().getCount() == 1, WAIT);
    }

    @Test
    public void syncUploadsTheBandsSteps() throws Exception {
        Band band = fresh(true, "steps,-1 08:00,1000\nsteps,-1 08:01,500\n");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        // The active network is reported as connected Wi-Fi.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Backend.Account ann = account("ann@example.com");
        MainActivity main = logIn("ann@example.com");
        pull(main);
        next(main);

        String mac = band.address.replace(":", "");
        // The wait ends once no rows are left to upload, the backend has fitness rows, and it has
        // a last-read time for the band.
        Screens.waitFor(() -> IBraceletplusSQLiteHelper.getNoUploadData(ann.uid, mac).isEmpty() && !ann.fitness.isEmpty()
                && ann.lastReadTimes.containsKey(mac), WAIT);
        int steps = 0;
        for (JSONObject row : ann.fitness.values()) {
            // Only rows dated yesterday (day 1) are summed, matching the -1 offset of the band's
            // lines: 1000 + 500.
            steps += row.getString("datetime").startsWith(day(1)) ? row.getInt("step") : 0;
        }
        assertEquals(1500, steps);
        long lastRead = Long.parseLong(runningData("User_" + ann.uid + "_Mac_" + mac + "_Last_Read_Band_Data_Time"));
        // The backend keeps the last-read time in seconds, while the app stores milliseconds. For
        // example, 1700000000123 becomes "1700000000".
        assertEquals(String.valueOf(lastRead / 1000), ann.lastReadTimes.get(mac));
    }
}
