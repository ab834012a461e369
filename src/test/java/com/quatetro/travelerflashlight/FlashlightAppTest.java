/*
 * Robolectric tests that drive MainActivity and SettingActivity through clicks, touches and
 * lifecycle calls, then check what follows: the torch state of a fake camera, shared preferences,
 * vibration, toasts, dialogs and log lines. setUp registers camera "0" with a flash and counts
 * torch changes through a callback. It also sends the app's AsyncTask work to a private
 * single-thread executor, which tearDown stops by clearing the running field of main.executeflash.
 * launch must run before openSettings or any helper that reads main. Timed tests sleep in real
 * time and accept ranges of counts, because the loop thread is scheduled loosely.
 */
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
    /**
     * Holds the endless flashlight loop. awaitTermination in tearDown succeeds only after running
     * is set false, so every test that launches leaves main pointing at the live activity.
     */
    private final ExecutorService loop = Executors.newSingleThreadExecutor();
    /**
     * Incremented from the torch callback. Tests call set(0) to count only the transitions inside
     * a measured window.
     */
    private final AtomicInteger torchOns = new AtomicInteger();
    private final AtomicInteger torchOffs = new AtomicInteger();

    @Before
    public void setUp() {
        // The flashlight loop never ends by itself, so each test gives AsyncTask its own thread.
        ShadowPausedAsyncTask.overrideExecutor(loop);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("travelerflashlight", Context.MODE_PRIVATE);
        // Camera "0" is given FLASH_INFO_AVAILABLE true so the app finds a flash-capable camera,
        // and torch() reads the mode of that same id.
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
        // main stays null in a test that never launched, and then there is no loop to stop.
        if (main != null) ReflectionHelpers.setField(main.executeflash, "running", false);
        loop.shutdown();
        assertTrue(loop.awaitTermination(10, TimeUnit.SECONDS));
    }

    private void launch() {
        // setup() drives the activity through create, start and resume, so the first-start work
        // and an initial torch change have happened when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private SettingActivity openSettings() {
        main.findViewById(R.id.btnSetting).performClick();
        // The intent that the settings click started is replayed, so SettingActivity gets whatever
        // MainActivity put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private void saved(String key, boolean value) {
        // Storing FirstTime true makes launch treat the app as already started, so the saved key
        // survives instead of being replaced by the defaults the first test checks. commit writes
        // synchronously, so the values are in place before launch.
        prefs.edit().putBoolean("FirstTime", true).putBoolean(key, value).commit();
    }

    private boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    // The loop sleeps in real time, while Robolectric's SystemClock does not.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms until a 3 s wall-clock deadline, and the final assert fails the test if
        // the condition never became true.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(condition.getAsBoolean());
    }

    private long vibrated() {
        // Gives the duration of the most recent vibrate call, not a running total, so 50, 66, 100
        // and 166 each identify one single vibration.
        return shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private int textColor(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        // Runs tasks posted to the main looper, which the dialog button clicks need before the
        // finish and toast can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // J1
    @Test
    public void firstStartStoresDefaultsAndLightsTheTorch() {
        launch();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(prefs.getBoolean("FirstTime", false));
        assertTrue(prefs.getBoolean("LightWhenStart", false));
        // These defaults show in settings as value plus one: Brightness 9 reads "10/10" and
        // TMPStepping 0 reads "Step [1/10]".
        assertEquals(9, prefs.getInt("Brightness", -1));
        assertEquals(0, prefs.getInt("TMPStepping", -1));
        // Only the key's presence is checked, not its value.
        assertTrue(prefs.contains("TMPActiveInBackground"));
        assertTrue(torch());
        assertTrue(main.findViewById(R.id.btnPower).isActivated());
        assertTrue(((RadioButton) main.findViewById(R.id.chkNormal)).isChecked());
        assertEquals(Color.GREEN, textColor(main, R.id.lbChkNormal));
    }

    @Test
    public void savedSettingsAreCopiedToTmpKeysAndLightOffOnStartKeepsTheTorchOff() {
        saved("LightWhenStart", false);
        // The TMP keys are pre-filled with values different from the saved ones, so the asserts
        // show that launch overwrites them: TMPStepping goes from 7 to 3, and TMPLightWhenStart
        // from true to false.
        prefs.edit().putInt("Stepping", 3).putInt("TMPStepping", 7).putBoolean("TMPLightWhenStart", true).commit();
        launch();
        assertEquals(3, prefs.getInt("TMPStepping", -1));
        assertFalse(prefs.getBoolean("TMPLightWhenStart", true));
        assertFalse(prefs.getBoolean("LightWhenStart", true));
        assertEquals(0, torchOns.get());
        assertFalse(main.findViewById(R.id.btnPower).isActivated());
    }

    // J2
    @Test
    public void powerButtonTogglesTheTorch() throws InterruptedException {
        launch();
        Button power = main.findViewById(R.id.btnPower);
        power.performClick();
        // The click is handled on the main thread, but the loop thread switches the torch, hence
        // the wait.
        await(() -> !torch());
        assertFalse(power.isActivated());
        power.performClick();
        await(() -> torch());
        assertTrue(power.isActivated());
        // With the first-start settings, toggling the torch causes no vibration.
        assertEquals(0, vibrated());

        // A recreated screen, e.g. after a rotation, gets a loop of its own that obeys its button.
        main = controller.recreate().get();
        power = main.findViewById(R.id.btnPower);
        power.performClick();
        await(() -> !torch());
        power.performClick();
        await(() -> torch());
    }

    // J3: Step pauses 500 / (TMPStepping + 1) ms, and the running loop reads TMPStepping anew.
    @Test
    public void stepModeBlinksAtTheTmpSteppingPace() throws InterruptedException {
        launch();
        main.findViewById(R.id.chkStep).performClick();
        assertEquals(Color.BLUE, textColor(main, R.id.lbChkStep));
        assertEquals(Color.WHITE, textColor(main, R.id.lbChkNormal));
        assertEquals(R.drawable.custom_btn_power_blue,
                shadowOf(main.findViewById(R.id.btnPower).getBackground()).getCreatedFromResId());
        // With TMPStepping 0 each pause is 500 / 1 = 500 ms, so about 2 offs fit in 2.2 s. The
        // range 1..3 allows for scheduling slack.
        Thread.sleep(2200);
        int slow = torchOffs.get();
        assertTrue("blinks at 500 ms: " + slow, slow >= 1 && slow <= 3);

        // With 4 the pause becomes 500 / 5 = 100 ms. The 1 s sleep lets the loop pick up the new
        // value before counting, and about 10 offs fit in the next 2 s.
        prefs.edit().putInt("TMPStepping", 4).commit();
        Thread.sleep(1000);
        torchOffs.set(0);
        Thread.sleep(2000);
        int fast = torchOffs.get();
        assertTrue("blinks at 100 ms: " + fast, fast >= 6 && fast <= 11);

        // Back in Normal mode the torch stays lit, so no off transition may occur for 500 ms.
        main.findViewById(R.id.chkNormal).performClick();
        await(() -> torch());
        torchOffs.set(0);
        Thread.sleep(500);
        assertEquals(0, torchOffs.get());
    }

    @Test
    public void sosModeFlashesNinePulsesACycle() throws InterruptedException {
        launch();
        main.findViewById(R.id.chkSOS).performClick();
        // Reset after the click, so only pulses from SOS mode are counted in the 4.8 s window.
        torchOns.set(0);
        assertEquals(Color.RED, textColor(main, R.id.lbChkSOS));
        assertEquals(Color.WHITE, textColor(main, R.id.lbChkStep));
        assertEquals(R.drawable.custom_btn_power_red,
                shadowOf(main.findViewById(R.id.btnPower).getBackground()).getCreatedFromResId());
        Thread.sleep(4800);
        int pulses = torchOns.get();
        assertTrue("pulses in one cycle: " + pulses, pulses >= 8 && pulses <= 10);
    }

    // J4
    @Test
    public void touchesModeChangesAndLightPulsesVibrate() throws InterruptedException {
        saved("TouchAndVibration", true);
        saved("LightAndVibration", true);
        launch();
        // A raw ACTION_DOWN is dispatched because performClick sends no touch event. The 50 ms
        // vibration comes from the touch, and the click on Step alone adds none.
        main.findViewById(R.id.btnSetting).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(50, vibrated());
        main.findViewById(R.id.chkStep).performClick();
        assertEquals(50, vibrated());
        // The 66 ms vibration arrives later, from the loop thread, once Step mode lights the
        // torch.
        await(() -> vibrated() == 66);
        main.findViewById(R.id.chkSOS).performClick();
        await(() -> vibrated() == 100);
        await(() -> vibrated() == 166);
    }

    // J5
    @Test
    public void settingsButtonOpensTheSavedSettings() {
        launch();
        SettingActivity settings = openSettings();
        assertFalse(((CheckBox) settings.findViewById(R.id.enabletouchvibration)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.enblelightingwhenstart)).isChecked());
        assertEquals("Brightness [10/10]", text(settings, R.id.lb_brightness));
        assertEquals("Step [1/10]", text(settings, R.id.lb_speed));
    }

    // J6
    @Test
    public void editsChangeOnlyTheTmpKeys() {
        launch();
        SettingActivity settings = openSettings();
        // A click toggles the checkbox and writes only the TMP key; the saved key stays false.
        settings.findViewById(R.id.enablelightwithvibration).performClick();
        assertTrue(prefs.getBoolean("TMPLightAndVibration", false));
        assertFalse(prefs.getBoolean("LightAndVibration", true));
        SeekBar speed = settings.findViewById(R.id.seek_speed);
        speed.setProgress(4);
        // setProgress alone does not reach the write, so the listener's onStopTrackingTouch is
        // called directly, as the end of a real drag would.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(4, prefs.getInt("TMPStepping", -1));
        assertEquals(0, prefs.getInt("Stepping", -1));
        assertEquals("Step [5/10]", text(settings, R.id.lb_speed));
    }

    // J7
    @Test
    public void saveStoresTheSettingsAndTheMainScreenReloadsThem() {
        launch();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.enablelightwithvibration).performClick();
        settings.findViewById(R.id.btn_Save).performClick();
        assertTrue(prefs.getBoolean("LightAndVibration", false));
        assertTrue(prefs.getBoolean("TMPLightAndVibration", false));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // The saved settings reach MainActivity only on pause and resume, not at the moment of
        // saving.
        assertFalse(main.chkbox4);
        controller.pause().resume();
        assertTrue(main.chkbox4);
        assertTrue(main.executeflash.VibrateMode);
    }

    // J8
    @Test
    public void resetRestoresTheDefaults() {
        saved("TouchAndVibration", true);
        // Stepping 5 is left untouched by reset, which restores only the views and the TMP keys.
        prefs.edit().putInt("Brightness", 2).putInt("Stepping", 5).commit();
        launch();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_reset).performClick();
        assertFalse(((CheckBox) settings.findViewById(R.id.enabletouchvibration)).isChecked());
        assertEquals(9, ((SeekBar) settings.findViewById(R.id.seek_brightness)).getProgress());
        assertEquals("Step [1/10]", text(settings, R.id.lb_speed));
        assertFalse(prefs.getBoolean("TMPTouchAndVibration", true));
        assertEquals(9, prefs.getInt("TMPBrightness", -1));
        assertEquals(0, prefs.getInt("TMPStepping", -1));
        assertEquals(5, prefs.getInt("Stepping", -1));
        assertEquals("Settings reset", ShadowToast.getTextOfLatestToast());
    }

    // J9
    @Test
    public void leavingUnchangedSettingsClosesWithoutAsking() {
        launch();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_Back).performClick();
        assertTrue(settings.isFinishing());
        // No dialog at all is shown when nothing changed.
        assertNull(ShadowDialog.getLatestDialog());
        // RoboMenu lets onCreateOptionsMenu inflate the menu without any real UI.
        Menu menu = new RoboMenu(settings);
        assertTrue(settings.onCreateOptionsMenu(menu));
        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertTrue(settings.getActionBar().isShowing());
    }

    @Test
    public void leavingChangedSettingsAsksWhetherToSave() {
        launch();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.enabletouchvibration).performClick();
        settings.findViewById(R.id.btn_Back).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button discards the edit, so the saved key keeps its default false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals("Settings not saved", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("TouchAndVibration", true));

        // Second round: a fresh settings screen changes LightWhenStart from its default true and
        // leaves through the system back key.
        settings = openSettings();
        settings.findViewById(R.id.enblelightingwhenstart).performClick();
        settings.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("LightWhenStart", true));
    }

    // J11
    @Test
    public void belowApi23TheLegacyCameraDrivesTheTorch() throws InterruptedException {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 22 so the app takes the pre-API-23 path, which has no CameraManager
        // torch call. finally restores it because the static field would otherwise carry into
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            launch();
            // Reads the flash mode on the camera the app last opened.
            Camera.Parameters params = Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
            Button power = main.findViewById(R.id.btnPower);
            power.performClick();
            await(() -> Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode()));

            // A failing camera is released, and the default one reopened and tried again.
            Camera.Parameters reopened = Camera.open().getParameters();
            // Nulling camParams in the static legacy camera makes the next toggle fail. The result
            // is then read from the parameters of the camera opened with no id.
            CameraUtil legacy = ReflectionHelpers.getStaticField(AsyncTaskFlashlighting.class, "camera");
            ReflectionHelpers.setField(legacy, "camParams", null);
            power.performClick();
            await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(reopened.getFlashMode()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // J12
    @Test
    public void crashLogAndAnalyticsReachTheLog() {
        launch();
        openSettings();
        // The first FirebaseCrash line comes from launch. Across launch and openSettings together,
        // two analytics events are logged.
        assertEquals("Main Activity created", ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    // J13
    @Test
    public void uncaughtExceptionResyncsThePowerButton() {
        launch();
        Button power = main.findViewById(R.id.btnPower);
        power.setActivated(false);
        // The handler is called directly on the test thread, with no real throw. The test expects
        // it to set the power button active again.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("test"));
        assertTrue(power.isActivated());
    }
}
