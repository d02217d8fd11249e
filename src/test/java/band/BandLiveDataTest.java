package band;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


/** Today's steps as the band counts them, on both home tabs, and its battery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServices.class)
public class BandLiveDataTest {

    @Test
    public void liveStepsAndBattery() throws Exception {
        Band band = BandRun.fresh("steps,0 00:00,40\n", true);
        MainActivity main = BandRun.start();
        assertEquals("40", BandRun.runningData("temp_running_data_step"));
        View tasks = main.findViewById(R.id.sport_tasks_view);
        assertEquals("40", ReflectionHelpers.getField(tasks, "mCount"));

        // 40 seeded plus 260 walked gives 300; the idle lets the app take the band's update before
        // the field is read.
        band.walk(260);
        BandRun.idle();
        assertEquals("300", ReflectionHelpers.getField(tasks, "mCount"));

        main.findViewById(R.id.main_tab_cards).performClick();
        BandRun.idle();
        // Walking after the tab switch: 300 plus 100 gives 400.
        band.walk(100);
        BandRun.idle();
        assertEquals("400", BandRun.text(main, R.id.tvValue));
        assertEquals("400", BandRun.runningData("temp_running_data_step"));

        band.setBattery(55);
        BandRun.idle();
        assertEquals("55", BandRun.runningData("temp_battery_value"));
    }
}
