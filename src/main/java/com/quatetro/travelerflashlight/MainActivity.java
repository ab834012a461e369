/*
 * Builds the fullscreen main screen, with a power button, three mode radio buttons and a settings
 * button, and keeps one AsyncTaskFlashlighting running to do the flashing. On create and on each
 * resume, InitialSettingValues seeds defaults on first run and copies the saved settings into the
 * TMP-prefixed keys the task re-reads every pass. The listeners steer the task by writing its
 * public fields directly: the power button toggles PowerFlag, and the radio group sets FlashMode.
 * Back press and destroy clear PowerFlag, and destroy also cancels the task.
 */
package com.quatetro.travelerflashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Also acts as the uncaught exception handler for every thread, installed in onCreate.
 */
public class MainActivity extends Activity implements Thread.UncaughtExceptionHandler {
    private static final int RADIO_NORMAL = 1;
    private static final int RADIO_STEP = 2;
    private static final int RADIO_SOS = 3;

    private TextView lbchknormal;
    private TextView lbchkstep;
    private TextView lbchksos;
    private Button btnpower;
    private Button btnsetting;
    private RadioGroup rdgroup;
    /**
     * The single running task. Listeners and onResume write its fields on the UI thread while its
     * loop reads them on the worker thread.
     */
    public AsyncTaskFlashlighting executeflash;
    /**
     * Mirrors executeflash.PowerFlag, so the button's activated state can be toggled and restored.
     */
    private Boolean powerflag;
    /**
     * Filled by InitialSettingValues from TouchAndVibration, LightWhenStart and LightAndVibration,
     * in that order.
     */
    public boolean chkbox1 = false;
    public boolean chkbox2 = true;
    public boolean chkbox4 = false;
    /**
     * Hold the stored Brightness and Stepping plus one after InitialSettingValues. For example, a
     * stored Stepping of 0 gives seekStep 1.
     */
    int seekBright = 9;
    int seekStep = 0;
    Vibrator vibrate;

