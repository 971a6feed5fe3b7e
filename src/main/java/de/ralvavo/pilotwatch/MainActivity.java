/*
 * Settings screen for the watch companion app. On the first run it stores default preferences,
 * then loads the stored preferences into the widgets. The save button is enabled only while the
 * API key field holds at least 32 characters. saveData checks the key with a live weather request
 * through the bound PilotWatchService before it commits the values and pushes them to the
 * wearable. The activity binds to the service in onStart and onResume and unbinds in onPause and
 * onStop; each connection asks the wearable for coordinates when the service is online. Every
 * resume also checks for a newer version and can launch UpdateActivity, whose RESULT_OK closes
 * this activity.
 */
package de.ralvavo.pilotwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static final String PROGRAM = "PilotWatch";

    /**
     * Request code passed to startActivityForResult for UpdateActivity and matched again in
     * onActivityResult.
     */
    private static final int UPDATERESULT = 1;

    /**
     * Static and assigned in onCreate, so saveData depends on onCreate having run first.
     */
    private static SharedPreferences prefs;

    private TextView versionCode;

    private EditText openWeatherApiKey;

    private Spinner weatherUpdateFreq;

    private Button saveBtn;

    private Switch hourlyVibrate;
    private Switch hourlyBeep;

    /**
     * Set true only in onServiceConnected; it guards both unbindService calls, since unbinding a
     * connection that is not bound throws IllegalArgumentException.
     */
    private boolean isConnectedToService = false;

    private Spinner syncNTP;

    private EditText dwdRadius;

    private Activity activity;

    /**
     * Public because UpdateChecker reads versionName and versionCode from it; it stays null if the
     * package lookup fails.
     */
    public PackageInfo pkgInfo;

    /**
     * currentVersion has the form "versionName-versionCode", for example "1.2-15"; remoteVersion
     * is filled by UpdateChecker only when a newer version is found, and UpdateActivity displays
     * both.
     */
    public static String currentVersion;
    public static String remoteVersion;

    /**
     * Null until onServiceConnected runs, and set back to null when the service disconnects.
     */
    private PilotWatchService service;

    ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(PROGRAM, "PilotWatchService is disconnected");
            isConnectedToService = false;
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.v(PROGRAM, "PilotWatchService is connected");
            isConnectedToService = true;

            // The cast throws ClassCastException if the service hands back a binder of any other
            // type.
            PilotWatchService.ServiceBinder serverBinder = (PilotWatchService.ServiceBinder) iBinder;
            service = serverBinder.getServerInstance();

            // Each successful bind ends here, so every bind in onStart or onResume also requests
            // coordinates whenever the service reports it is online.
            Log.d(PROGRAM, String.format("System is %s", service.isOnline() ? "online" : "offline"));
            if (service.isOnline()) {
                Log.d(PROGRAM, "Getting coordinates from SmartWatch");
                service.sendCommandToWearable("getcoordinates");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        activity = this;

        try {
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is deprecated from API 28 (P) on, so getLongVersionCode is used there;
            // both give the same "name-code" text.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                currentVersion = String.format("%s-%d", pkgInfo.versionName, pkgInfo.versionCode);
            else
                currentVersion = String.format("%s-%d", pkgInfo.versionName, pkgInfo.getLongVersionCode());

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(PROGRAM, e.toString());
            currentVersion = "UNKNOWN";
        }

        saveBtn = findViewById(R.id.saveBtn);

        weatherUpdateFreq = findViewById(R.id.weatherUpdateFreq);
        hourlyVibrate = findViewById(R.id.hourlyVibrate);
        hourlyBeep = findViewById(R.id.hourlyBeep);
        syncNTP = findViewById(R.id.ntpSyncFreq);

        openWeatherApiKey = findViewById(R.id.openWeatherMapAPIKey);

        dwdRadius = findViewById(R.id.dwdRadius);

        versionCode = findViewById(R.id.versionCode);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults are written only when no key is stored at all; after that, a missing key falls
        // back to the default passed to each getter below.
        if (prefs.getAll().isEmpty()) {
            Log.d(PROGRAM, "No preferences found. Setting default");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("HOURLY_VIBRATE", true);
            editor.putBoolean("HOURLY_BEEP", true);
            editor.putInt("WEATHER_UPDATE_FREQ", 30);
            editor.putFloat("STEP_LENGTH", 0.7f);
            editor.putInt("DWD_RADIUS_KM", 50);
            // 2700000 = 45 minutes
            editor.putBoolean("SYNC_WITH_NTP", true);
            editor.putLong("NTP_SYNC_FREQUENCY", 45 * 60 * 1000);
            editor.commit();
        }

        Log.d(PROGRAM, "Loading preferences");

        // Setting the data
        openWeatherApiKey.setText(prefs.getString("OPENWEATHERMAP_APIKEY", ""));

        hourlyVibrate.setChecked(prefs.getBoolean("HOURLY_VIBRATE", true));
        hourlyBeep.setChecked(prefs.getBoolean("HOURLY_BEEP", true));

        // Position 0 is the entry that saveData treats as "sync off". When sync is off, saveData
        // stores a frequency of 0, so the loop below changes the selection only if some entry
        // reads "0 min".
        if (!prefs.getBoolean("SYNC_WITH_NTP", true))
            syncNTP.setSelection(0);
        long ntpSyncFreq = prefs.getLong("NTP_SYNC_FREQUENCY", 45 * 60 * 1000);
        // Converts milliseconds to minutes for matching, for example 2,700,000 / 60,000 = 45,
        // which is compared with "45 min".
        ntpSyncFreq /= 1000 * 60;

        // Selects the entry whose text equals "<minutes> min". If nothing matches, the spinner
        // keeps its earlier selection.
        for (int i = 0; i < syncNTP.getCount(); i++) {
            if (syncNTP.getItemAtPosition(i).toString().equals(Long.toString(ntpSyncFreq) + " min"))
                syncNTP.setSelection(i);
        }

        // Same text matching for the weather interval, for example the default 30 selects "30
        // min".
        int wuf = prefs.getInt("WEATHER_UPDATE_FREQ", 30);
        for (int i = 0; i < weatherUpdateFreq.getCount(); i++) {
            if (weatherUpdateFreq.getItemAtPosition(i).toString().equals(Integer.toString(wuf) + " min"))
                weatherUpdateFreq.setSelection(i);
        }

        dwdRadius.setText(Integer.toString(prefs.getInt("DWD_RADIUS_KM", 50)));

        // Sets the initial state, which the watcher below then updates on every edit. Only the
        // length is checked here; saveData tests whether the key actually works.
        saveBtn.setEnabled(openWeatherApiKey.getText().toString().length() >= 32);
        openWeatherApiKey.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 32) {
                    Log.d(PROGRAM, "Valid API-Key length");
                    saveBtn.setEnabled(true);
                } else {
                    Log.d(PROGRAM, "Invalid API-Key length");
                    saveBtn.setEnabled(false);
                }
            }

        });

        // The VERSIONNO resource is a format string that receives currentVersion.
        versionCode.setText(String.format(getString(R.string.VERSIONNO), currentVersion));

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(PROGRAM, "Starting background service");
        // startService comes before bindService so the service stays running as a started service
        // after this activity unbinds.
        Intent bindService = new Intent(getApplicationContext(), PilotWatchService.class);
        startService(bindService);
        bindService(bindService, sConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        Log.d(PROGRAM, "onStop");
        super.onStop();

        if (isConnectedToService) {
            unbindService(sConnection);
            isConnectedToService = false;
        }

    }

    /**
     * Called from the layout's click handler and uses service directly, so it expects the service
     * connection to be established.
     */
    public void saveData(View view) {

        SharedPreferences.Editor editor = prefs.edit();

        try {
            // Asks for weather at latitude and longitude 0.0 only to test the typed key; a "cod"
            // of 200 in the JSON reply means the key was accepted.
            String weatherJSON = service.getWeatherJSON(0.0, 0.0, openWeatherApiKey.getText().toString());
            Log.d(PROGRAM, weatherJSON);

            JSONObject o = new JSONObject(weatherJSON);
            if (o.getInt("cod") == 200) {
                Log.d(PROGRAM, "Saving data");

                // Turns the spinner text into a number by removing " min", for example "30 min"
                // becomes "30". The NTP text is parsed only when an entry other than position 0 is
                // selected.
                String wuf = weatherUpdateFreq.getItemAtPosition(weatherUpdateFreq.getSelectedItemPosition()).toString().replaceAll(" min", "");
                String sntp = syncNTP.getItemAtPosition(syncNTP.getSelectedItemPosition()).toString().replaceAll(" min", "");

                editor.putBoolean("HOURLY_VIBRATE", hourlyVibrate.isChecked());
                editor.putBoolean("HOURLY_BEEP", hourlyBeep.isChecked());
                editor.putInt("WEATHER_UPDATE_FREQ", Integer.parseInt(wuf));
                editor.putString("OPENWEATHERMAP_APIKEY", openWeatherApiKey.getText().toString());
                // Step length is always written as 0.7, because no widget edits it.
                editor.putFloat("STEP_LENGTH", 0.7f);
                // An empty or non-numeric radius throws NumberFormatException before commit, so
                // nothing is stored.
                editor.putInt("DWD_RADIUS_KM", Integer.parseInt(dwdRadius.getText().toString()));

                if (syncNTP.getSelectedItemPosition() == 0) {
                    editor.putBoolean("SYNC_WITH_NTP", false);
                    editor.putLong("NTP_SYNC_FREQUENCY", 0);
                } else {
                    editor.putBoolean("SYNC_WITH_NTP", true);
                    // Converts minutes back to milliseconds, for example 15 becomes 900,000.
                    editor.putLong("NTP_SYNC_FREQUENCY", Long.parseLong(sntp) * 60 * 1000);
                }

                // commit writes synchronously, so the values are on disk before the configuration
                // is sent to the wearable.
                editor.commit();

                service.sendConfigurationToWearable();

                Toast.makeText(getApplicationContext(), R.string.TOAST_DATA_SAVED, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), R.string.TOAST_UNABLE_TO_SAVE, Toast.LENGTH_SHORT).show();


        } catch (JSONException | NumberFormatException e) {
            // Any parse or JSON failure lands here before commit, leaving the stored preferences
            // unchanged.
            Toast.makeText(getApplicationContext(), R.string.TOAST_UNABLE_TO_SAVE, Toast.LENGTH_SHORT).show();
            Log.d(PROGRAM, e.toString());
        }


    }

    @Override
    public void onResume() {
        Log.d(PROGRAM, "onResume");
        super.onResume();

        // The flag turns true only inside the asynchronous onServiceConnected. Until then this
        // branch starts and binds again, and the connection callback requests coordinates itself.
        if (isConnectedToService && service.isOnline()) {
            Log.d(PROGRAM, "Getting coordinates from SmartWatch");
            service.sendCommandToWearable("getcoordinates");
        } else {
            // Try to bind to service
            Log.d(PROGRAM, "Connecting from service");
            Intent bindService = new Intent(getApplicationContext(), PilotWatchService.class);
            startService(bindService);
            bindService(bindService, sConnection, BIND_AUTO_CREATE);
        }

        // Runs on every resume, including the return from UpdateActivity.
        autoCheckNewVersion();
    }

    @Override
    public void onPause() {
        Log.d(PROGRAM, "onPause");
        super.onPause();

        // The binding is released on each pause, and onResume binds again.
        if (isConnectedToService) {
            Log.d(PROGRAM, "Disconnecting from service");
            unbindService(sConnection);
            isConnectedToService = false;
        }
    }

    /**
     * checkForNewVersion blocks this thread until the check ends, polling every 500 ms.
     */
    private void autoCheckNewVersion() {

        Log.d(PROGRAM, "Checking for new version of program");
        UpdateChecker u = new UpdateChecker(this);

        if (u.checkForNewVersion()) {
            Log.d(PROGRAM, "New version available");
            notificateNewVersionWithPopup();
        }
    }

    private void notificateNewVersionWithPopup() {

        Log.d(PROGRAM, "Sending advice about new version");

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.app_name));
        b.setMessage(getString(R.string.strNewVersion));

        b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(PROGRAM, "Starting UpdateActivity");

                dialog.dismiss();

                Intent update = new Intent(MainActivity.this, UpdateActivity.class);
                // The result comes back to onActivityResult under UPDATERESULT.
                startActivityForResult(update, UPDATERESULT);

            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case UPDATERESULT:
                // visitPage in UpdateActivity returns RESULT_OK; any other code only logs and
                // keeps this activity open.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(PROGRAM, "Update successfully. Closing program");
                    finish();
                } else
                    Log.d(PROGRAM, "Update cancelled");
                break;
            default:
                Log.d(PROGRAM, "Unknown activity");
        }
    }


}
