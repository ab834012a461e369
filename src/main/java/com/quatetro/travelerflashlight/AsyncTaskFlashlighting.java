/*
 * Runs the torch patterns on an AsyncTask worker thread. A loop re-reads the TMP-prefixed settings
 * from SharedPreferences on each pass. While PowerFlag is set, it runs one pass of the pattern
 * chosen by FlashMode (1 steady, 2 blinking, 3 SOS); otherwise it turns the torch off. The UI
 * thread steers the task by writing its public fields while it runs, so each pattern step rechecks
 * PowerFlag and FlashMode, and a pass stops part-way after a change. turnOnFlashLight and
 * turnOffFlashLight use the camera2 torch API on Android M and later and the static CameraUtil
 * before that.
 */
package com.quatetro.travelerflashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;

class AsyncTaskFlashlighting extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AsyncTaskFlashlighting";
    public boolean SoundMode = false;
    public boolean VibrateMode = false;
    public boolean BackgroundMode = false;
    public int FlashMode;
    /**
     * Base blink phase in ms. sleep() divides it by FlashSpeedDevider, so with 500 and a divider
     * of 1 a phase lasts 500 ms, and with a divider of 5 it lasts 100 ms.
     */
    public int FlashSpeed = 500;
    public int FlashSpeedDevider = 1;
    public int FlashBright = 10;
    /**
     * Records whether this task last switched the torch on. The on and off methods act only when
     * it differs from the requested state, so repeated calls for the same state do not touch the
     * camera again.
     */
    public Boolean light = false;
    private boolean running = true;
    public boolean PowerFlag;
    /**
     * Static, so all instances share one legacy camera handle. It is created only below Android M,
     * the only case in which the torch methods use it.
     */
    private static CameraUtil camera;
    SharedPreferences sharedprefer;
    private Context localcontext;
    Vibrator vibrate;

    /**
     * Runs on the caller's thread, so the torch reaches the requested power state before
     * doInBackground starts.
     */
    AsyncTaskFlashlighting(boolean powerflag, int flashmode, int devider, Context context) {
        try {
            sharedprefer = context.getSharedPreferences("travelerflashlight", Context.MODE_PRIVATE);
            localcontext = context;

            // Initial Set Camera
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                camera = new CameraUtil();

            FlashSpeedDevider = devider;
            // Integer division. A devider of 0 throws ArithmeticException into the catch below,
            // which skips the vibrator lookup and the initial torch state.
            FlashSpeed = FlashSpeed / FlashSpeedDevider;
            vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            PowerFlag = powerflag;
            FlashMode = flashmode;
            if (PowerFlag) {
                turnOnFlashLight();
            } else {
                turnOffFlashLight();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // cancel(true) interrupts this thread. The swallowed interruption in sleep() just ends
        // that wait, and isCancelled() ends the loop at the next check.
        while (running && !isCancelled()) {
            // Settings are re-read every pass, so FlashSpeedDevider becomes TMPStepping + 1. For
            // example, 3 gives a divider of 4 and 125 ms blink phases.
            readSettingValues();
            if (PowerFlag) {
                // FlashMode values other than 1 to 3 do nothing beyond the next settings read.
                switch (FlashMode) {
                    case 1:
                        NormalMode();
                        break;
                    case 2:
                        StepMode();
                        break;
                    case 3:
                        SOSMode();
                        break;
                }
            } else {
                turnOffFlashLight();
            }
        }
        // Cancelled: leave the torch off for the task that replaces this one.
        turnOffFlashLight();

        return null;
    }

    private void readSettingValues() {
        SoundMode = sharedprefer.getBoolean("TMPLightAndSound", false);
        VibrateMode = sharedprefer.getBoolean("TMPLightAndVibration", false);
        BackgroundMode = sharedprefer.getBoolean("TMPActiveInBackground", false);
        FlashBright = sharedprefer.getInt("TMPBrightness", 9) + 1;
        FlashSpeedDevider = sharedprefer.getInt("TMPStepping", 0) + 1;
    }

    /**
     * After the first pass light is true, so later passes return without touching the camera.
     */
    private void NormalMode() {
        if (PowerFlag && FlashMode == 1)
            turnOnFlashLight();
    }

    /**
     * One blink cycle. The torch stays lit for one sleep() period, goes dark for another, then
     * lights again with a 66 ms pulse (200 / 3) if vibration is on.
     */
    private void StepMode() {

        if (PowerFlag && FlashMode == 2)
            sleep();

        if (PowerFlag && FlashMode == 2)
            turnOffFlashLight();

        if (PowerFlag && FlashMode == 2)
            sleep();

        vibrateon(200);

        if (PowerFlag && FlashMode == 2)
            turnOnFlashLight();

    }

    /**
     * Uninterrupted, one pass takes 4550 ms: 500 dark, S (550), 400, O (1800), 250, S (550), 500.
     * The recheck before every step lets a mode or power change end the pass early.
     */
    private void SOSMode() {
        if (PowerFlag && FlashMode == 3)
            turnOffFlashLight();

        if (PowerFlag && FlashMode == 3)
            sleep(500);

        if (PowerFlag && FlashMode == 3)
            SOSStepS();

        if (PowerFlag && FlashMode == 3)
            sleep(400);

        if (PowerFlag && FlashMode == 3)
            SOSStepO();

        if (PowerFlag && FlashMode == 3)
            sleep(250);

        if (PowerFlag && FlashMode == 3)
            SOSStepS();

        if (PowerFlag && FlashMode == 3)
            sleep(500);
    }

    /**
     * Three 150 ms flashes with 50 ms gaps, 550 ms in all, ending dark. Each flash vibrates 100 ms
     * (300 / 3) when vibration is enabled.
     */
    private void SOSStepS() {
        if (PowerFlag && FlashMode == 3) {
            turnOnFlashLight();
            vibrateon(300);
        }
        if (PowerFlag && FlashMode == 3)
            sleep(150);

        if (PowerFlag && FlashMode == 3)
            turnOffFlashLight();

        if (PowerFlag && FlashMode == 3)
            sleep(50);

        if (PowerFlag && FlashMode == 3) {
            turnOnFlashLight();
            vibrateon(300);
        }

        if (PowerFlag && FlashMode == 3)
            sleep(150);

        if (PowerFlag && FlashMode == 3)
            turnOffFlashLight();

        if (PowerFlag && FlashMode == 3)
            sleep(50);

        if (PowerFlag && FlashMode == 3) {
            turnOnFlashLight();
            vibrateon(300);
        }

        if (PowerFlag && FlashMode == 3)
            sleep(150);

        if (PowerFlag && FlashMode == 3)
            turnOffFlashLight();

    }

    /**
     * Three 500 ms flashes with 150 ms gaps, 1800 ms in all. Each flash comes with a 166 ms
     * vibration (500 / 3) when vibration is enabled.
     */
    private void SOSStepO() {
        if (PowerFlag && FlashMode == 3) {
            turnOnFlashLight();
            vibrateon(500);
        }

        if (PowerFlag && FlashMode == 3)
            sleep(500);

        if (PowerFlag && FlashMode == 3)
            turnOffFlashLight();

        if (PowerFlag && FlashMode == 3)
            sleep(150);

        if (PowerFlag && FlashMode == 3) {
            turnOnFlashLight();
            vibrateon(500);
        }

        if (PowerFlag && FlashMode == 3)
            sleep(500);

        if (PowerFlag && FlashMode == 3)
            turnOffFlashLight();

        if (PowerFlag && FlashMode == 3)
            sleep(150);

        if (PowerFlag && FlashMode == 3) {
            turnOnFlashLight();
            vibrateon(500);
        }

        if (PowerFlag && FlashMode == 3)
            sleep(500);

        if (PowerFlag && FlashMode == 3 && light == true)
            turnOffFlashLight();
    }

    /**
     * Skips the wait when power is off, so switching off does not leave the loop waiting out a
     * pattern step.
     */
    private void sleep(int speed) {
        try {
            if (PowerFlag)
                Thread.sleep(speed);
        } catch (Exception e) {
        }
    }

    /**
     * Waits FlashSpeed / FlashSpeedDevider ms, using integer division.
     */
    private void sleep() {
        try {
            if (PowerFlag)
                Thread.sleep(FlashSpeed / FlashSpeedDevider);
        } catch (Exception e) {
        }
    }

    /**
     * Vibrates for a third of the given time, and only if TMPLightAndVibration was on at the last
     * settings read.
     */
    private void vibrateon(int delay) {
        if (VibrateMode) vibrate.vibrate(delay / 3);
    }

    private void turnOnFlashLight() {
        if (light == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    CameraManager mCameraManager = (CameraManager) localcontext.getSystemService(Context.CAMERA_SERVICE);
                    // Uses the first listed camera id and lights it only if it reports a flash.
                    // When it has none, light stays false and each later call checks again.
                    String mCameraId = mCameraManager.getCameraIdList()[0];

                    CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
                    boolean isFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (isFlash) {
                        light = true;
                        mCameraManager.setTorchMode(mCameraId, true);
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // light is set before CameraUtil is called, so it reads as lit even if that
                    // call throws.
                    light = true;
                    camera.flashTurnOn();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirror of turnOnFlashLight. It does nothing unless light is true.
     */
    private void turnOffFlashLight() {
        if (light == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    CameraManager mCameraManager = (CameraManager) localcontext.getSystemService(Context.CAMERA_SERVICE);
                    String mCameraId = mCameraManager.getCameraIdList()[0];

                    CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
                    boolean isFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (isFlash) {
                        light = false;
                        mCameraManager.setTorchMode(mCameraId, false);
                    }

                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    light = false;
                    camera.flashTurnOff();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
