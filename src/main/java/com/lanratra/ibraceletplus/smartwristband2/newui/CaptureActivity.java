/*
 * Drives the camera from two callbacks that may come in either order, surfaceCreated and the
 * permission reply; each opens the camera only if the other's condition already holds, and
 * openCamera ignores a repeat. onPreviewFrame hands one frame at a time to a worker thread and
 * posts the outcome back through handler, where the flag is cleared or the result returned.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanratra.ibraceletplus.smartwristband2.R;

/**
 * Scans a friend's QR code with the back camera: preview frames are decoded with zxing and the
 * first code found goes back as RESULT_OK with the extra "qrcode". The album button lets the user
 * pick a saved image instead; its URI goes back as result code 11 with the extra "photo_path",
 * and the caller decodes the image itself.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    /**
     * A code of its own, apart from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell
     * a picked image from a scan.
     */
    private static final int RESULT_ALBUM = 11;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface = false;
    private int previewWidth;
    private int previewHeight;
    /**
     * Read and written only on the main thread, since preview callbacks come on the thread that
     * opened the camera and handler posts to the main looper.
     */
    private boolean decoding = false;
    private final QRCodeReader reader = new QRCodeReader();
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture);

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.llCaptureAlbum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_ALBUM);
            }
        });

        surfaceHolder = ((SurfaceView) findViewById(R.id.svCapturePreview)).getHolder();
        surfaceHolder.addCallback(this);

        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, which is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (hasSurface) {
                openCamera();
            }
        } else {
            Toast.makeText(this, R.string.screens_camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCamera() {
        // Guards against a second open when both the surface and the permission callbacks fire.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // Rotates only what is shown; frames given to onPreviewFrame keep the sensor
            // orientation, which is why decode uses the unrotated previewWidth by previewHeight.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a camera that opened before a later step threw and resets the field, so the
            // next surfaceCreated can try again.
            closeCamera();
            Toast.makeText(this, R.string.screens_camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed first so no frame arrives while the camera is stopped and
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    /** Decodes one frame at a time off the main thread; frames that arrive meanwhile are skipped. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding || data == null) {
            return;
        }
        // Set before the thread starts so frames arriving during the decode return at the check
        // above.
        decoding = true;
        final int width = previewWidth;
        final int height = previewHeight;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String qrcode = decode(data, width, height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (qrcode == null) {
                            decoding = false;
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("qrcode", qrcode);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /** The QR text in a preview frame (NV21: its first width*height bytes are the luminance), or null. */
    private String decode(byte[] data, int width, int height) {
        try {
            // The crop covers the whole frame, starting at 0,0, unmirrored; a buffer shorter than
            // width*height makes this throw, which ends as null below.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            // Not finding a code throws in zxing, so this is the ordinary path for most frames.
            return null;
        } finally {
            // Clears the reader's state so it starts fresh on the next frame, whether this one
            // succeeded or not.
            reader.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a pick that returns a URI ends the screen; a cancelled pick leaves the scanner
        // running.
        if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent();
            intent.putExtra("photo_path", data.getData().toString());
            setResult(RESULT_ALBUM, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Also covers a finish before surfaceDestroyed; closeCamera does nothing if the camera is
        // already closed.
        closeCamera();
        super.onDestroy();
    }
}