    private String id = "com.quatetro.travelerflashlight";
    private String name = "Main Activity";
    private static String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every thread that throws without catching reaches uncaughtException below instead of the
        // platform's default handler.
        Thread.setDefaultUncaughtExceptionHandler(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        FirebaseCrash.log("Main Activity created");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize Google Ads
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Get Setting of User Value
        InitialSettingValues();

        this.vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Initialize Button Setting
        btnsetting = (Button) findViewById(R.id.btnSetting);
        btnsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        // onTouch fires for each motion event of a tap (down, any moves, up), and each one buzzes
        // when touch vibration is on. Returning false still lets the click through.
        btnsetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vibrateon();
                return false;
            }
        });

        // Initialize Radio Button and Select First Mode
        lbchknormal = (TextView) this.findViewById(R.id.lbChkNormal);
        lbchkstep = (TextView) this.findViewById(R.id.lbChkStep);
        lbchksos = (TextView) this.findViewById(R.id.lbChkSOS);
        rdgroup = (RadioGroup) this.findViewById(R.id.rdGroup);
        // Checked before the listener is attached, so this initial selection never reaches the
        // listener, which writes to executeflash before that object is created.
        rdgroup.check(R.id.chkNormal);
        setRadioTextColor(RADIO_NORMAL);  // Set default text color are Green
        OncheckRadioListener();

        // Initial Power Button
        powerflag = chkbox2;
        btnpower = (Button) this.findViewById(R.id.btnPower);
        btnpower.setActivated(powerflag);
        OnclickButtonListener();

        // execute Async
        executeflash = new AsyncTaskFlashlighting(chkbox2, RADIO_NORMAL, seekStep, this);
        executeflash.FlashSpeedDevider = seekStep;
        // Undoes the constructor's division, because the task's sleep() applies the divider
        // itself. With divider 2, phases last 250 ms rather than 125.
        executeflash.FlashSpeed = 500;
        executeflash.VibrateMode = chkbox4;
        executeflash.execute();


        // Google Analytic
        Bundle bundle = new Bundle();
        // Logs an app-open event tagged with the package id and this class's simple name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, TAG);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "On Create");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

    }

    /**
     * Each selection buzzes, recolours the labels and the power button, and sets the task's
     * FlashMode. The task's per-step rechecks then cut the current pattern short.
     */
    public void OncheckRadioListener() {
        rdgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.chkNormal:
                        vibrateon();
                        setRadioTextColor(RADIO_NORMAL);
                        executeflash.FlashMode = RADIO_NORMAL;
                        btnpower.setBackgroundResource(R.drawable.custom_btn_power_green);
                        break;

                    case R.id.chkSOS:
                        vibrateon();
                        setRadioTextColor(RADIO_SOS);
                        btnpower.setBackgroundResource(R.drawable.custom_btn_power_red);
                        executeflash.FlashMode = RADIO_SOS;
                        break;

                    case R.id.chkStep:
                        vibrateon();
                        setRadioTextColor(RADIO_STEP);
                        executeflash.FlashMode = RADIO_STEP;
                        btnpower.setBackgroundResource(R.drawable.custom_btn_power_blue);
                        break;
                }
            }
        });
    }

    public void OnclickButtonListener() {
        btnpower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    vibrateon();
                    // Toggles power. The task sees PowerFlag false at its next step or pass and
                    // turns the torch off.
                    if (powerflag == false) {
                        powerflag = true;
                        executeflash.PowerFlag = powerflag;
                    } else {
                        powerflag = false;
                        executeflash.PowerFlag = powerflag;
                    }
                    btnpower.setActivated(powerflag);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrash.logcat(Log.ERROR, TAG, "Crash on Power Button Clicked");
                    FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught");
                    FirebaseCrash.report(ex);
                }

            }
        });
        btnpower.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vibrateon();
                return false;
            }
        });
    }

    /**
     * Highlights the chosen mode's label and turns the other two white. Any other id leaves the
     * colours unchanged.
     */
    private void setRadioTextColor(int radioid) {
        switch (radioid) {
            case RADIO_NORMAL:
                lbchknormal.setTextColor(Color.GREEN);
                lbchkstep.setTextColor(Color.WHITE);
                lbchksos.setTextColor(Color.WHITE);
                break;
            case RADIO_STEP:
                lbchknormal.setTextColor(Color.WHITE);
                lbchkstep.setTextColor(Color.BLUE);
                lbchksos.setTextColor(Color.WHITE);
                break;
            case RADIO_SOS:
                lbchknormal.setTextColor(Color.WHITE);
                lbchkstep.setTextColor(Color.WHITE);
                lbchksos.setTextColor(Color.RED);
                break;
        }
    }

    // SharedPreferences Initial Setting Values
    private void InitialSettingValues() {
        // Called from onCreate and onResume. FirstTime is absent on first launch, so defaults are
        // written for both the saved keys and their TMP copies.
        SharedPreferences sharedprefer = getSharedPreferences("travelerflashlight", MODE_PRIVATE);
        SharedPreferences.Editor init = sharedprefer.edit();
        try {
            boolean firsttime = sharedprefer.getBoolean("FirstTime", false);
            if (firsttime == false) {
                init.putBoolean("FirstTime", true);
                init.putBoolean("TouchAndVibration", false);
                init.putBoolean("LightWhenStart", true);
                init.putBoolean("LightAndSound", false);
                init.putBoolean("LightAndVibration", false);
                init.putBoolean("ActiveInBackground", false);
                init.putInt("Brightness", 9);
                init.putInt("Stepping", 0);

                //init Temp variable
                init.putBoolean("TMPFirstTime", true);
                init.putBoolean("TMPTouchAndVibration", false);
                init.putBoolean("TMPLightWhenStart", true);
                init.putBoolean("TMPLightAndSound", false);
                init.putBoolean("TMPLightAndVibration", false);
                init.putBoolean("TMPActiveInBackground", false);
                init.putInt("TMPBrightness", 9);
                init.putInt("TMPStepping", 0);

                init.commit();
            }
        } catch (Exception ex) {
            //init setting value
            init.putBoolean("FirstTime", true);
            // Reached when reading FirstTime throws, for example ClassCastException if that key
            // holds a non-boolean. The same defaults are then written over the stored values.
            init.putBoolean("TouchAndVibration", false);
            init.putBoolean("LightWhenStart", true);
            init.putBoolean("LightAndSound", false);
            init.putBoolean("LightAndVibration", false);
            init.putBoolean("ActiveInBackground", false);
            init.putInt("Brightness", 9);
            init.putInt("Stepping", 0);

            //init Temp variable
            init.putBoolean("TMPFirstTime", true);
            init.putBoolean("TMPTouchAndVibration", false);
            init.putBoolean("TMPLightWhenStart", true);
            init.putBoolean("TMPLightAndSound", false);
            init.putBoolean("TMPLightAndVibration", false);
            init.putBoolean("TMPActiveInBackground", false);
            init.putInt("TMPBrightness", 9);
            init.putInt("TMPStepping", 0);

            init.commit();

        } finally {
            // Runs on every path, so the fields are loaded from the saved keys. The read defaults
            // match the first-run values.
            chkbox1 = sharedprefer.getBoolean("TouchAndVibration", false);
            chkbox2 = sharedprefer.getBoolean("LightWhenStart", true);
            chkbox4 = sharedprefer.getBoolean("LightAndVibration", false);

            seekBright = sharedprefer.getInt("Brightness", 9);
            seekStep = sharedprefer.getInt("Stepping", 0);

            // SET Temp variable
            init.putBoolean("TMPFirstTime", true);
            // Resets the TMP keys the task reads to the saved values on each create or resume.
            // TMPLightAndSound and TMPActiveInBackground are left as they are.
            init.putBoolean("TMPTouchAndVibration", chkbox1);
            init.putBoolean("TMPLightWhenStart", chkbox2);
            init.putBoolean("TMPLightAndVibration", chkbox4);
            init.putInt("TMPBrightness", seekBright);
            init.putInt("TMPStepping", seekStep);

            // Incremented after the copy, so the TMP keys keep the stored 0-based value and the
            // task adds its own 1. For example, Stepping 2 gives TMPStepping 2 and seekStep 3, and
            // Brightness 9 gives seekBright 10, matching the task's FlashBright.
            seekBright++;
            seekStep++;
            init.commit();
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseCrash.logcat(Log.ERROR, TAG, "Crash on Resume");
        try {
            // Re-reads the settings, for example after returning from SettingActivity, and pushes
            // the divider and vibration choice to the running task straight away rather than at
            // its next settings read.
            InitialSettingValues();
            executeflash.FlashSpeedDevider = seekStep;
            executeflash.FlashSpeed = 500;
            executeflash.VibrateMode = chkbox4;
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught");
            FirebaseCrash.report(ex);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clears power so the task's loop turns the torch off, then signOut ends the process.
        powerflag = false;
        executeflash.PowerFlag = powerflag;
        signOut();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends this screen's loop, so the task of a recreated screen can run on AsyncTask's
        // serial executor.
        executeflash.PowerFlag = false;
        // cancel(true) interrupts the worker thread, cutting short any Thread.sleep in a pattern
        // so the loop reaches its isCancelled check.
        executeflash.cancel(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Calls finish, then System.exit(0), which ends the whole process, including the flashing
     * task's thread.
     */
    void signOut() {
        try {
            finish();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.logcat(Log.ERROR, TAG, "Crash on SignOut Method Called");
            FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught");
            FirebaseCrash.report(e);
        }
    }

    private void vibrateon() {
        // Gives a 50 ms buzz, only when the TouchAndVibration setting is on.
        if (chkbox1) vibrate.vibrate(50);
    }

    /**
     * Runs on the thread that threw. It syncs the power button with powerflag and prints the
     * trace, without passing the exception to any other handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        btnpower.setActivated(powerflag);
        ex.printStackTrace();
    }
}
