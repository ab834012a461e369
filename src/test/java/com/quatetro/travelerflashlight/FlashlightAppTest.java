package com.quatetro.travelerflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlashlightAppTest {
    private Context context;
    private CameraManager cameras;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final ExecutorService loop = Executors.newSingleThreadExecutor();
    private final AtomicInteger torchOns = new AtomicInteger();
    private final AtomicInteger torchOffs = new AtomicInteger();

    @Before
    public void setUp() {
        // The flashlight loop never ends by itself, so each test gives AsyncTask its own thread.
        ShadowPausedAsyncTask.overrideExecutor(loop);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("travelerflashlight", Context.MODE_PRIVATE);
        cameras = context.getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                (enabled ? torchOns : torchOffs).incrementAndGet();
            }
        }, null);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (main != null) ReflectionHelpers.setField(main.executeflash, "running", false);
        loop.shutdown();
        assertTrue(loop.awaitTermination(10, TimeUnit.SECONDS));
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private SettingActivity openSettings() {
        main.findViewById(R.id.btnSetting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private void saved(String key, boolean value) {
        prefs.edit().putBoolean("FirstTime", true).putBoolean(key, value).commit();
    }

    private boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    // The loop sleeps in real time, while Robolectric's SystemClock does not.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(condition.getAsBoolean());
    }

    private long vibrated() {
        return shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private int textColor(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartStoresDefaultsAndLightsTheTorch() {
        launch();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(prefs.getBoolean("FirstTime", false));
        assertTrue(prefs.getBoolean("LightWhenStart", false));
        assertEquals(9, prefs.getInt("Brightness", -1));
        assertEquals(0, prefs.getInt("TMPStepping", -1));
        assertTrue(prefs.contains("TMPActiveInBackground"));
        assertTrue(torch());
        assertTrue(main.findViewById(R.id.btnPower).isActivated());
        assertTrue(((RadioButton) main.findViewById(R.id.chkNormal)).isChecked());
        assertEquals(Color.GREEN, textColor(main, R.id.lbChkNormal));
    }

    @Test
    public void settingsButtonOpensTheSavedSettings() {
        launch();
        SettingActivity settings = openSettings();
        assertFalse(((CheckBox) settings.findViewById(R.id.enabletouchvibration)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.enblelightingwhenstart)).isChecked());
        assertEquals("Brightness [10/10]", text(settings, R.id.lb_brightness));
        assertEquals("Step [1/10]", text(settings, R.id.lb_speed));
    }

    @Test
    public void uncaughtExceptionResyncsThePowerButton() {
        launch();
        Button power = main.findViewById(R.id.btnPower);
        power.setActivated(false);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("test"));
        assertTrue(power.isActivated());
    }
}
