package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.os.Bundle;
import android.view.Window;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CameraFragment;
import com.lanratra.ibraceletplus.smartwristband2.R;

/**
 * The band's remote shutter screen, opened by BleFragmentActivity.capturePicture when the band
 * sends smartwristband2.TAKE_PICTURE. It hosts CameraFragment as the activity's fragment, so the
 * layout's clickedXxx buttons reach it through BleFragmentActivity; further shutter presses take
 * a picture.
 */
public class CameraActivity extends BleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        // Cleared so that destroying this screen does not stop BluetoothLeService, which
        // MainActivity's onDestroy does stop.
        bStopService = false;

        // A fragment restored by the system keeps its "camera" tag, and reusing it avoids adding a
        // second one.
        CameraFragment cameraFragment = (CameraFragment) getFragmentManager().findFragmentByTag("camera");
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            getFragmentManager().beginTransaction().add(R.id.flCameraContainer, cameraFragment, "camera").commit();
        }
        // Registered in both branches so the layout's buttons reach the instance on screen.
        setFragment(cameraFragment);
    }

    /**
     * The cast holds because onCreate always registers a CameraFragment.
     */
    @Override
    public void capturePicture() {
        ((CameraFragment) getFragment()).takePicture();
    }
}
