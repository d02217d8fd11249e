/*
 * Shows a live camera preview on a SurfaceView and drives android.hardware.Camera from button
 * handlers. The camera opens only once the surface exists and CAMERA permission is granted, so
 * both surfaceCreated and the permission result call openCamera. It is released when the surface
 * goes away or the fragment is destroyed. takePicture hands the JPEG bytes to savePicture, which
 * records lastPath and lastPicture for the share, trash and gallery handlers. The flash, focus,
 * exposure and lock handlers each read Parameters, change one value, write them back and refresh
 * the label through showState.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera preview of CameraActivity. takePicture() saves a JPEG under the app's pictures folder
 * and adds it to the phone's gallery; the clickedXxx members are the buttons of its layout, which
 * BleFragmentActivity forwards here.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
	private static final String TAG = "CameraFragment";
	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private Camera camera;
	/**
	 * Index of the device camera, from 0 to getNumberOfCameras()-1; clickedSwitchCamera cycles it
	 * and it survives close and reopen.
	 */
	private int cameraId = 0;
	private SurfaceHolder surfaceHolder;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so the permission callback knows whether a
	 * preview target exists yet.
	 */
	private boolean hasSurface = false;
	/**
	 * Blocks a second capture until the picture callback runs; closeCamera also clears it so a
	 * capture lost with the camera cannot block the next one.
	 */
	private boolean takingPicture = false;
	private TextView tvCameraState;

	/**
	 * Set by savePicture and cleared by clickedTrash; lastPicture is the MediaStore content Uri
	 * when insertImage returned one, otherwise a file Uri for lastPath.
	 */
	private String lastPath;
	private Uri lastPicture;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera, container, false);
		tvCameraState = (TextView) view.findViewById(R.id.tvCameraState);
		view.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		surfaceHolder = ((SurfaceView) view.findViewById(R.id.svCameraPreview)).getHolder();
		surfaceHolder.addCallback(this);

		// hasCameraPermission is true below API 23, so the request is only made on 23 and up; the
		// preview itself is opened later from surfaceCreated or onRequestPermissionsResult.
		if (!hasCameraPermission()) {
			requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
		}
		return view;
	}

	private boolean hasCameraPermission() {
		// Runtime permissions start at API 23; on older systems the install-time grant is taken as
		// given.
		return Build.VERSION.SDK_INT < 23
				|| getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is cancelled, counts as a denial and shows
		// the error toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Without a surface nothing is opened here; surfaceCreated opens the camera once the
			// surface arrives.
			if (hasSurface) {
				openCamera();
			}
		} else {
			Toast.makeText(getActivity(), R.string.screens_camera_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void openCamera() {
		// Both triggers can reach this method, and returning early keeps an open camera from being
		// opened a second time.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open(cameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// getRotation yields 0 to 3 for quarter turns, so multiplying by 90 gives the display
			// rotation in degrees.
			int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
			boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			// The front preview is mirrored, so its sum is inverted: front sensor 270 with display
			// 0 gives 360-270=90; back sensor 90 with display 90 gives (90-90+360)%360=0.
			camera.setDisplayOrientation(front ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
			Camera.Parameters params = camera.getParameters();
			// The JPEG is turned the way the phone is held.
			params.setRotation(front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360);
			camera.setParameters(params);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "open camera " + cameraId + ": " + e);
			// Releases a half-opened camera and leaves camera null, so a later open can retry and
			// showState clears the label.
			closeCamera();
			Toast.makeText(getActivity(), R.string.screens_camera_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after both success and failure, so the label always matches whether a camera is
		// open.
		showState();
	}

	private void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		takingPicture = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (hasCameraPermission()) {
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

	@Override
	public void onDestroy() {
		closeCamera();
		super.onDestroy();
	}

	public void takePicture() {
		// Ignored while no camera is open or a capture is still in progress.
		if (camera == null || takingPicture) {
			return;
		}
		takingPicture = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				takingPicture = false;
				savePicture(data);
				// The Camera API stops the preview after a capture, so it must be restarted to
				// keep the view live.
				cam.startPreview();
			}
		});
	}

	private void savePicture(byte[] data) {
		try {
			File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			lastPath = file.getPath();
			// Registers the saved file with the gallery; the returned content URL is null on
			// failure, and the file Uri is used instead.
			String url = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), lastPath, file.getName(), null);
			lastPicture = url != null ? Uri.parse(url) : Uri.fromFile(file);
			Toast.makeText(getActivity(), getString(R.string.screens_camera_saved, lastPath), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(TAG, "save picture: " + e);
			Toast.makeText(getActivity(), R.string.screens_camera_error, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean hasPicture() {
		// Also tells the user why share or trash did nothing.
		if (lastPicture == null) {
			Toast.makeText(getActivity(), R.string.screens_camera_no_picture, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** The mode after current in values (wrapping), or current when there is nothing to choose. */
	private static String nextMode(List<String> values, String current) {
		if (values == null || values.isEmpty()) {
			return current;
		}
		// With values [off, on, auto] and current "auto", (2+1)%3=0 gives "off". A current value
		// missing from the list gives indexOf -1, which selects the first entry.
		return values.get((values.indexOf(current) + 1) % values.size());
	}

	private void showState() {
		if (camera == null) {
			tvCameraState.setText("");
			return;
		}
		Camera.Parameters params = camera.getParameters();
		tvCameraState.setText(String.format(Locale.US, "Flash: %s  Focus: %s  Exposure: %d%s",
				params.getFlashMode(), params.getFocusMode(), params.getExposureCompensation(),
				params.getAutoExposureLock() ? " (locked)" : ""));
	}

	public void clickedGallery(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Before any picture is taken, this opens the external images collection instead.
		intent.setDataAndType(lastPicture != null ? lastPicture : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivity(intent);
	}

	public void clickedSwitchCamera(View view) {
		if (Camera.getNumberOfCameras() > 1) {
			// With two cameras the id goes 0, 1, 0. The close must come first, because openCamera
			// returns early while a camera is held.
			cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
			closeCamera();
			openCamera();
		}
	}

	public void clickedSwitchVideo(View view) {
		// Hands video recording to another app's capture screen; no result is read back.
		startActivity(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
	}

	public void clickedFlash(View view) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		String mode = nextMode(params.getSupportedFlashModes(), params.getFlashMode());
		// nextMode returns null only when no modes are listed and the current mode is null, and
		// then nothing is written.
		if (mode != null) {
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
		showState();
	}

	public void clickedFocusMode(View view) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		String mode = nextMode(params.getSupportedFocusModes(), params.getFocusMode());
		if (mode != null) {
			params.setFocusMode(mode);
			camera.setParameters(params);
		}
		showState();
	}

	public void clickedShare(View view) {
		if (!hasPicture()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, lastPicture);
		startActivity(Intent.createChooser(intent, null));
	}

	public void clickedTrash(View view) {
		if (!hasPicture()) {
			return;
		}
		new File(lastPath).delete();
		// Only a content Uri has a MediaStore row to remove; for a file Uri, deleting the file is
		// all there is.
		if ("content".equals(lastPicture.getScheme())) {
			getActivity().getContentResolver().delete(lastPicture, null, null);
		}
		lastPath = null;
		lastPicture = null;
		Toast.makeText(getActivity(), R.string.screens_camera_deleted, Toast.LENGTH_SHORT).show();
	}

	public void clickedExposure(View view) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		int value = params.getExposureCompensation() + 1;
		// Steps up by one and wraps from max to min: with range -2..2 at 2, the value 3 exceeds
		// the max and becomes -2.
		params.setExposureCompensation(value > params.getMaxExposureCompensation() ? params.getMinExposureCompensation() : value);
		camera.setParameters(params);
		showState();
	}

	public void clickedExposureLock(View view) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		// On cameras without exposure lock the press only refreshes the label.
		if (params.isAutoExposureLockSupported()) {
			params.setAutoExposureLock(!params.getAutoExposureLock());
			camera.setParameters(params);
		}
		showState();
	}

	/** Lets the user pick the picture size. */
	public void clickedSettings(View view) {
		if (camera == null) {
			return;
		}
		// The list is final so the dialog listener can use it; the index "which" follows the same
		// order as items.
		final List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
		if (sizes == null || sizes.isEmpty()) {
			return;
		}
		String[] items = new String[sizes.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = sizes.get(i).width + " x " + sizes.get(i).height;
		}
		new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The camera may have been closed while the dialog was open, and then the choice
				// is dropped.
				if (camera != null) {
					Camera.Parameters params = camera.getParameters();
					params.setPictureSize(sizes.get(which).width, sizes.get(which).height);
					camera.setParameters(params);
				}
			}
		}).show();
	}
}
