/*
 * Runs the Bluetooth sync screen. It hosts the list fragment and makes the wireless sync button
 * open a dialog where the user picks a frame rate and a start time. The dialog fields follow the
 * wall clock every 100 ms until the user touches one, which switches the fragment into timecode
 * mode. Start then validates the typed time, stores the frame rate and timecode in the fragment,
 * resets the tentacle states and begins connecting. getSpinnerIndex and
 * getFrameRateForSpinnerIndex translate between FrameRate values and the six spinner positions,
 * and a static handler is shared by the refresh runnable and the dismiss listener.
 */
package com.belrilix.sync.setup.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import timecode.sync.ClockTime;
import timecode.sync.FontLoader;
import timecode.sync.FrameRate;
import app.keys.KeyHolder;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.fragment.BluetoothTentaclesListFragment;

import java.util.Calendar;
import java.util.Locale;

public class BluetoothTentaclesActivity extends AppCompatActivity {

    BluetoothTentaclesListFragment listFragment;
    Button wirelessSyncButton;

    /**
     * Static, so each opening of the dialog replaces it. The runnable and the dismiss listener
     * both reach the handler through this field rather than holding their own reference.
     */
    private static Handler syncHandler;

    /**
     * Maps a frame rate to its position in the spinner's items array. It must stay in step with
     * getFrameRateForSpinnerIndex and that array. Any fps other than 24, 25 or 30 falls back to index
     * 0 (23.98 FPS). Drop-frame is only checked for NTSC 30.
     */
    private int getSpinnerIndex(FrameRate frameRate) {
        int index = 0;
        if(24 == frameRate.getFps())
        {
            if(frameRate.isNtsc()) {
                index = 0;
            } else {
                index = 1;
            }
        } else if(25 == frameRate.getFps()) {
            index = 2;
        } else if(30 == frameRate.getFps()) {
            if(frameRate.isNtsc()) {
                if(frameRate.isDropFrame()) {
                    index = 4;
                } else {
                    index = 3;
                }
            } else {
                index = 5;
            }
        }
        return index;
    }

    /**
     * Inverse of getSpinnerIndex. For example, position 4 gives FrameRate(30, true, true), and
     * getSpinnerIndex maps that back to 4. Any position outside 0 to 5, such as the value a
     * spinner reports with nothing selected, keeps the initial 25 FPS.
     */
    private FrameRate getFrameRateForSpinnerIndex(int index) {
        FrameRate frameRate = new FrameRate(25, false, false);
        switch(index) {
            case 0: //"23.98 FPS",
                frameRate = new FrameRate(24, true, false);
                break;
            case 1: //"24 FPS"
                frameRate = new FrameRate(24, false, false);
                break;
            case 2: //"25 FPS"
                frameRate = new FrameRate(25, false, false);
                break;
            case 3: //"29.97 FPS"
                frameRate = new FrameRate(30, true, false);
                break;
            case 4: //"29.97 FPS DF"
                frameRate = new FrameRate(30, true, true);
                break;
            case 5: //"30 FPS"
                frameRate = new FrameRate(30, false, false);
                break;
            default:
                //starting defaults to case 2: //"25 FPS":
        }
        return frameRate;
    }

