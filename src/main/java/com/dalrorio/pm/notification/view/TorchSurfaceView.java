package com.dalrorio.pm.notification.view;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Switches the torch of the first camera that has a flash. The camera is looked up on every call.
 * Without a torch nothing happens.
 */
public class TorchSurfaceView extends SurfaceView {
	public TorchSurfaceView(Context context) {
		super(context);
	}

	public TorchSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void turnOnTorch() {
		setTorch(true);
	}

	public void turnOffTorch() {
		setTorch(false);
	}

	private void setTorch(boolean on) {
		try {
			CameraManager cm = (CameraManager) getContext().getSystemService(
					Context.CAMERA_SERVICE);
			for (String id : cm.getCameraIdList()) {
				if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(
						CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					cm.setTorchMode(id, on);
					return;
				}
			}
		} catch (Exception e) {
			// CameraAccessException, no camera service or no permission.
			e.printStackTrace();
		}
	}
}
