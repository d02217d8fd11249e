/*
 * Runs the firmware update from the main menu end to end: the version check, the server's offer,
 * the download, and the block-by-block transfer to an OtaServer attached to the band. Before each
 * test, phone() mounts external storage, writes a device row for the band and installs the OTA
 * stub, with real service binding switched on by a system property that unbind() clears. check()
 * and update(...) walk the screens in order, and update can replace the downloaded file with one
 * built by image(...) so a test controls the block table and payload. The assertions read what
 * OtaServer recorded: packets per block, the written image, the commands, and the band's version.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import static com.lanratra.ibraceletplus.smartwristband2.jobs.Phone.*;
import static host.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelStartActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import band.Band;
import band.OtaServer;
import host.Screens;

/** The firmware update from the menu, against the band with its OTA service and the download server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {

    /**
     * Path of the image the download server hands out; aFailedDownloadStartsNoUpdate moves it away
     * for a while, and the other tests compare against it.
     */
    private static final String SERVED = "stubs/host/www/firmware/S4A_/OTA_JJT_S4A_V013.bin";
    private Band band;
    private OtaServer ota;
    private MainActivity main;
    private OtaSollavelActivity screen;

    @Before
    public void phone() throws Exception {
        // A system property lasts for the whole JVM, so unbind clears it after each test.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        band = fresh(false, "");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        ota = OtaServer.install(band);
    }

    @After
    public void unbind() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * An image as the update reads it: customer and product, the least band firmware, the block count,
     * the block table (start, inclusive end), HEAD_END, then the payload the addresses point into.
     */
    private static byte[] image(int[][] blocks, byte[] payload) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write("JJT_S4A_".getBytes(StandardCharsets.US_ASCII), 0, 8);
        // Of these 12 bytes only the last carries the block count, so one image can describe at
        // most 255 blocks.
        f.write(new byte[] { 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, (byte) blocks.length }, 0, 12);
        for (int[] b : blocks) {
            // Each entry is 8 bytes, with the start in bytes 3 and 4 and the inclusive end in
            // bytes 6 and 7, high byte first: { 0x20, 0x4F } becomes 00 00 00 00 20 00 00 4F, and
            // addresses above 0xFFFF do not fit.
            f.write(new byte[] { 0, 0, 0, (byte) (b[0] >> 8), (byte) b[0], 0, (byte) (b[1] >> 8), (byte) b[1] }, 0, 8);
        }
        f.write("HEAD_END".getBytes(StandardCharsets.US_ASCII), 0, 8);
        f.write(payload, 0, payload.length);
        return f.toByteArray();
    }

    /** The menu's firmware screen, its check done: the band's version read, the server's offer shown. */
    private void check() {
        // The wait ends once running data holds a firmware version under the band's address with
        // its colons removed, so the check has a band version to compare.
        Screens.waitFor(() -> !runningData("device_fw_" + band.address.replace(":", "")).isEmpty(), WAIT);
        click(main, R.id.main_title_menu);
        click(main, R.id.menu_ota);
        screen = next(main);
        click(screen, R.id.but_sle_firmware);
    }

    /** From the start to the update screen; a file given stands for what the download wrote. */
    private OtaSollavelStartActivity update(byte[] file) throws Exception {
        main = start();
        check();
        press(shown("Firmware V013 is ready: steadier step counting. Update now?"), DialogInterface.BUTTON_POSITIVE);
        Intent update = started(screen);
        // Written after the offer is accepted and before the update screen opens, so it takes the
        // place of what the download left at that path.
        if (file != null) {
            Files.write(Paths.get(OtaSollavelActivity.ota_doc_url), file);
        }
        return open(update);
    }

    private static AlertDialog shown(String message) {
        // Polls until a showing AlertDialog has exactly this message, then looks it up again to
        // return it.
        Screens.waitFor(() -> find(message) != null, WAIT);
        return find(message);
    }

    private static AlertDialog find(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and the message is compared as text, so a
            // dismissed dialog with the same words is not returned.
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void updatesTheBandFromTheMenu() throws Exception {
        OtaSollavelStartActivity update = update(null);
        AlertDialog done = shown(str(R.string.upgrade_new_firmware_version_file_success));
        assertEquals("JJT_S4A_V013", band.version);
        assertEquals(Arrays.asList(4, 4), ota.blockPackets);
        byte[] served = Files.readAllBytes(Paths.get(SERVED));
        // The band receives the served file minus its 44-byte header, which is 8 + 12 + two 8-byte
        // block entries + 8, the layout image builds.
        assertArrayEquals(Arrays.copyOfRange(served, 44, served.length), ota.image);
        assertEquals("100%", text(update, R.id.percent));
        assertTrue(update.isFinishing());
        close(update);

        // the band is back with the new version: a new check shows it, and it is the newest
        press(done, DialogInterface.BUTTON_POSITIVE);
        close(screen);
        // A second check, after both screens are closed, reads the new version back from the band.
        check();
        shown(String.format(str(R.string.cur_firmware_version_is_newest), "JJT_S4A_V013"));
        assertEquals(str(R.string.firmware_version) + "\nV013", text(screen, R.id.tv_fw));
    }

    @Test
    public void eachBlockGoesInSixteenBytePacketsToItsAddresses() throws Exception {
        byte[] payload = new byte[0xA0];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i + 1);
        }
        // The first 12 payload bytes carry the version text that band.version is expected to take.
        System.arraycopy("JJT_S4A_V014".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 12);
        OtaSollavelStartActivity update = update(image(new int[][] { { 0x00, 0x1F }, { 0x20, 0x4F }, { 0x90, 0x9F } }, payload));
        shown(str(R.string.upgrade_new_firmware_version_file_success));
        // Blocks of 0x20, 0x30 and 0x10 bytes, split into 16-byte packets, give 2, 3 and 1
        // packets.
        assertEquals(Arrays.asList(2, 3, 1), ota.blockPackets);
        Arrays.fill(payload, 0x50, 0x90, (byte) 0); // between the blocks nothing is sent
        assertArrayEquals(payload, ota.image);
        assertEquals("JJT_S4A_V014", band.version);
        assertEquals("100%", text(update, R.id.percent));
        close(update);
    }

    @Test
    public void aFailedDownloadStartsNoUpdate() throws Exception {
        main = start();
        check();
        AlertDialog offer = shown("Firmware V013 is ready: steadier step counting. Update now?");
        // the server has lost the file: the download gets 404
        Path aside = Paths.get("target/OTA_JJT_S4A_V013.bin");
        // Moved rather than deleted, and restored in finally even if the wait fails, because the
        // other tests serve the same file.
        Files.move(Paths.get(SERVED), aside, StandardCopyOption.REPLACE_EXISTING);
        try {
            press(offer, DialogInterface.BUTTON_POSITIVE);
            Screens.waitFor(() -> str(R.string.download_new_firmware_version_file_error).equals(ShadowToast.getTextOfLatestToast()), WAIT);
        } finally {
            Files.move(aside, Paths.get(SERVED), StandardCopyOption.REPLACE_EXISTING);
        }
        // Three more idle seconds leave room for an update screen to start; none is started and
        // the band keeps V012.
        Screens.idleFor(3000);
        assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());
        assertEquals("JJT_S4A_V012", band.version);
    }

    @Test
    public void aRefusedCommandStopsTheUpdate() throws Exception {
        ota.refused.put(0x01, 0x04);
        OtaSollavelStartActivity update = update(null);
        Screens.waitFor(() -> str(R.string.error_no_version_found).equals(text(update, R.id.error)), WAIT);
        Screens.idleFor(1000);
        // The commands end at 0x01, the one put in ota.refused: nothing further reaches the band
        // and its version stays V012.
        assertEquals(Arrays.asList(0x0B, 0x09, 0x01), ota.commands);
        assertEquals("JJT_S4A_V012", band.version);
        close(update);
    }
}