    private void setupWirelessSyncButton() {

        wirelessSyncButton.setOnClickListener(view -> {

            // The order of checks matters. A nearby tentacle needing a firmware upgrade blocks
            // sync even if others are in range, and the dialog opens only when neither check stops
            // it.
            if (listFragment.hasNearbyTentacleNeedingUpgrade()) {
                listFragment.showFirmwareUpgradeDialog();

            } else if(listFragment.noneInRange()) {
                showOutOfRangeToast();

            } else {
                wirelessSyncButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tentacleLightOrange));
                // Each opening of the dialog starts in live-clock mode, whatever mode the previous
                // opening ended in.
                listFragment.setUseTimecode(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.getActivity());
                View dialogView = getLayoutInflater().inflate(R.layout.fragment_wireless_sync, null);

                builder.setView(dialogView);
                builder.setTitle("Wireless Sync");

                Spinner frameRateSpinner = (Spinner) dialogView.findViewById(R.id.frameRateSpinner);
                EditText editTextTCHours = (EditText) dialogView.findViewById(R.id.tc_edit_text_hours);
                EditText editTextTCMinutes = (EditText) dialogView.findViewById(R.id.tc_edit_text_minutes);
                EditText editTextTCSeconds = (EditText) dialogView.findViewById(R.id.tc_edit_text_seconds);


                Button startSyncButton = (Button) dialogView.findViewById(R.id.start_wireless_sync_button);

                //Creating an Handler to update EditText with current time while not selected
                syncHandler = new Handler(msg -> {
                    // Created inside the click listener without a looper argument, so it runs on
                    // the UI thread and may touch the views directly. Each message rewrites all
                    // three fields with the current time, zero-padded; for example, 9:05:03
                    // becomes 09, 05 and 03.
                    Calendar currentTime = Calendar.getInstance();
                    editTextTCHours.setText(String.format(Locale.ENGLISH ,"%02d", currentTime.get(Calendar.HOUR_OF_DAY)));
                    editTextTCMinutes.setText(String.format(Locale.ENGLISH ,"%02d", currentTime.get(Calendar.MINUTE)));
                    editTextTCSeconds.setText(String.format(Locale.ENGLISH ,"%02d", currentTime.get(Calendar.SECOND)));


                    return true;
                });
                // Ticking starts before the fields are filled below, and the first message arrives
                // only after 100 ms.
                scheduleClockRefresh();

                // This is set so the text inputted inside the EditText does not show as dots
                editTextTCHours.setTransformationMethod(new ShowTextTransformation(BluetoothTentaclesActivity.this));
                editTextTCMinutes.setTransformationMethod(new ShowTextTransformation(BluetoothTentaclesActivity.this));
                editTextTCSeconds.setTransformationMethod(new ShowTextTransformation(BluetoothTentaclesActivity.this));

                //Initializing the EditText with current time
                Calendar currentTime = Calendar.getInstance();
                editTextTCHours.setText(String.format(Locale.ENGLISH ,"%02d", currentTime.get(Calendar.HOUR_OF_DAY)));
                editTextTCMinutes.setText(String.format(Locale.ENGLISH ,"%02d", currentTime.get(Calendar.MINUTE)));
                editTextTCSeconds.setText(String.format(Locale.ENGLISH ,"%02d", currentTime.get(Calendar.SECOND)));

                //OnFocusChangeListeners set to stop time updates when we are filling the timecode
                editTextTCHours.setOnFocusChangeListener((v, hasFocus) -> {
                    if(hasFocus){
                        listFragment.setUseTimecode(true);
                    }
                });
                // Clicks also switch modes, because tapping a field that already has focus raises
                // no focus change. Nothing in the dialog switches back to clock mode.
                editTextTCHours.setOnClickListener(v -> listFragment.setUseTimecode(true));
                editTextTCMinutes.setOnFocusChangeListener((v, hasFocus) -> {
                    if(hasFocus){
                        listFragment.setUseTimecode(true);
                    }
                });
                editTextTCMinutes.setOnClickListener(v -> listFragment.setUseTimecode(true));
                editTextTCSeconds.setOnFocusChangeListener((v, hasFocus) -> {
                    if(hasFocus){
                        listFragment.setUseTimecode(true);
                    }
                });
                editTextTCSeconds.setOnClickListener(v -> listFragment.setUseTimecode(true));

                //Framerate Spinner
                String[] items = new String[]{"23.98 FPS", "24 FPS", "25 FPS", "29.97 FPS", "29.97 FPS DF", "30 FPS"};
                ArrayAdapter<String> adapter = new CenteredSpinnerAdapter(BluetoothTentaclesActivity.this, this, R.layout.framerate_spinner_item, items);
                frameRateSpinner.setAdapter(adapter);
                frameRateSpinner.setDropDownVerticalOffset(5);
                // Preselects the frame rate currently held by the fragment.
                frameRateSpinner.setSelection(getSpinnerIndex(listFragment.getFrameRate()));

                // The selection is read only when Start is pressed, so this listener needs to do
                // nothing.
                frameRateSpinner.setOnItemSelectedListener(new NoOpItemSelectedListener(BluetoothTentaclesActivity.this));

                //Opening the dialog
                AlertDialog dialog = builder.create();
                dialog.show();

                // Restores the button colour and stops the clock refresh however the dialog closes,
                // including via Start.
                dialog.setOnDismissListener(dismissed -> {
                    wirelessSyncButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    syncHandler.removeCallbacksAndMessages(null);

                });

                startSyncButton.setOnClickListener(v -> {
                    boolean tcValid = true;

                    // Only typed timecode is validated. In clock mode the fields are neither
                    // checked nor stored.
                    if (listFragment.isUsingTimecode()) {
                        if (isTimecodeOutOfRange(editTextTCHours.getText().toString(), editTextTCMinutes.getText().toString(), editTextTCSeconds.getText().toString())) {
                            tcValid = false;
                            Toast.makeText(BluetoothTentaclesActivity.this, "Invalid timecode!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // On an invalid timecode the dialog stays open with the typed values, so the
                    // user can correct them.
                    if(tcValid) {

                        FrameRate frameRate = getFrameRateForSpinnerIndex(frameRateSpinner.getSelectedItemPosition());
                        // The key is regenerated, then the frame rate and timecode are stored and
                        // the states reset, all before connectNextTentacle is called.
                        KeyHolder.regenerateKey();

                        //Save the selected values in the list fragment
                        listFragment.setFrameRate(frameRate);
                        if(listFragment.isUsingTimecode()) {
                            listFragment.setTimecode(parseTimecode(editTextTCHours.getText().toString(),
                                    editTextTCMinutes.getText().toString(), editTextTCSeconds.getText().toString()));
                        }

                        // A static call, so it acts on state held by the class rather than by this
                        // fragment instance.
                        BluetoothTentaclesListFragment.resetTentacleStates();

                        listFragment.connectNextTentacle();

                        //Toast to indicate the process has started
                        Toast toast = Toast.makeText(BluetoothTentaclesActivity.this, "Preparing Tentacles for wireless sync...", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        //Closing the timecode window
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    //This is the method which will run to update the editTexts with Current time in the timecode window
    private void scheduleClockRefresh(){
        // The runnable reposts itself after every run, whether or not a message was sent, until the
        // dialog's dismiss removes it. In timecode mode only the field update is skipped, not the
        // ticking.
        Runnable handleSync = new Runnable() {

            @Override
            public void run() {
                if(!listFragment.isUsingTimecode()) {
                    syncHandler.obtainMessage().sendToTarget();
                }

                syncHandler.postDelayed(this, 100);
            }
        };
        // The first tick comes 100 ms after scheduling. removeCallbacksAndMessages(null) in the
        // dismiss listener cancels both this runnable and any queued refresh message.
        syncHandler.postDelayed(handleSync, 100);
    }

    private void showOutOfRangeToast(){
        Toast toast = Toast.makeText(BluetoothTentaclesActivity.this, "Tentacles are out of range", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes this activity. FLAG_ACTIVITY_CLEAR_TOP then closes any
        // activities above an existing StartScreenActivity in the task, instead of stacking a new
        // one.
        Intent intent = new Intent(getApplicationContext(), StartScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * onCreate
     * @param savedInstanceState if available
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_tentacles);
        FontLoader.loadDefaultFont(this);

        this.wirelessSyncButton = (Button) findViewById(R.id.wireless_sync_button);

        // Found through the platform fragment manager, so the fragment must be declared in the
        // layout set above. The button's click listener reads listFragment only when clicked.
        this.listFragment = (BluetoothTentaclesListFragment) getFragmentManager().findFragmentById(R.id.bluetoothTentaclesFrag);
        setupWirelessSyncButton();

    }


    //Utility methods to parse and check the timecode Strings

    private ClockTime parseTimecode(String hrs, String min, String sec) {
        // Empty fields count as zero; for example, hours "7", minutes "" and seconds "30" give
        // ClockTime(7, 0, 30, 0). No range check happens here, because Start calls
        // isTimecodeOutOfRange first.
        int hours = 0, minutes = 0, seconds = 0;
        if (!hrs.isEmpty()) {
            hours = Integer.valueOf(hrs);
        }
        if (!min.isEmpty()) {
            minutes = Integer.valueOf(min);
        }
        if (!sec.isEmpty()) {
            seconds = Integer.valueOf(sec);
        }

        return new ClockTime(hours, minutes, seconds, 0);
    }

    private boolean isTimecodeOutOfRange(String hrs, String min, String sec) {
        // Only upper bounds are checked, and an empty field passes. For example, "24" hours or
        // "60" minutes is out of range, while "23", "" and "59" is not.
        if (!hrs.isEmpty()) {
            if (Integer.valueOf(hrs) > 23) {
                return true;
            }
        }
        if (!min.isEmpty()) {
            if (Integer.valueOf(min) > 59) {
                return true;
            }
        }
        if (!sec.isEmpty()) {
            if (Integer.valueOf(sec) > 59) {
                return true;
            }
        }

        return false;
    }
}
