package de.ralvavo.pilotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The phone app's jobs, from MainActivity and PilotWatchService as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    private Harness.Messages messages;

    @Before
    public void setUp() throws Exception {
        Harness.newProcess();
        messages = new Harness.Messages();
    }

    private MainActivity launch() {
        Harness.phoneService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.idle();
        return controller.get();
    }

    @Test
    public void settingsScreenOpensWithDefaultsThenSavedValues() throws Exception {
        MainActivity activity = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(50, prefs.getInt("DWD_RADIUS_KM", 0));
        assertEquals(45 * 60 * 1000L, prefs.getLong("NTP_SYNC_FREQUENCY", 0));
        assertEquals("Version 1.0-20230929", ((TextView) activity.findViewById(R.id.versionCode)).getText().toString());
        assertEquals("30 min", ((Spinner) activity.findViewById(R.id.weatherUpdateFreq)).getSelectedItem());
        assertEquals("45 min", ((Spinner) activity.findViewById(R.id.ntpSyncFreq)).getSelectedItem());
        assertEquals("50", ((EditText) activity.findViewById(R.id.dwdRadius)).getText().toString());

        prefs.edit().putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY).putBoolean("HOURLY_BEEP", false)
                .putBoolean("SYNC_WITH_NTP", false).putLong("NTP_SYNC_FREQUENCY", 0).putInt("WEATHER_UPDATE_FREQ", 60)
                .putInt("DWD_RADIUS_KM", 80).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Harness.KNOWN_KEY, ((EditText) again.findViewById(R.id.openWeatherMapAPIKey)).getText().toString());
        assertFalse(((Switch) again.findViewById(R.id.hourlyBeep)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.hourlyVibrate)).isChecked());
        assertEquals("off", ((Spinner) again.findViewById(R.id.ntpSyncFreq)).getSelectedItem());
        assertEquals("60 min", ((Spinner) again.findViewById(R.id.weatherUpdateFreq)).getSelectedItem());
        assertEquals("80", ((EditText) again.findViewById(R.id.dwdRadius)).getText().toString());
        // The service was started and bound: it asks the watch for its coordinates.
        messages.await("getcoordinates");
    }
}
