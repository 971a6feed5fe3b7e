/*
 * Drives the phone side end to end under Robolectric. It covers MainActivity's settings screen and
 * its save checks, the update dialog and UpdateActivity, and the boot and package broadcasts. It
 * also covers PilotWatchService answering watch requests for coordinates, weather, station
 * reports, configuration and time offset. Each test starts a fresh process and a Messages
 * collector, sends requests through the Wearable layer and waits for the matching answer
 * broadcast. The outside servers are StubServers, whose settings some tests change.
 */
package de.ralvavo.pilotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import servers.StubServers;

/** The phone app's jobs, from MainActivity and PilotWatchService as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    /**
     * Rebuilt in setUp after newProcess, so it listens on this test's LocalBroadcastManager.
     */
    private Harness.Messages messages;

    @Before
    public void setUp() throws Exception {
        Harness.newProcess();
        messages = new Harness.Messages();
    }

    private MainActivity launch() {
        // The service is registered for binding before the activity starts, so MainActivity's bind
        // during setup finds it.
        Harness.phoneService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup and the bind posted to the main looper before the activity is inspected.
        Harness.idle();
        return controller.get();
    }

    @Test
    public void settingsScreenOpensWithDefaultsThenSavedValues() throws Exception {
        MainActivity activity = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults are stored on the first launch: the radius reads 50, and the NTP frequency
        // reads 45 × 60 × 1000 = 2,700,000 ms rather than the fallback 0.
        assertEquals(50, prefs.getInt("DWD_RADIUS_KM", 0));
        assertEquals(45 * 60 * 1000L, prefs.getLong("NTP_SYNC_FREQUENCY", 0));
        assertEquals("Version 1.0-20230929", ((TextView) activity.findViewById(R.id.versionCode)).getText().toString());
        assertEquals("30 min", ((Spinner) activity.findViewById(R.id.weatherUpdateFreq)).getSelectedItem());
        assertEquals("45 min", ((Spinner) activity.findViewById(R.id.ntpSyncFreq)).getSelectedItem());
        assertEquals("50", ((EditText) activity.findViewById(R.id.dwdRadius)).getText().toString());

        // Written with commit so the values are on disk before the second activity reads them; an
        // NTP frequency of 0 must show as "off".
        prefs.edit().putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY).putBoolean("HOURLY_BEEP", false)
                .putBoolean("SYNC_WITH_NTP", false).putLong("NTP_SYNC_FREQUENCY", 0).putInt("WEATHER_UPDATE_FREQ", 60)
                .putInt("DWD_RADIUS_KM", 80).commit();
        // A second activity built after the commit must show the stored values instead of the
        // defaults.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Harness.KNOWN_KEY, ((EditText) again.findViewById(R.id.openWeatherMapAPIKey)).getText().toString());
        assertFalse(((Switch) again.findViewById(R.id.hourlyBeep)).isChecked());
        // HOURLY_VIBRATE is not changed here, so its switch still shows the stored default, on.
        assertTrue(((Switch) again.findViewById(R.id.hourlyVibrate)).isChecked());
        assertEquals("off", ((Spinner) again.findViewById(R.id.ntpSyncFreq)).getSelectedItem());
        assertEquals("60 min", ((Spinner) again.findViewById(R.id.weatherUpdateFreq)).getSelectedItem());
        assertEquals("80", ((EditText) again.findViewById(R.id.dwdRadius)).getText().toString());
        // The service was started and bound: it asks the watch for its coordinates.
        messages.await("getcoordinates");
    }

    @Test
    public void saveIsEnabledFrom32KeyCharacters() throws Exception {
        MainActivity activity = launch();
        EditText key = activity.findViewById(R.id.openWeatherMapAPIKey);
        View save = activity.findViewById(R.id.saveBtn);
        assertFalse(save.isEnabled());
        // With 31 characters save stays disabled; the full 32 enables it.
        key.setText(Harness.KNOWN_KEY.substring(1));
        assertFalse(save.isEnabled());
        key.setText(Harness.KNOWN_KEY);
        assertTrue(save.isEnabled());
    }

    @Test
    public void saveStoresEverySettingOnlyForAKnownKey() throws Exception {
        MainActivity activity = launch();
        SharedPreferences prefs = prefs();
        // A snapshot of every stored preference, compared after each rejected save to show that
        // nothing was written.
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        EditText key = activity.findViewById(R.id.openWeatherMapAPIKey);
        // A key of the right length that the test expects the save check to reject.
        key.setText("ffffffffffffffffffffffffffffffff");
        ((Spinner) activity.findViewById(R.id.ntpSyncFreq)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.weatherUpdateFreq)).setSelection(3);
        ((Switch) activity.findViewById(R.id.hourlyBeep)).setChecked(false);
        activity.findViewById(R.id.saveBtn).performClick();
        assertEquals("API key rejected, unable to save", ShadowToast.getTextOfLatestToast());
        assertEquals(before, prefs.getAll());

        key.setText(Harness.KNOWN_KEY);
        EditText radius = activity.findViewById(R.id.dwdRadius);
        // An empty radius also fails the save with the same toast, even with a good key.
        radius.setText("");
        activity.findViewById(R.id.saveBtn).performClick();
        assertEquals("API key rejected, unable to save", ShadowToast.getTextOfLatestToast());
        assertEquals(before, prefs.getAll());

        // Only now does save succeed. Spinner position 0 becomes SYNC_WITH_NTP false with
        // frequency 0, and position 3 becomes 60 minutes, as the asserts below read back.
        radius.setText("80");
        activity.findViewById(R.id.saveBtn).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Harness.KNOWN_KEY, prefs.getString("OPENWEATHERMAP_APIKEY", null));
        assertFalse(prefs.getBoolean("SYNC_WITH_NTP", true));
        assertEquals(0, prefs.getLong("NTP_SYNC_FREQUENCY", -1));
        assertEquals(60, prefs.getInt("WEATHER_UPDATE_FREQ", 0));
        assertFalse(prefs.getBoolean("HOURLY_BEEP", true));
        assertTrue(prefs.getBoolean("HOURLY_VIBRATE", false));
        assertEquals(80, prefs.getInt("DWD_RADIUS_KM", 0));
        // The saved settings also go to the watch as one setconfig message.
        PilotMessage config = messages.await("setconfig");
        assertEquals(Harness.KNOWN_KEY, config.getString("OPENWEATHERMAP_APIKEY"));
        assertFalse(config.getBoolean("SYNC_WITH_NTP"));
        assertEquals(60, config.getInt("WEATHER_UPDATE_FREQ"));
        // Exactly one setconfig: the two rejected attempts sent none.
        assertEquals(1, messages.received.stream().filter(m -> m.getMessage().equals("setconfig")).count());
    }

    @Test
    public void newerVersionLeadsToUpdateActivity() throws Exception {
        // An update version equal to the app's own shows no dialog.
        StubServers.setUpdateVersion("1.0-20230929");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A later version makes the next launch show the dialog, and its positive button starts
        // UpdateActivity for a result.
        StubServers.setUpdateVersion("1.0-20240115");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // The intent MainActivity used is kept so it can be passed back with each result below.
        ShadowActivity.IntentForResult update = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UpdateActivity.class.getName(), update.intent.getComponent().getClassName());

        // UpdateActivity shows both versions taken from the intent MainActivity sent.
        UpdateActivity download = Robolectric.buildActivity(UpdateActivity.class, update.intent).setup().get();
        assertEquals("1.0-20230929", ((TextView) download.findViewById(R.id.txtCurrentVersion)).getText().toString());
        assertEquals("1.0-20240115", ((TextView) download.findViewById(R.id.txtNewVersion)).getText().toString());
        // The download fails (a folder holds the file's name): no installer, the screen stays for another try.
        File apk = new File(download.getCacheDir(), "PilotWatch.apk");
        // A directory at the download path makes writing the file fail. The attempt must then
        // start no installer and leave the activity open.
        assertTrue(apk.mkdirs());
        shadowOf(download).clearNextStartedActivities();
        click(download, "Download and install");
        assertNull(shadowOf(download).getNextStartedActivity());
        assertFalse(download.isFinishing());
        // Once the folder is gone, the second click writes the 196-byte download and starts the
        // package installer on that file.
        assertTrue(apk.delete());
        click(download, "Download and install");
        assertEquals(196, apk.length());
        Intent install = shadowOf(download).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Each button is tried on its own new UpdateActivity built from the same intent.
        UpdateActivity cancel = Robolectric.buildActivity(UpdateActivity.class, update.intent).setup().get();
        click(cancel, "Cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        // A cancelled update leaves MainActivity running.
        shadowOf(main).receiveResult(update.intent, Activity.RESULT_CANCELED, shadowOf(cancel).getResultIntent());
        assertFalse(main.isFinishing());

        UpdateActivity visit = Robolectric.buildActivity(UpdateActivity.class, update.intent).setup().get();
        click(visit, "Visit download page");
        Intent browser = shadowOf(visit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://pilotwatch.example/", browser.getDataString());
        // After the download page is opened, the result passed back makes MainActivity finish.
        shadowOf(main).receiveResult(update.intent, shadowOf(visit).getResultCode(), shadowOf(visit).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bootAndPackageBroadcastsStartTheService() throws Exception {
        Application app = Harness.app();
        // Boot carries no data, while the package actions carry this app's package: URI, which the
        // manifest filters must match.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
            Intent intent = new Intent(action);
            if (!action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                intent.setData(Uri.parse("package:" + app.getPackageName()));
            }
            // As Android delivers to manifest receivers: matched against their declared filters, data included
            // (Robolectric registers them with their actions only, so app.sendBroadcast misses package: intents).
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            }
            // Each action must start PilotWatchService. getNextStartedService consumes the intent,
            // so each loop pass sees only its own.
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(action, started);
            assertEquals(action, PilotWatchService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void coordinatesAskedOnResumeAndAfterNetworkReturns() throws Exception {
        Harness.phoneService();
        // The activity is paused right after setup and the list is cleared, so the getcoordinates
        // awaited next comes from resume alone.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        messages.received.clear();
        controller.resume();
        messages.await("getcoordinates");

        controller.pause();
        ConnectivityManager cm = Harness.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is removed and announced with CONNECTIVITY_ACTION, so registered receivers
        // read the state as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        messages.received.clear();
        controller.resume();
        Harness.idle();
        // Waits 300 ms, running the looper before and after, to give a background request time to
        // arrive; none may arrive while offline.
        Thread.sleep(300);
        Harness.idle();
        assertNull(messages.last("getcoordinates"));

        // Restoring the saved network and broadcasting again must schedule the request for 30 s
        // later (within 2 s) instead of sending it at once. Firing that alarm sends it.
        shadowOf(cm).setActiveNetworkInfo(network);
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = Harness.alarm("de.ralvavo.pilotwatch.GET_COORDINATES_AFTER_NETWORK_AVAILABLE");
        assertEquals(30000, alarm.triggerAtTime - System.currentTimeMillis(), 2000);
        Harness.fire(alarm);
        messages.await("getcoordinates");
    }

    @Test
    public void weatherRequestsAnsweredWithNearestPlace() throws Exception {
        Harness.phoneService();
        prefs().edit().putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY).commit();
        // Both sendcoordinates and getowmdata get a weatherdata answer whose JSON names the place
        // at the coordinates.
        JSONObject berlin = weather(ask(fromWatch("sendcoordinates", 52.52, 13.40), "weatherdata"));
        assertEquals(200, berlin.getInt("cod"));
        assertEquals("Berlin", berlin.getString("name"));
        // A German-locale phone: the URL still carries decimal points.
        Locale saved = Locale.getDefault();
        // Set on the JVM default and restored in finally, so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Dresden", weather(ask(fromWatch("getowmdata", 51.05, 13.74), "weatherdata")).getString("name"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void weatherErrorsGive501WithRetryThen500And510() throws Exception {
        Harness.phoneService();
        prefs().edit().putString("OPENWEATHERMAP_APIKEY", "ffffffffffffffffffffffffffffffff").commit();
        // A rejected key gives code 501 in the answer and schedules a WEATHER_UPDATE alarm about
        // 60 s out.
        assertEquals(501, weather(ask(fromWatch("getowmdata", 51.34, 12.37), "weatherdata")).getInt("cod"));
        ShadowAlarmManager.ScheduledAlarm retry = Harness.alarm("de.ralvavo.pilotwatch.WEATHER_UPDATE");
        assertEquals(60000, retry.triggerAtTime - System.currentTimeMillis(), 2000);
        // The key is fixed before the retry fires, so the alarm alone must produce a weatherdata
        // answer with no new request.
        prefs().edit().putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY).commit();
        messages.received.clear();
        Harness.fire(retry);
        assertEquals("Leipzig", weather(messages.await("weatherdata")).getString("name"));

        // Coordinates outside the valid ranges give 500, and no network gives 510.
        assertEquals(500, weather(ask(fromWatch("sendcoordinates", -200, -200), "weatherdata")).getInt("cod"));
        Harness.offline();
        assertEquals(510, weather(ask(fromWatch("getowmdata", 52.52, 13.40), "weatherdata")).getInt("cod"));
    }

    @Test
    public void dwdRequestAnsweredWithNearestThreeStations() throws Exception {
        Harness.phoneService();
        // The radius is 50 km, so each returned distance, in metres, must be under 50,000.
        prefs().edit().putInt("DWD_RADIUS_KM", 50).commit();
        PilotMessage dwd = ask(fromWatch("getdwddata", 52.52, 13.40), "dwddata");
        assertEquals(3, dwd.getInt("DATACOUNT"));
        // Stations come back nearest first, and each telegram starts with its station id and a
        // space.
        String[] nearest = {"EDDI", "EDDT", "EDDB"};
        for (int i = 0; i < 3; i++) {
            assertEquals(nearest[i], dwd.getString("STATIONID_" + i));
            assertTrue(dwd.getString("TELEGRAM_" + i).startsWith(nearest[i] + " "));
            assertTrue(dwd.getFloat("DISTANCE_" + i) < 50000);
        }
        // The main thread that delivers the request is free again before the stations are fetched.
        messages.received.clear();
        // Sent without ask so the timing starts at delivery. One idle must return within 400 ms,
        // so the fetch has to run off the main thread.
        Harness.sendFromPeer(fromWatch("getdwddata", 52.52, 13.40));
        long delivered = System.nanoTime();
        Harness.idle();
        assertTrue(System.nanoTime() - delivered < 400_000_000L);
        messages.await("dwddata");
        // A station line without minutes ends the search: still an answer.
        StubServers.addStationLine("EDXX;--;---;Nowhere;;Germany;6;52N;013E;;;40;40;");
        // DATACOUNT is 0 even though the same stations answered before the bad line was added.
        assertEquals(0, ask(fromWatch("getdwddata", 52.52, 13.40), "dwddata").getInt("DATACOUNT"));
        Harness.offline();
        // When offline, the answer names the error OFFLINE and carries no stations.
        PilotMessage offline = ask(fromWatch("getdwddata", 52.52, 13.40), "dwddata");
        assertEquals("OFFLINE", offline.getString("ERROR"));
        assertEquals(0, offline.getInt("DATACOUNT"));
    }

    @Test
    public void configRequestAnsweredWithSavedSettings() throws Exception {
        Harness.phoneService();
        // HOURLY_BEEP is left unset here, yet the answer must carry true.
        prefs().edit().putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY).putBoolean("HOURLY_VIBRATE", false)
                .putBoolean("SYNC_WITH_NTP", false).putLong("NTP_SYNC_FREQUENCY", 0).putInt("WEATHER_UPDATE_FREQ", 15)
                .putInt("DWD_RADIUS_KM", 80).commit();
        PilotMessage config = ask(fromWatch("getconfig"), "setconfig");
        assertEquals(Harness.KNOWN_KEY, config.getString("OPENWEATHERMAP_APIKEY"));
        assertFalse(config.getBoolean("HOURLY_VIBRATE"));
        assertTrue(config.getBoolean("HOURLY_BEEP"));
        assertFalse(config.getBoolean("SYNC_WITH_NTP"));
        assertEquals(0, config.getLong("NTP_SYNC_FREQUENCY"));
        assertEquals(15, config.getInt("WEATHER_UPDATE_FREQ"));
        assertEquals(80, config.getInt("DWD_RADIUS_KM"));
        // Answering getconfig also shows a toast on the phone.
        assertEquals("Sending configuration to watch", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ntpOffsetAnsweredWithServerSkewPlusWatchLag() throws Exception {
        Harness.phoneService();
        PilotMessage request = fromWatch("getntpoffset");
        // The request claims to be 5 s old, so the offset must be the stub's NTP skew plus those 5
        // s, within 500 ms.
        request.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis() - 5000);
        PilotMessage ntp = ask(request, "ntpmessage");
        assertTrue(ntp.getBoolean("RESULT"));
        assertEquals(StubServers.DEFAULT_NTP_SKEW + 5000, ntp.getLong("NTP_OFFSET"), 500);
        Harness.offline();
        // When offline, the answer reports RESULT false and an offset of 0.
        ntp = ask(fromWatch("getntpoffset"), "ntpmessage");
        assertFalse(ntp.getBoolean("RESULT"));
        assertEquals(0, ntp.getLong("NTP_OFFSET"));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Harness.app());
    }

    private static PilotMessage fromWatch(String command) {
        PilotMessage message = new PilotMessage(command);
        // Every request carries its send time; the NTP test relies on it to measure the watch's
        // lag.
        message.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
        return message;
    }

    private static PilotMessage fromWatch(String command, double latitude, double longitude) {
        PilotMessage message = fromWatch(command);
        message.putDouble("latitude", latitude);
        message.putDouble("longitude", longitude);
        return message;
    }

    /** Sends a message as the watch does, through the Wearable layer, and waits for the phone's answer. */
    private PilotMessage ask(PilotMessage request, String answer) throws Exception {
        // Cleared before sending, so await cannot return an older answer with the same command.
        messages.received.clear();
        Harness.sendFromPeer(request);
        return messages.await(answer);
    }

    private static JSONObject weather(PilotMessage message) throws Exception {
        // The weather answer carries the service's JSON as a single string under WEATHER_JSON.
        return new JSONObject(message.getString("WEATHER_JSON"));
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible text and clicks the first match; no match throws
        // IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
