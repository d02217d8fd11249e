/*
 * Robolectric tests that drive the app's screens against a simulated Band from BandRun, with
 * ShadowServices installed through @Config. findBindSignalUnbind goes from the main menu's connect
 * screen through binding, the find-band call and unbinding, checking the stored device, the
 * running-data keys and the band's own fields after each step. wizardScanAndBind does the scan and
 * the bind from the wizard's pages instead. Each action is followed by BandRun.idle or idleFor
 * before its checks run.
 */
package band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.WizardActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Screens;


/** Finding the band, binding it, making it signal, unbinding it: from the main screen's menu and the wizard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandBindTest {

    @Test
    public void findBindSignalUnbind() throws Exception {
        Band band = BandRun.fresh(null, false);
        MainActivity main = BandRun.start();

        main.findViewById(R.id.menu_connect_device).performClick();
        ConnectDeviceNewActivity connect = Screens.next(main);
        ListView nearby = (ListView) connect.findViewById(R.id.nearby_device_listView);
        // Exactly one row: the single simulated band, listed by name with a bracketed suffix.
        assertEquals(1, nearby.getAdapter().getCount());
        View row = nearby.getAdapter().getView(0, null, nearby);
        assertEquals("Smart Watch(4A5B)", ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString());

        nearby.performItemClick(row, 0, 0);
        BandRun.idle();
        assertTrue(connect.isFinishing());
        // Binding is checked three ways: the stored device address, cur_ble_state "2" (the
        // connected value these checks use, "0" after unbinding) and the initialization flag.
        assertEquals(band.address, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertEquals("2", BandRun.runningData("cur_ble_state"));
        assertEquals("true", BandRun.runningData("smartwristband2.initializationCommand"));
        // The firmware version is kept as a hex string, so it is decoded with SysUtils.hexStr2Str
        // before the comparison.
        assertEquals("JJT_S4A_V012", SysUtils.hexStr2Str(BandRun.runningData("device_fw_C01D2E3F4A5B")));
        assertTrue(band.clock > 0);

        // Opened again with a band bound, the connect screen shows the connected panel with its
        // state and name.
        main.findViewById(R.id.menu_connect_device).performClick();
        ConnectDeviceNewActivity bound = Screens.next(main);
        assertEquals(bound.getString(R.string.state_connected), BandRun.text(bound, R.id.tvConnectState));
        assertEquals("Smart Watch(4A5B)", BandRun.text(bound, R.id.tvConnectedName));
        assertEquals(View.VISIBLE, bound.findViewById(R.id.llConnected).getVisibility());

        bound.findViewById(R.id.btCallBand).performClick();
        BandRun.idle();
        assertTrue(band.finding);
        // One click gives one find command; after 3000 ms of idling the band is no longer
        // signalling, so the signal ends by itself within that time.
        assertEquals(1, band.findCount);
        BandRun.idleFor(3000);
        assertFalse(band.finding);

        bound.findViewById(R.id.btDisconnect).performClick();
        BandRun.idle();
        // Unbinding clears the stored address, while getBleDeviceInfo still returns an entry.
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertEquals("0", BandRun.runningData("cur_ble_state"));
        assertEquals(bound.getString(R.string.state_disconnected), BandRun.text(bound, R.id.tvConnectState));
        // unbound by the user: the service does not come back to the band
        BandRun.idleFor(11000);
        // 11000 ms is the same wait after which linkKeptUntilTheAppIsLeft sees a dropped link come
        // back as "2", so here the state staying "0" shows no reconnect.
        assertEquals("0", BandRun.runningData("cur_ble_state"));
    }

    @Test
    public void wizardScanAndBind() throws Exception {
        Band band = BandRun.fresh(null, false);
        MainActivity main = BandRun.start();

        main.findViewById(R.id.menu_wizard).performClick();
        WizardActivity wizard = Screens.next(main);
        wizard.findViewById(R.id.start_search_tx).performClick();
        // The search runs through this wait before the list is read; by then the pager has moved
        // to page 1.
        BandRun.idleFor(3000);
        ListView nearby = (ListView) wizard.findViewById(R.id.pager_nearby_device_listView);
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.wizard_pager)).getCurrentItem());
        assertEquals(1, nearby.getAdapter().getCount());

        nearby.performItemClick(nearby.getAdapter().getView(0, null, nearby), 0, 0);
        BandRun.idle();
        // Choosing the band moves the wizard to page 2 and binds it, checked the same way as on
        // the connect screen.
        assertEquals(2, ((ViewPager) wizard.findViewById(R.id.wizard_pager)).getCurrentItem());
        assertEquals(band.address, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertEquals("2", BandRun.runningData("cur_ble_state"));
    }
}
