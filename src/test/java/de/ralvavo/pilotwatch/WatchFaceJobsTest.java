/*
 * Drives the PilotWatch face and its engine under Robolectric as a watch host would: each test
 * saves the phone's settings, starts the paired phone service and the face, then fires the face's
 * alarms, taps its click rectangles, moves the location or drops the network, and checks the drawn
 * frame, the scheduled alarms and the messages passed between face and phone. setUp resets
 * PilotWatch's static fields and registers a local-broadcast receiver that restores the saved
 * network once the message named by reconnectOn goes out, so the face asks the phone while offline
 * and the phone answers online. Helpers read private fields of the engine or face by name, record
 * drawn texts and bitmaps through an overriding Canvas, and draw before each tap so the rectangles
 * match the current screen.
 */
package de.ralvavo.pilotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import net.osmand.SunriseSunset;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

/** The watch face's jobs, from PilotWatch and its Engine driven as the host drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text metrics, for the click rectangles
public class WatchFaceJobsTest {
    /**
     * Alarm actions are this prefix plus the job name, for example
     * com.example.pilotwatch.WEATHER_UPDATE; alarm() and fire() look alarms up by that full
     * action.
     */
    private static final String ALARM = "com.example.pilotwatch.";
    /**
     * The start position of most tests; sun times, weather, METAR distances and the shown altitude
     * are checked against it.
     */
    private static final Location BERLIN = Harness.location(52.52, 13.40, 34);

    /**
     * The surface the engine is given; draw() uses the same 454 x 454 size and takes its bounds
     * from this holder's frame.
     */
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(454, 454);
    private Harness.Messages messages;
    private ConnectivityManager cm;
    /**
     * The network active at setup, kept so the receiver and the tests can restore it after
     * Harness.offline().
     */
    private NetworkInfo network;
    /**
     * Name of the outgoing message that brings the network back; null leaves the device offline.
     */
    private String reconnectOn;
    private PilotWatchService phone;
    private CanvasWatchFaceService.Engine engine;
    private PilotWatch face;
    /**
     * Bitmaps drawn in the last draw(), for drew().
     */
    private final List<Bitmap> icons = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Harness.newProcess();
        messages = new Harness.Messages();
        // A new process: PilotWatch's static settings and position start as declared.
        Object[][] statics = {{"VIBRATE_ON_HOUR", true}, {"BEEP_ON_HOUR", true}, {"OPENWEATHERMAP_APIKEY", ""},
                {"WEATHER_UPDATE_FREQUENCY_MINUTES", 30}, {"STEP_LENGTH", 0.7f}, {"DWD_RADIUS_KM", 50},
                {"SYNC_WITH_NTP", false}, {"NTP_SYNC_FREQUENCY", 2700000L}, {"currentLatitude", -200.0},
                {"currentLongitude", -200.0}, {"currentAltitude", 0.0}};
        // Statics keep their values across tests in one JVM, so each is set back by reflection;
        // -200 lies outside any valid latitude or longitude.
        for (Object[] s : statics) {
            Harness.setField(PilotWatch.class, (String) s[0], s[1]);
        }
        // Read before any test goes offline, so network holds a connected network.
        cm = Harness.app().getSystemService(ConnectivityManager.class);
        network = cm.getActiveNetworkInfo();
        // The watch asks the phone while offline; registered before the phone's receiver, this brings the
        // network back when reconnectOn arrives, so the phone handles that request online.
        LocalBroadcastManager.getInstance(Harness.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every ACTION_SEND local broadcast has its messagedata XML parsed; with
                // reconnectOn null, equals(null) is false and nothing is restored.
                if (PilotMessage.fromXMLString(intent.getStringExtra("messagedata")).getMessage().equals(reconnectOn)) {
                    shadowOf(cm).setActiveNetworkInfo(network);
                }
            }
        }, new IntentFilter(Intent.ACTION_SEND));
    }

    /** The paired phone with the known API key and these settings saved, then the face in Berlin; returns when
     *  the face has the phone's setconfig (its answer to the face's getconfig). */
    private void start(Consumer<SharedPreferences.Editor> settings) throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit();
        // The lambda gets the editor with the API key already put, so a test can add settings or
        // override the key.
        settings.accept(editor.putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY));
        // commit() writes synchronously, so the settings are stored before the phone service is
        // created.
        editor.commit();
        phone = Harness.phoneService();
        startFace(BERLIN);
        messages.await("setconfig");
    }

    private void startFace(Location at) throws Exception {
        engine = Harness.watchFace(holder, at);
        // this$0 is the field Java gives an inner class for its enclosing instance, here the
        // PilotWatch service that owns the engine.
        face = Harness.field(engine, "this$0");
    }

    /** A field of the engine, or of the face service (static ones too). */
    private <T> T get(String name) {
        // The engine is searched first, so a name found on both gives the engine's value.
        try {
            try {
                return Harness.field(engine, name);
            } catch (NoSuchFieldException e) {
                return Harness.field(face, name);
            }
        } catch (Exception e) {
            // Any failure, including a name on neither object, becomes an AssertionError, so
            // lambdas passed to waitUntil need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** One frame as the engine draws it: returns the texts drawn, each on its own line; the bitmaps go to icons. */
    private String draw() {
        // Starting with a newline frames every text by newlines on both sides, so assertShows can
        // match a whole line such as \n80%\n without also matching 180%.
        StringBuilder texts = new StringBuilder("\n");
        // Cleared so drew() sees only this frame's bitmaps.
        icons.clear();
        // Only these two overloads are recorded; draws through other Canvas methods reach the
        // bitmap but leave no trace here.
        engine.onDraw(new Canvas(Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.append(text).append('\n');
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                icons.add(bitmap);
            }
        }, holder.getSurfaceFrame());
        return texts.toString();
    }

    /** Whether the last frame drew this drawable (scaled to size x size by the face, or as it is for 0). */
    private boolean drew(int drawable, int size) {
        Bitmap icon = BitmapFactory.decodeResource(Harness.app().getResources(), drawable);
        // Scaled with filtering on; sameAs compares pixels, so a match holds only if the face
        // scaled the icon to the same size the same way.
        Bitmap wanted = size == 0 ? icon : Bitmap.createScaledBitmap(icon, size, size, true);
        return icons.stream().anyMatch(wanted::sameAs);
    }

    private static void assertShows(String drawn, String... parts) {
        for (String part : parts) {
            // Each part is checked on its own, and a failure prints the whole frame.
            assertTrue(part + " not in:\n" + drawn, drawn.contains(part));
        }
    }

    /** A tap inside the click rectangle the current screen computed, just inside its bottom edge. */
    private void tap(String rect) throws Exception {
        // Drawing first makes the rectangle fields hold the current screen's rectangles.
        draw();
        Rect r = get(rect);
        // Rect.contains treats bottom as exclusive, so bottom - 1 is the lowest row still inside.
        engine.onTapCommand(CanvasWatchFaceService.Engine.TAP_TYPE_TAP, r.centerX(), r.bottom - 1, 0);
    }

    private ScheduledAlarm alarm(String action) {
        return Harness.alarm(ALARM + action);
    }

    private void fire(String action) {
        Harness.fire(alarm(action));
    }

    private void moveTo(Location location) {
        shadowOf(Harness.app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the looper makes the update handled before the next assertion reads fields.
        Harness.idle();
    }

    private void awaitWeatherFrom(String city) throws Exception {
        // optString gives an empty string when name is missing, so incomplete weather JSON never
        // matches a city.
        Harness.waitUntil(() -> get("weatherData") != null && this.<JSONObject>get("weatherData").optString("name").equals(city));
    }

    /** A message from the phone, through the Wearable message layer. */
    private void send(PilotMessage message) {
        Harness.sendFromPeer(message);
        Harness.idle();
    }

    private static String hhmm(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Uses the JVM's default time zone and 24-hour form; 9:05 becomes 09:05.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void mainScreenDrawsWeatherSummaryOrErrorIconBeforeWeather() throws Exception {
        start(e -> { });
        String drawn = draw();
        // Before any fetch the error icon stands in the weather place.
        assertTrue(drew(R.drawable.ow_error, 0));
        // Altitude 34 m shows as 111 ft: 34 / 0.3048 = 111.5, cut to whole feet.
        assertShows(drawn, "\nH: 111 ft\n", "\n80%\n", "\n31°C\n");
        assertFalse(drawn.contains("Berlin"));

        // Fired by hand instead of waiting for the scheduled time.
        fire("WEATHER_UPDATE");
        awaitWeatherFrom("Berlin");
        drawn = draw();
        // Berlin: 6.3 °C, humidity 76 (dew point 6 - 24 / 5), 1012 hPa, icon 04d.
        assertTrue(drew(R.drawable.ow_04d, 0));
        assertShows(drawn, "\nBerlin\n", "\n6°C / 2°C\n", "\nQNH 1012 hPa\n", " min ago)\n");
        assertFalse(drew(R.drawable.ow_error, 0));
    }

    @Test
    public void startUpWritesDefaultsAsksPhoneAndFirstFixGivesSunTimesAndWeatherCheck() throws Exception {
        // Values left from an earlier process; the assertions below show the face overwrites them
        // with the defaults it writes.
        Harness.setField(PilotWatch.class, "SYNC_WITH_NTP", true);
        Harness.setField(PilotWatch.class, "OPENWEATHERMAP_APIKEY", "left over");
        // Started without a location and without the phone service, so only the outgoing getconfig
        // can be checked.
        startFace(null);
        assertEquals(Map.of("HOURLY_VIBRATE", true, "HOURLY_BEEP", true, "WEATHER_UPDATE_FREQ", 30, "OPENWEATHERMAP_APIKEY", "",
                "STEP_LENGTH", 0.7f, "DWD_RADIUS_KM", 50, "SYNC_WITH_NTP", false, "NTP_SYNC_FREQUENCY", 2700000L),
                PreferenceManager.getDefaultSharedPreferences(Harness.app()).getAll());
        assertEquals("", get("OPENWEATHERMAP_APIKEY"));
        assertFalse(this.<Boolean>get("SYNC_WITH_NTP"));
        messages.await("getconfig");

        // Connected without a fix; the first location update gives sun times and a weather check in 2 s.
        moveTo(BERLIN);
        // Taken after the fix is handled; the 2 s weather check is compared with 1 s of tolerance.
        long now = System.currentTimeMillis();
        assertEquals(52.52, (double) this.<Double>get("currentLatitude"), 0);
        Date day = new Date();
        SunriseSunset sun = new SunriseSunset(52.52, 13.40, day, TimeZone.getTimeZone("UTC"));
        // A zenith of 96°, the sun 6° below the horizon, gives civil twilight.
        SunriseSunset twilight = new SunriseSunset(52.52, 13.40, day, TimeZone.getTimeZone("UTC"), 96.0);
        assertEquals(sun.getSunrise(), get("currentSR"));
        assertEquals(sun.getSunset(), get("currentSS"));
        assertEquals(twilight.getSunrise(), get("currentStartTwilight"));
        assertEquals(twilight.getSunset(), get("currentEndTwilight"));
        assertEquals(now + 2000, alarm("WEATHER_UPDATE").triggerAtTime, 1000);
    }

    @Test
    public void tapsToggleUtcOpenScreensReturnHomeForceNtpSyncAndToastWithoutFitApp() throws Exception {
        // With this on, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, which leads to the toast checked at the fitness tap.
        shadowOf(Harness.app()).checkActivities(true); // as Android: no app handles the Fit intent
        start(e -> { }); // the phone's defaults: NTP on
        tap("timeRect");
        assertTrue(this.<Boolean>get("displayUTC"));
        assertShows(draw(), "\nUTC\n");
        tap("srRect");
        assertEquals(PilotWatch.SCREEN.SRSS, get("screen"));
        // The label carries the calendar's offset: Asia/Kolkata is UTC+05:30, drawn as UTC +0530.
        this.<Calendar>get("mCalendar").setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        assertShows(draw(), "\nUTC +0530\n");
        tap("mainMenuRect");
        assertEquals(PilotWatch.SCREEN.MAIN, get("screen"));
        // Returning to the main screen switches UTC display off again.
        assertFalse(this.<Boolean>get("displayUTC"));
        assertShows(draw(), "\nUTC +0530\n");
        tap("elevRect");
        assertEquals(PilotWatch.SCREEN.COORD, get("screen"));
        tap("mainMenuRect");
        tap("ntpRect");
        assertEquals("Syncing time with NTP", ShadowToast.getTextOfLatestToast());
        // The toast comes at once; the sync itself ends later on another thread.
        Harness.waitUntil(() -> this.<Boolean>get("ntpSyncOK"));
        tap("fitnessRect");
        assertEquals("Unable to start the fitness app", ShadowToast.getTextOfLatestToast());
        tap("weatherRect");
        assertEquals(PilotWatch.SCREEN.WEATHER, get("screen"));
    }

    @Test
    public void weatherOnlineDirectlyOfflineViaPhoneAndRetriesOnPhoneError() throws Exception {
        start(e -> e.putInt("WEATHER_UPDATE_FREQ", 15));
        fire("WEATHER_UPDATE");
        awaitWeatherFrom("Berlin");
        // 15 minutes is 900000 ms ahead, with 5 s of tolerance.
        assertEquals(System.currentTimeMillis() + 15 * 60000, alarm("WEATHER_UPDATE").triggerAtTime, 5000);
        // Online, the face fetched itself, so it never asked the phone.
        assertNull(messages.last("getowmdata"));

        // Offline, the phone too: it answers cod 510; the face keeps its data and tries again in a minute.
        Harness.offline();
        fire("WEATHER_UPDATE");
        assertEquals(52.52, messages.await("getowmdata").getDouble("latitude"), 0);
        assertEquals(510, new JSONObject(messages.await("weatherdata").getString("WEATHER_JSON")).getInt("cod"));
        // After the phone's error the retry is one minute (60000 ms) ahead instead of 15.
        assertEquals(System.currentTimeMillis() + 60000, alarm("WEATHER_UPDATE").triggerAtTime, 5000);
        // Passes at once: the failed fetch left the Berlin data in place.
        awaitWeatherFrom("Berlin");

        // Offline in Dresden, the phone online: the face takes the phone's weatherdata.
        moveTo(Harness.location(51.05, 13.74, 110));
        // The receiver restores the network when getowmdata goes out, so the phone fetches online
        // while the face stayed offline.
        reconnectOn = "getowmdata";
        fire("WEATHER_UPDATE");
        awaitWeatherFrom("Dresden");
        assertEquals(51.05, messages.last("getowmdata").getDouble("latitude"), 0);
        // A success puts the interval back to 15 minutes.
        assertEquals(System.currentTimeMillis() + 15 * 60000, alarm("WEATHER_UPDATE").triggerAtTime, 5000);
    }

    @Test
    public void weatherScreenWindLineForVariableGustCalmAndPlainWind() throws Exception {
        start(e -> { });
        // Opened from the error icon; while the first fetch runs (held at its first resource lookup) the message stays.
        tap("weatherRect");
        // Holding the AssetManager's monitor blocks the fetch thread when it synchronizes on the
        // same object; the thread scan waits for a BLOCKED thread with RetrieveWeatherTask in its
        // stack, and leaving the block lets it finish.
        synchronized (face.getAssets()) {
            fire("WEATHER_UPDATE");
            Harness.waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState()
                    == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains("RetrieveWeatherTask")));
            assertShows(draw(), "\nNo weather data yet\n");
        }
        awaitWeatherFrom("Berlin");
        // Speeds in m/s as whole numbers, in knots rounded down: 6 -> 11, gust 11 -> 21, 1 -> 1, 3 -> 5.
        assertShows(draw(), "\nWind 240° 11G21 kt\n");
        Object[][] places = {{"Leipzig", 51.34, 12.37, "\nWind VRB 1 kt\n"}, {"Hamburg", 53.55, 9.99, "\nWind calm\n"},
                {"Dresden", 51.05, 13.74, "\nWind 270° 5 kt\n"}};
        for (Object[] p : places) {
            moveTo(Harness.location((double) p[1], (double) p[2], 100));
            // The refresh tap fetches for the position just set, and the loop waits for that
            // city's name.
            tap("refreshWeatherRect");
            awaitWeatherFrom((String) p[0]);
            assertShows(draw(), (String) p[3]);
        }
    }

    @Test
    public void dwdOnlineFromNoaaOfflineViaPhonePagesAndNoStationMessage() throws Exception {
        start(e -> { });
        fire("WEATHER_UPDATE");
        awaitWeatherFrom("Berlin");
        tap("weatherRect");
        tap("dwdRect");
        assertShows(draw(), "Getting METAR data");
        Harness.waitUntil(() -> this.<Boolean>get("endOfDWDWork"));
        // Online, no getdwddata was sent to the phone.
        assertNull(messages.last("getdwddata"));
        // Nearest three with a report: EDDI 5.9 km, EDDT 7.7 km, EDDB 17.2 km.
        assertShows(draw(), "EDDI", "Distance: 5.9 km");
        tap("dwdNext");
        assertShows(draw(), "EDDT", "Distance: 7.7 km", "24011KT");
        tap("dwdNext");
        assertShows(draw(), "EDDB", "Distance: 17.2 km");
        // On the last page the next rectangle is null, so no next button is offered.
        assertNull(get("dwdNext"));
        tap("dwdPrevious");
        assertShows(draw(), "EDDT");

        // Offline: the face asks the phone, which answers online.
        tap("mainMenuRect");
        tap("weatherRect");
        Harness.offline();
        // The network comes back when getdwddata goes out, so the phone answers online.
        reconnectOn = "getdwddata";
        tap("dwdRect");
        assertShows(draw(), "Getting METAR data");
        Harness.waitUntil(() -> this.<Boolean>get("endOfDWDWork"));
        // The phone's answer holds the same three stations that were paged online.
        assertEquals(3, messages.last("dwddata").getInt("DATACOUNT"));
        assertShows(draw(), "EDDI", "Distance: 5.9 km");

        // Phone offline too: its answer holds no stations.
        tap("mainMenuRect");
        tap("weatherRect");
        Harness.offline();
        // Nothing restores the network, so the phone is offline as well.
        reconnectOn = null;
        tap("dwdRect");
        Harness.waitUntil(() -> this.<Boolean>get("endOfDWDWork"));
        assertShows(draw(), "No stations within 50 km");
        // Online again for the remaining cases.
        shadowOf(cm).setActiveNetworkInfo(network);

        // Munich: no station within 50 km.
        moveTo(Harness.location(48.14, 11.58, 520));
        tap("mainMenuRect");
        tap("weatherRect");
        tap("dwdRect");
        Harness.waitUntil(() -> this.<Boolean>get("endOfDWDWork"));
        assertShows(draw(), "No stations within 50 km");

        // A station line without minutes ends the search.
        servers.StubServers.addStationLine("EDXX;--;---;Nowhere;;Germany;6;52N;013E;;;40;40;");
        tap("mainMenuRect");
        tap("weatherRect");
        tap("dwdRect");
        Harness.waitUntil(() -> this.<Boolean>get("endOfDWDWork"));
        assertShows(draw(), "No stations within 50 km");
    }

    @Test
    public void hourlyChimeVibratesOrBeepsPerSettingsSilentWhileChargingAndRearms() throws Exception {
        AudioManager audio = Harness.app().getSystemService(AudioManager.class);
        shadowOf(audio).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        // Speaker and audio-output feature are set before the face starts; the beep rows count
        // tones played through ToneGenerator.
        shadowOf(Harness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        start(e -> e.putBoolean("SYNC_WITH_NTP", false));
        Vibrator vibrator = Harness.app().getSystemService(Vibrator.class);
        // vibrate, beep, charging -> vibrates, tones
        boolean[][] cases = {{true, false, false, true, false}, {false, true, false, false, true},
                {true, true, false, true, true}, {true, true, true, false, false}};
        for (boolean[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit()
                    .putBoolean("HOURLY_VIBRATE", c[0]).putBoolean("HOURLY_BEEP", c[1]).commit();
            // Cleared so await waits for this row's setconfig, not the one from start.
            messages.received.clear();
            phone.sendConfigurationToWearable();
            messages.await("setconfig");
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS,
                    c[2] ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
            // Sticky, so a receiver registered later still gets it at registration.
            Harness.app().sendStickyBroadcast(battery);
            // Stopping any vibration and counting tones first lets each row measure only its own
            // chime.
            vibrator.cancel();
            int tones = ShadowToneGenerator.getPlayedTones().size();
            fire("HOURLY_CHIME");
            assertEquals(c[3], shadowOf(vibrator).isVibrating());
            // A beep adds two tones.
            assertEquals(c[4] ? tones + 2 : tones, ShadowToneGenerator.getPlayedTones().size());
            Calendar next = Calendar.getInstance();
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // The next chime is the start of the next hour: at 14:37:12.345 it is 15:00:00.000.
            next.add(Calendar.HOUR_OF_DAY, 1);
            assertEquals(next.getTimeInMillis(), alarm("HOURLY_CHIME").triggerAtTime);
        }
    }

    @Test
    public void ntpOnlineDirectlyOfflineViaPhoneShiftsShownTimeAndIconShowsSyncTime() throws Exception {
        // The NTP answer is one hour (3600000 ms) off the device clock.
        servers.StubServers.setNtpSkew(3600000);
        start(e -> { }); // the phone's default: NTP on
        String drawn = draw();
        // Before a sync: the not-synced icon at 35 x 35 and -- for the last sync time.
        assertTrue(drew(R.drawable.ntpnotsync, 35));
        assertShows(drawn, "\n--\n");
        fire("SYNC_NTP");
        Harness.waitUntil(() -> this.<Boolean>get("ntpSyncOK"));
        assertEquals(3600000, (long) get("ntpOffset"), 1000);
        // Online, the face synced itself without asking the phone.
        assertNull(messages.last("getntpoffset"));

        Harness.offline();
        // Now two hours off, answered by the phone once the network returns on getntpoffset.
        servers.StubServers.setNtpSkew(7200000);
        reconnectOn = "getntpoffset";
        fire("SYNC_NTP");
        messages.await("ntpmessage");
        assertEquals(7200000, (long) get("ntpOffset"), 1000);
        long now = System.currentTimeMillis();
        drawn = draw();
        assertTrue(drew(R.drawable.ntpsync, 35));
        assertShows(drawn, "\n" + hhmm(get("lastNTPSync")) + "\n");
        // The shown time is the clock plus the offset; two clock reads cover a minute turning
        // during draw().
        assertTrue(drawn, drawn.contains("\n" + hhmm(now + 7200000) + "\n")
                || drawn.contains("\n" + hhmm(System.currentTimeMillis() + 7200000) + "\n"));
    }

    @Test
    public void setconfigIsStoredAndApplied() throws Exception {
        // No phone service here, so the setconfig is delivered by hand.
        startFace(BERLIN);
        PilotMessage config = new PilotMessage("setconfig");
        config.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
        config.putBoolean("HOURLY_VIBRATE", false);
        config.putBoolean("HOURLY_BEEP", true);
        config.putInt("WEATHER_UPDATE_FREQ", 60);
        config.putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY);
        config.putFloat("STEP_LENGTH", 0.8f);
        config.putInt("DWD_RADIUS_KM", 80);
        config.putBoolean("SYNC_WITH_NTP", true);
        config.putLong("NTP_SYNC_FREQUENCY", 1800000L);
        long sent = System.currentTimeMillis();
        send(config);
        // Stored under the preference keys.
        assertEquals(Map.of("HOURLY_VIBRATE", false, "HOURLY_BEEP", true, "WEATHER_UPDATE_FREQ", 60,
                "OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY, "STEP_LENGTH", 0.8f, "DWD_RADIUS_KM", 80, "SYNC_WITH_NTP", true,
                "NTP_SYNC_FREQUENCY", 1800000L), PreferenceManager.getDefaultSharedPreferences(Harness.app()).getAll());
        // Applied to the fields under their own names, which differ from the keys for the hourly
        // and frequency settings.
        Object[][] applied = {{"VIBRATE_ON_HOUR", false}, {"BEEP_ON_HOUR", true}, {"WEATHER_UPDATE_FREQUENCY_MINUTES", 60},
                {"OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY}, {"STEP_LENGTH", 0.8f}, {"DWD_RADIUS_KM", 80},
                {"SYNC_WITH_NTP", true}, {"NTP_SYNC_FREQUENCY", 1800000L}};
        for (Object[] a : applied) {
            assertEquals(a[0].toString(), a[1], get((String) a[0]));
        }
        // NTP on: the first sync at second 30 of the next minute (10 s ahead, moved on a minute); no weather: a check in 2 s.
        long sync = alarm("SYNC_NTP").triggerAtTime;
        // Sent at 12:00:25.000, the sync falls at 12:01:30.000, 65 s later, inside the 30 to 91 s
        // window.
        assertTrue(sync % 60000 == 30000 && sync >= sent + 30000 && sync <= sent + 91000);
        // No weather data yet, so a check 2 s after sending.
        assertEquals(sent + 2000, alarm("WEATHER_UPDATE").triggerAtTime, 1000);

        // NTP off: the offset is dropped.
        Harness.setField(engine, "ntpOffset", 5000L);
        config.putBoolean("SYNC_WITH_NTP", false);
        // Resent with the same MESSAGE_TIMESTAMP, and it is still applied.
        send(config);
        assertEquals(0L, (long) get("ntpOffset"));
        assertFalse(this.<Boolean>get("SYNC_WITH_NTP"));
    }

    @Test
    public void getcoordinatesIsAnsweredWithSendcoordinates() throws Exception {
        start(e -> { });
        phone.sendCommandToWearable("getcoordinates");
        PilotMessage answer = messages.await("sendcoordinates");
        assertEquals(52.52, answer.getDouble("latitude"), 0);
        assertEquals(13.40, answer.getDouble("longitude"), 0);
    }

    @Test
    public void stepsFromFitHistoryDistanceFromStepLengthAndHeartRateFromSensor() throws Exception {
        SensorManager sensors = Harness.app().getSystemService(SensorManager.class);
        Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        // Added before the face starts.
        shadowOf(sensors).addSensor(heart);
        // The Fit history is one store for the whole run: expect today's total, whatever earlier tests added.
        Fitness.HistoryApi.recordSteps(System.currentTimeMillis(), 4321);
        // Reads the day's total back, since earlier recordings add to it.
        DataSet today = Fitness.HistoryApi.readDailyTotal(null, DataType.TYPE_STEP_COUNT_DELTA).await(1, null).getTotal();
        int steps = today.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
        start(e -> e.putFloat("STEP_LENGTH", 0.8f));
        // int compared with the unboxed Long, as long values.
        Harness.waitUntil(() -> steps == this.<Long>get("stepsSinceMidnight"));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(heart).setValues(new float[] {72}).build());
        // 4321 steps at 0.8 m is 3456.8 m, shown with one decimal as 3.5 km.
        assertShows(draw(), "\n" + steps + "\n", String.format("\n%.1f km\n", (float) steps * 0.8f / 1000), "\n72\n");
    }

    @Test
    public void onEmulatorSampleWeatherAndDwdDataFromAssets() throws Exception {
        // A generic fingerprint marks an emulator build; the texts below show the sample data from
        // the assets.
        ShadowBuild.setFingerprint("generic");
        startFace(BERLIN);
        fire("WEATHER_UPDATE"); // the retry onCreate scheduled before the location came
        assertShows(draw(), "\nEmulator\n");
        tap("weatherRect");
        assertShows(draw(), "\nEmulator\n", "\nWind 270° 5 kt\n");
        tap("dwdRect");
        Harness.waitUntil(() -> this.<Boolean>get("endOfDWDWork"));
        // The assets give two stations, where the online path gave three.
        assertEquals(2, (int) get("dwdDataCount"));
        // Tegel 7.7 km, its 20Z report from the assets (NOAA's is 24011KT).
        assertShows(draw(), "\nEDDT", "Distance: 7.7 km", "26010KT CAVOK");
    }
}
