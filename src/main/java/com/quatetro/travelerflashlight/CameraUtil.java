/*
 * Wraps the legacy android.hardware.Camera API to switch the rear flash between torch and off by
 * rewriting the camera's flash-mode parameter. The constructor opens the camera and keeps it
 * together with its parameters. On any failure, flashTurnOn and flashTurnOff report to Firebase
 * Crash, release the camera, reopen it and retry the same setting once.
 */
package com.quatetro.travelerflashlight;

import android.hardware.Camera;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

public class CameraUtil {

    private Camera camera;
    private Camera.Parameters camParams;
    String cameraId;

    public CameraUtil() {
        // Opens the first back-facing camera, the one with the flash. FLASH_MODE_OFF is only stored
        // in camParams and reaches the device with the next setParameters call.
        camera = Camera.open();
        camParams = camera.getParameters();
        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * setParameters has to follow setFlashMode, because camParams only reaches the device when it
     * is applied.
     */
    public void flashTurnOn() {
        try {
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(camParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrash.logcat(Log.ERROR, "DataMap", "Crash on flashTurnOn called");
            FirebaseCrash.logcat(Log.ERROR, "DataMap", "NPE caught");
            FirebaseCrash.report(ex);

            // Releasing first frees the device for Camera.open. The new handle and parameters
            // replace the fields, so later calls use them. A second failure is only reported.
            try {
                camera.release();
                camera = Camera.open();
                camParams = camera.getParameters();
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(camParams);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                FirebaseCrash.logcat(Log.ERROR, "DataMap", "NPE caught");
                FirebaseCrash.report(ex2);
            }
        }
    }

    /**
     * Uses the same single retry as flashTurnOn, with FLASH_MODE_OFF.
     */
    public void flashTurnOff() {
        try {
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(camParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrash.logcat(Log.ERROR, "DataMap", "Crash on flashTurnOff called");
            FirebaseCrash.logcat(Log.ERROR, "DataMap", "NPE caught");
            FirebaseCrash.report(ex);

            try {
                camera.release();
                camera = Camera.open();
                camParams = camera.getParameters();
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(camParams);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                FirebaseCrash.logcat(Log.ERROR, "DataMap", "NPE caught");
                FirebaseCrash.report(ex2);
            }
        }
    }

}
