/*
 * Lets the user edit flashlight settings kept in the private "travelerflashlight"
 * SharedPreferences. Each value is stored twice: under a committed key and under a draft key with
 * a "TMP" prefix. On create, the widgets are filled from the committed keys. After that, every
 * checkbox toggle or finished seek-bar drag rewrites the draft keys. Save copies the widgets into
 * both sets, while Back and the hardware back key compare the two sets to decide whether to ask
 * before leaving. An app-open analytics event is logged on each create.
 */
package com.quatetro.travelerflashlight;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class SettingActivity extends Activity implements View.OnClickListener{
	/**
	 * Used as the logcat tag for crash logs and as the analytics item name.
	 */
	private static String TAG = SettingActivity.class.getSimpleName();
	
	private Button btnSave;
	private Button btnCancel;
	private Button btnReset;
	private CheckBox chkbox1;
	private CheckBox chkbox2;
	private CheckBox chkbox3;
	private CheckBox chkbox4;
	private CheckBox chkbox5;
	private TextView txtBrightness;
	private TextView txtSpeed;
	private SeekBar seekBrightness;
	private SeekBar seekSpeed;
	private SharedPreferences sharedprefer;
	/**
	 * One editor is shared by the draft and save paths; nothing put into it is stored until
	 * commit() runs.
	 */
	private SharedPreferences.Editor init;

    private FirebaseAnalytics mFirebaseAnalytics;
    private String id = "com.quatetro.travelerflashlight";
    private String name = "Setting Activity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
        // The event carries the package string as item id and the class name as item name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, TAG);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "On Create");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
        
        sharedprefer = getSharedPreferences("travelerflashlight", MODE_PRIVATE);
        init = sharedprefer.edit();
        
		chkbox1 = (CheckBox)findViewById(R.id.enabletouchvibration);
		chkbox2 = (CheckBox)findViewById(R.id.enblelightingwhenstart);
		chkbox4 = (CheckBox)findViewById(R.id.enablelightwithvibration);
		
		btnSave = (Button)findViewById(R.id.btn_Save);
		btnCancel = (Button)findViewById(R.id.btn_Back);
		btnReset = (Button)findViewById(R.id.btn_reset);
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		
		txtBrightness = (TextView)findViewById(R.id.lb_brightness);
		txtSpeed = (TextView)findViewById(R.id.lb_speed);
		
		seekBrightness = (SeekBar)findViewById(R.id.seek_brightness);
		seekSpeed = (SeekBar)findViewById(R.id.seek_speed);
		
		// Runs before any listener is registered, so filling the checkboxes here does not trigger
		// draft writes.
		InitialSettingValues();
		
		
		// Labels show one-based positions: progress 9 on a bar whose maximum is 19 reads
		// "[10/20]".
		txtBrightness.setText(getString(R.string.lb_brightness) + " [" + (seekBrightness.getProgress() + 1) + "/" + (seekBrightness.getMax() + 1) + "]");
		txtSpeed.setText(getString(R.string.lb_step) + " [" + (seekSpeed.getProgress() + 1) + "/" + (seekSpeed.getMax() + 1) + "]");
		
		seekBrightness	.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  
			  @Override
			  public void onStopTrackingTouch(SeekBar seekBar) {
			      // The draft is written only when a drag ends, not on every intermediate progress
			      // change.
			      updateTempSettingValues();
			      txtBrightness.setText(getString(R.string.lb_brightness) + " [" + (seekBrightness.getProgress() + 1) + "/" + (seekBrightness.getMax() + 1) + "]");
			  }
			  
			  @Override
			  public void onStartTrackingTouch(SeekBar seekBar) {
	
			  }
			  
			  @Override
			  public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
			  }
			});
		
		seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateTempSettingValues();
				txtSpeed.setText(getString(R.string.lb_step) + " [" + (seekSpeed.getProgress() + 1) + "/" + (seekSpeed.getMax() + 1) + "]");
			}
			  
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			  
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
			
			}
			
		});

		// Registered last so that the setChecked calls made while loading do not fire these
		// listeners.
		OnCheckCheckBoxListener();
		
}

	
	public void OnCheckCheckBoxListener(){
		chkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateTempSettingValues();
			}
		});
		
		
		chkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateTempSettingValues();
			}
		});
		
		chkbox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateTempSettingValues();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_Back:
			// This only writes an error-level log line through the crash reporter; nothing has
			// failed at this point.
			FirebaseCrash.logcat(Log.ERROR, TAG, "Crash on Button Back Clicked");
			try {
				// Any exception from the comparison or the dialog is reported to the crash service
				// instead of escaping, and the activity then stays open.
				if(CheckSettingChange())
				{
					ConfirmDialog(this);
				}
				else
				{
					finish();
				}
			} catch (Exception ex) {
				FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught");
				FirebaseCrash.report(ex);
			}
			break;
		case R.id.btn_Save:
			// Values are committed before finish(); the toast uses the application context, so it
			// still shows after the activity closes.
			SaveSettingValues();
			finish();
			Toast.makeText(getApplicationContext(), R.string.msg_after_setting_save, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_reset:
			Reset();
			// setChecked fires the checkbox listeners, but setProgress called in code never
			// reaches onStopTrackingTouch, so the seek-bar drafts are written here explicitly.
			updateTempSettingValues();
			Toast.makeText(getApplicationContext(), R.string.msg_after_setting_reset, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	

	/**
	 * Sets the widgets to fixed values without touching the committed keys, so leaving afterwards
	 * prompts whenever these differ from what was saved. Brightness progress 9 shows as position
	 * 10, and speed progress 0 shows as position 1.
	 */
	private void Reset(){
		chkbox1.setChecked(false);
		chkbox2.setChecked(true);
		chkbox4.setChecked(false);
		if (chkbox5 != null)
			chkbox5.setChecked(false);
		seekBrightness.setProgress(9);
		seekSpeed.setProgress(0);
		// Labels are refreshed here because programmatic progress changes do not reach the
		// drag-end listeners that normally update them.
		txtBrightness.setText(getString(R.string.lb_brightness) + " [" + (seekBrightness.getProgress() + 1) + "/" + (seekBrightness.getMax() + 1) + "]");
		txtSpeed.setText(getString(R.string.lb_step) + " [" + (seekSpeed.getProgress() + 1) + "/" + (seekSpeed.getMax() + 1) + "]");
	}

	/// CHECK CHANGED BETWEEN TEMPORARY SETTING VALUES AND SOURCE VALUES
	private boolean CheckSettingChange()
	{
		// Each committed value and its draft are read with matching defaults, so a key missing
		// from both sets compares equal; for example, a fresh install with nothing stored reports
		// no change.
		boolean valueschange = false;
		
		//Source
		boolean chk1 = sharedprefer.getBoolean("TouchAndVibration", false);
		boolean chk2 = sharedprefer.getBoolean("LightWhenStart", true);
		boolean chk3 = sharedprefer.getBoolean("LightAndSound", false);
		boolean chk4 = sharedprefer.getBoolean("LightAndVibration", false);
		boolean chk5 = sharedprefer.getBoolean("ActiveInBackground", false);
		int seek1 = sharedprefer.getInt("Brightness", 10);
		int seek2 = sharedprefer.getInt("Stepping", 1);
		
		// Temporary
		boolean tmpchk1 = sharedprefer.getBoolean("TMPTouchAndVibration", false);
		boolean tmpchk2 = sharedprefer.getBoolean("TMPLightWhenStart", true);
		boolean tmpchk3 = sharedprefer.getBoolean("TMPLightAndSound", false);
		boolean tmpchk4 = sharedprefer.getBoolean("TMPLightAndVibration", false);
		boolean tmpchk5 = sharedprefer.getBoolean("TMPActiveInBackground", false);
		int tmpseek1 = sharedprefer.getInt("TMPBrightness", 10);
		int tmpseek2 = sharedprefer.getInt("TMPStepping", 1);
		
		// Prints each committed/draft pair to standard output.
		System.out.println("[Source]" + chk1 + ", [Temp]" + tmpchk1);
		System.out.println("[Source]" + chk2 + ", [Temp]" + tmpchk2);
		System.out.println("[Source]" + chk3 + ", [Temp]" + tmpchk3);
		System.out.println("[Source]" + chk4 + ", [Temp]" + tmpchk4);
		System.out.println("[Source]" + chk5 + ", [Temp]" + tmpchk5);
		System.out.println("[Source]" + seek1 + ", [Temp]" + tmpseek1);
		System.out.println("[Source]" + seek2 + ", [Temp]" + tmpseek2);
		
		// Every pair is checked without returning early, so all seven comparisons run; any single
		// difference makes the result true.
		if(chk1 != tmpchk1)
			valueschange = true;
		
		if(chk2 != tmpchk2)
			valueschange = true;

		if(chk3 != tmpchk3)
			valueschange = true;
		
		if(chk4 != tmpchk4)
			valueschange = true;
		
		if(chk5 != tmpchk5)
			valueschange = true;
		
		if(seek1 != tmpseek1)
			valueschange = true;
		
		if(seek2 != tmpseek2)
			valueschange = true;
		
		return valueschange;
	}

	/**
	 * Missing keys fall back to start-light checked, brightness progress 10 and stepping progress
	 * 1; SeekBar clamps a progress above its maximum.
	 */
	private void InitialSettingValues(){
		chkbox1.setChecked(sharedprefer.getBoolean("TouchAndVibration", false));
		chkbox2.setChecked(sharedprefer.getBoolean("LightWhenStart", true));
		chkbox4.setChecked(sharedprefer.getBoolean("LightAndVibration", false));
		seekBrightness.setProgress(sharedprefer.getInt("Brightness", 10));
		seekSpeed.setProgress(sharedprefer.getInt("Stepping", 1));
	}
	
	/**
	 * Writes only the draft keys for the three bound checkboxes and the two bars; committed keys
	 * are left as they were.
	 */
	private void updateTempSettingValues(){
        init.putBoolean("TMPTouchAndVibration", chkbox1.isChecked());
        init.putBoolean("TMPLightWhenStart", chkbox2.isChecked());
        init.putBoolean("TMPLightAndVibration", chkbox4.isChecked());
        init.putInt("TMPBrightness", seekBrightness.getProgress());
        init.putInt("TMPStepping", seekSpeed.getProgress());
        // commit() writes synchronously, so a comparison made right afterwards sees the new
        // drafts.
        init.commit();
	}
	
	/**
	 * Writing the drafts alongside the committed values makes the two sets equal, so
	 * CheckSettingChange reports no change until the next edit.
	 */
	private void SaveSettingValues(){
        // Source Values
        init.putBoolean("TouchAndVibration", chkbox1.isChecked());
        init.putBoolean("LightWhenStart", chkbox2.isChecked());
        init.putBoolean("LightAndVibration", chkbox4.isChecked());
        init.putInt("Brightness", seekBrightness.getProgress());
        init.putInt("Stepping", seekSpeed.getProgress());
        
        // Temporary Values
        init.putBoolean("TMPTouchAndVibration", chkbox1.isChecked());
        init.putBoolean("TMPLightWhenStart", chkbox2.isChecked());
        init.putBoolean("TMPLightAndVibration", chkbox4.isChecked());
        init.putInt("TMPBrightness", seekBrightness.getProgress());
        init.putInt("TMPStepping", seekSpeed.getProgress());
        
        init.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed here with no further action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog is built on this activity's context, and finishing goes through the passed
	 * activity, which is this activity at both call sites.
	 */
	private void ConfirmDialog(final SettingActivity activity) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		
		// set title
		alertDialogBuilder.setTitle(R.string.dialog_title_confirm_save);

		alertDialogBuilder
			.setMessage(R.string.dialog_message_confirm_save)
			.setPositiveButton(R.string.btn_Save,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Follows the same save path as the Save button, then dismisses the dialog and
					// closes the activity.
					SaveSettingValues();
					Toast.makeText(getApplicationContext(), R.string.msg_after_setting_save, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					activity.finish();
				}
			  })
			.setNegativeButton(R.string.btn_No,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Declining closes the activity without writing committed keys; the draft keys
					// keep the edited values.
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), R.string.msg_after_setting_not_save, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}

    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called, so whether the activity closes is decided by the
        // branch below, the same way as for the Back button.
        FirebaseCrash.logcat(Log.ERROR, TAG, "Crash on Back Pressed");
        try {
            if(CheckSettingChange())
            {
                ConfirmDialog(this);
            }
            else
            {
                finish();
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "NPE caught");
            FirebaseCrash.report(ex);
        }
    }

}
