/*
 * Reads camera IDs and lens facing from the CameraManager, but the capturers it creates have empty
 * initialize, startCapture, stopCapture and dispose methods, so unlike the library they open no
 * camera and deliver no frames.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): the device's cameras, from the CameraManager; its capturers switch between them and capture nothing. */
public class Camera2Enumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context context) {
        cameras = context.getSystemService(CameraManager.class);
    }

    public String[] getDeviceNames() {
        try {
            return cameras.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        List<String> names = Arrays.asList(getDeviceNames());
        return new CameraVideoCapturer() {
            private String current = deviceName;

            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            public void startCapture(int width, int height, int framerate) {
            }

            public void stopCapture() {
            }

            public void dispose() {
            }

            public void switchCamera(CameraSwitchHandler handler) {
                if (names.size() < 2) {
                    handler.onCameraSwitchError("No camera to switch to");
                    return;
                }
                current = names.get((names.indexOf(current) + 1) % names.size());
                handler.onCameraSwitchDone(isFrontFacing(current));
            }
        };
    }
}
