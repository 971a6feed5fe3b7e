/*
 * Runs a canvas-drawn Wear OS watch face for pilots: a main screen with time (local or UTC), date,
 * sun times, elevation, battery, steps, heart rate and a weather summary, plus four detail screens
 * reached by taps. The Engine arms three AlarmManager broadcasts (hourly chime, weather refresh,
 * NTP sync), and one receiver routes them to doHourlyJob, doWeatherUpdate and doNTPSync, which set
 * the next alarm for their own job. Network work runs in AsyncTasks when the watch can use the
 * Internet directly; otherwise a PilotMessage is sent as XML to the paired phone through the
 * Wearable message client, and replies come back as local broadcasts handled by manageMessages.
 * Static fields hold the settings loaded from SharedPreferences and the last position and sun
 * times, and ntpOffset shifts every time read through getCurrentTimeMillis.
 */
package de.ralvavo.pilotwatch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.osmand.SunriseSunset;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class PilotWatch extends CanvasWatchFaceService {
    /**
     * Default shared preferences, assigned in Engine.onCreate and rewritten by manageMessages when
     * a "setconfig" message arrives; being static, every engine of the service uses the same
     * reference.
     */
    private static SharedPreferences prefs;

    /**
     * Runtime settings. Except for DWD_MAX_MESSAGES and NTP_SERVER, onCreate reloads each one from
     * preferences and a "setconfig" message replaces it, so these initial values only matter
     * before onCreate runs.
     */
    private static boolean VIBRATE_ON_HOUR = true;
    private static boolean BEEP_ON_HOUR = true;
    private static String OPENWEATHERMAP_APIKEY = "";
    /**
     * Minutes between regular weather checks; getNextWeatherUpdateTime turns 30 into 30 * 60 *
     * 1000 = 1,800,000 ms after the current corrected time.
     */
    private static int WEATHER_UPDATE_FREQUENCY_MINUTES = 30;
    /**
     * Metres per step; drawMainWatch turns the step count into kilometres, so 12345 steps * 0.7 /
     * 1000 = 8.6415, shown as "8.6 km".
     */
    private static float STEP_LENGTH = 0.7f;
    /**
     * Search radius for stations; RetrieveDWDTask compares it, multiplied by 1000, against
     * Location.distanceTo in metres, so 50 admits stations closer than 50,000 m.
     */
    private static int DWD_RADIUS_KM = 50;
    private static boolean SYNC_WITH_NTP = false;
    /**
     * Milliseconds between NTP synchronisations; 2,700,000 ms is 45 minutes. doNTPSync passes it
     * to getNextNTPSyncTime, and the "getcoordinates" handler uses it to decide whether a sync is
     * overdue.
     */
    private static long NTP_SYNC_FREQUENCY = 2700000L;
    /**
     * Maximum number of station records kept. dwdData is sized one larger so that shifting records
     * during the distance-sorted insertion can push the last record into a spare slot without
     * going past the array.
     */
    private static int DWD_MAX_MESSAGES = 3;
    /**
     * Host queried by SyncNTPTask over UDP; it is not stored in preferences and no message changes
     * it.
     */
    private static String NTP_SERVER = "pool.ntp.org";

    /**
     * Log tag for every Log call; manageMessages also treats a message carrying this exact name as
     * a broadcast and ignores it.
     */
    public static final String PROGRAM = "PilotWatch";
    /**
     * Set once in onCreate as "versionName-versionCode", or "UNKNOWN" when the package lookup
     * fails.
     */
    private static String currentVersion;
    /**
     * -200 marks "no position yet", a value outside every valid latitude and longitude;
     * doWeatherUpdate and getDWDData refuse to fetch while either coordinate still holds it.
     */
    private static double currentLatitude = -200;
    private static double currentLongitude = -200;
    /**
     * Altitude in metres as reported by Location; screens multiply by 3.281 to show feet, so 100 m
     * is drawn as 328 ft.
     */
    private static double currentAltitude = 0.0;

    /**
     * Sunrise and sunset instants from SunriseSunset. onCreate sets both to the same "now" instant
     * so the main screen can format them before any location arrives.
     */
    private static Date currentSR;
    private static Date currentSS;
    /**
     * Start and end of twilight; these stay null until onConnected or onLocationChanged computes
     * them, and only the SRSS screen formats them, which onTapCommand opens only once
     * hasValidCoordinates is true.
     */
    private static Date currentStartTwilight;
    private static Date currentEndTwilight;

    /**
     * Redraw period of the interactive timer: one second, so the seconds field advances once per
     * tick.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * The only message id EngineHandler reacts to.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Alarm service and the three broadcast PendingIntents created in onCreate; every reschedule
     * cancels and re-arms one of these same PendingIntents.
     */
    AlarmManager alarmManager;
    PendingIntent ntpSyncPendingIntent;
    PendingIntent hourlyChimePendingIntent;
    PendingIntent weatherUpdatePendingIntent;
    /**
     * When true, drawMainWatch switches the shared calendar to UTC for one frame; tapping the time
     * or the offset text toggles it, and returning to the main screen resets it to false.
     */
    boolean displayUTC = false;

    /**
     * Built anew by startLocationUpdates on each API connection.
     */
    private LocationRequest locationRequest;
    private PackageInfo pkgInfo;

    /**
     * Location update interval and fastest interval, both 5000 ms, applied by
     * startLocationUpdates.
     */
    private static final long UPDATE_INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 5000;
    /**
     * Last location returned by the fused provider in onConnected; null when the provider has
     * none.
     */
    private Location location;

    /**
     * drawWatchFace picks the drawing method from this value and onTapCommand changes it.
     */
    enum SCREEN {MAIN, SRSS, COORD, WEATHER, DWD}   // Different screens
    PilotWatch.SCREEN screen = PilotWatch.SCREEN.MAIN;  // Default screen

    /**
     * Mirrors the last onVisibilityChanged value; manageMessages reads it to drop the API
     * connection while the display is off. The engine's own isVisible() method, used by
     * shouldTimerBeRunning, is a different member.
     */
    private boolean isVisible = false;
    /**
     * Corrected time when the current weather data was accepted; the main screen shows it with its
     * age in minutes and the weather screen shows it next to the report time.
     */
    private long lastWeatherMessage = 0L;
    /**
     * Selects the synced or not-synced NTP icon; doNTPSync clears it at the start of every attempt
     * and a successful answer sets it again.
     */
    private boolean ntpSyncOK = false;
    /**
     * System clock time (without ntpOffset) of the last successful sync; 0 means never, which the
     * main screen draws as "--".
     */
    private long lastNTPSync = 0L;

    /**
     * Each call returns a new Engine; all drawing, scheduling and messaging lives in that engine.
     */
    @Override
    public PilotWatch.Engine onCreateEngine() {
        /* provide your watch face implementation */
        return new PilotWatch.Engine();
    }

    /* implement service callback methods */
    private class Engine extends CanvasWatchFaceService.Engine implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener, SensorEventListener {
        /**
         * Drives the one-second redraw loop; EngineHandler keeps only a weak reference to the
         * engine, so queued messages do not hold it in memory.
         */
        private final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Registered only while the face is visible; a time zone change updates the shared
         * calendar and forces a redraw.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses the new default zone so the next frame shows local time in it.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };
        /**
         * Guards registerReceiver and unregisterReceiver so the time zone receiver is never
         * registered twice or unregistered when absent.
         */
        private boolean mRegisteredTimeZoneReceiver = false;
        private boolean mAmbient;
        /**
         * Reused by every frame: onDraw sets it to the corrected time, drawMainWatch may switch it
         * to UTC and sets its saved zone back before returning.
         */
        private Calendar mCalendar;
        private Paint mBackgroundPaint;

        private float mCenterX;
        private float mCenterY;

        /**
         * Daily step total from DailyStepsTask; stays at the placeholder 12345 when the device has
         * no step counter and the task does not run or fails.
         */
        private long stepsSinceMidnight = 0;
        /**
         * Latest heart sensor reading, truncated to a whole number; stays at the placeholder 65
         * when the device has no heart rate sensor.
         */
        private long heartPulse = 0L;
        private SensorManager mSensorManager;
        private Sensor stepSensor;
        private Sensor heartSensor;
        /**
         * String resources indexed by Calendar.DAY_OF_WEEK - 1, because Calendar numbers Sunday as
         * 1 and Saturday as 7, so Sunday maps to index 0.
         */
        private int[] daysOfWeek = {R.string.DAY_SUN, R.string.DAY_MON, R.string.DAY_TUE, R.string.DAY_WED, R.string.DAY_THU, R.string.DAY_FRI, R.string.DAY_SAT};
        /**
         * Set after the first usable position; onTapCommand opens the SRSS and COORD screens only
         * when it is true, and its first change in onLocationChanged triggers an early weather
         * check.
         */
        private boolean hasValidCoordinates = false;
        private Typeface fontRobotoRegular;
        /**
         * The main screen draws an error icon while weatherData is null; the weather screen shows
         * weatherError as text whenever it is non-null and the decoded fields otherwise.
         */
        private JSONObject weatherData = null;
        private String weatherError = null;
        /**
         * Receives phone replies that arrive as local ACTION_SEND broadcasts; registered at the
         * end of onCreate and removed in onDestroy.
         */
        private Engine.Receiver localReceiver;

        /**
         * Tap areas rebuilt while drawing and hit-tested by onTapCommand. Only some are allocated
         * in onCreate; the others start null, which is why every test checks for null first.
         */
        private Rect timeRect, offsetRect, srRect, ssRect, elevRect, batteryRect, fitnessRect, refreshWeatherRect, weatherRect, dwdRect, mainMenuRect, dwdPrevious, dwdNext, ntpRect;
        private GoogleApiClient googleApiClient;
        /**
         * True once location and body sensor permissions are seen as granted; onConnected
         * re-checks while it is false.
         */
        private boolean hasPermissionsGranted = false;

        /**
         * Station records sorted by ascending distance; only the first dwdDataCount entries are
         * valid and shown on the DWD screen.
         */
        private DWDData[] dwdData;
        private int dwdDataCount = 0;
        /**
         * Frame counter for the waiting dots on the DWD screen, cycling through 1 to 5 and back to
         * 0.
         */
        private int dwdWaitStep = 0;
        /**
         * False while a DWD fetch is pending, so the DWD screen shows dwdMessage with waiting
         * dots; RetrieveDWDTask and the "dwddata" message set it to true.
         */
        private boolean endOfDWDWork = false;
        /**
         * Status text shown while waiting for DWD data, either the "getting data" string or an
         * error string.
         */
        private String dwdMessage;
        /**
         * Index of the record shown on the DWD screen; -1 until the screen is opened, then 0, and
         * the arrow taps move it one step at a time.
         */
        private int currentDWDStation = -1;

        /**
         * Filled by RetrieveDWDTask and keyed by station id: coordinates and names from the
         * station list, and report lines keyed by their first four characters.
         */
        private HashMap<String, Location> metarStationCoordinates;
        private HashMap<String, String> metarStationData;
        private HashMap<String, String> metarStationNames;
        /**
         * Milliseconds added to the system clock by getCurrentTimeMillis; a positive value means
         * the system clock is behind the NTP time. Set by SyncNTPTask or the "ntpmessage" reply,
         * and reset to 0 when NTP sync is switched off.
         */
        private long ntpOffset = 0;
        /**
         * Shape reported by the window insets; only logged.
         */
        private boolean mIsRound = false;
        private float deviceWidth, deviceHeight;
        /**
         * Bottom inset in pixels; a value above zero moves the main and SRSS layouts up by using a
         * top offset of 20 instead of 50.
         */
        private int chinSize = 0;
        /**
         * Result of hasSoundDevice, read by hourlyChime before it plays any tone.
         */
        private boolean canSound = false;

        /**
         * Called by the framework with the screen shape; chinSize from here decides the vertical
         * layout offset.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Round shape flag, stored and logged.
            mIsRound = insets.isRound();
            // A non-zero bottom inset indicates a flat strip at the bottom of a round screen.
            chinSize = insets.getSystemWindowInsetBottom();
            Log.e(PROGRAM, String.format("Is round: %s - Chin size: %d", (mIsRound ? "T" : "F"), chinSize));
       }

        /**
         * Returns true only on API 23 (M) or later, with the audio output feature, when one of the
         * listed output devices is a built-in speaker; every other case, including older API
         * levels, returns false.
         */
        private boolean hasSoundDevice() {
            Context context = getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // getDevices exists only from API 23, so the version test must come before the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                for (AudioDeviceInfo deviceInfo : devices) {
                    // Headphones or other outputs do not count; only the built-in speaker enables
                    // the beep.
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Sets up the engine in an order the later steps rely on: alarms and the API client must
         * exist before doWeatherUpdate schedules and connects, and preferences must be loaded
         * before it reads the API key and update frequency.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Check for sound device
            canSound = hasSoundDevice();

            // Initialize variables
            mainMenuRect = null;

            // Setup DWD data
            dwdData = new DWDData[PilotWatch.DWD_MAX_MESSAGES + 1];
            // Every slot is allocated up front, one more than DWD_MAX_MESSAGES, so manageMessages
            // and RetrieveDWDTask can call setData or copy fields on any index without null
            // checks.
            for (int i = 0; i < PilotWatch.DWD_MAX_MESSAGES + 1; i++) {
                dwdData[i] = new DWDData();
            }
            dwdDataCount = 0;

            // Get version
            try {
                pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode is superseded on API 28 (P) and later by getLongVersionCode; either
                // way the string becomes "versionName-code", for example "1.2-15".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    PilotWatch.currentVersion = String.format("%s-%d", pkgInfo.versionName, pkgInfo.versionCode);
                } else {
                    PilotWatch.currentVersion = String.format("%s-%d", pkgInfo.versionName, pkgInfo.getLongVersionCode());
                }
            } catch (PackageManager.NameNotFoundException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Log.e(PROGRAM, "Unable read current version: " + errors.toString());
                // The version is only logged, so an unknown package name is not treated as fatal.
                PilotWatch.currentVersion = "UNKNOWN";
            }

            Log.v(PROGRAM, "Starting App. Version: " + PilotWatch.currentVersion);

            // Check for emulation
            if(isEmulator()) {
                // On an emulator the weather, step and DWD paths use fixed or asset data instead
                // of network services.
                Log.v(PROGRAM, "App running on Emulator");
                Toast.makeText(getApplicationContext(), "App running on Emulator", Toast.LENGTH_SHORT).show();
            }

            // Check for sound device
            Log.v(PROGRAM, (canSound ? "Device can play sounds" : "Device can NOT play sound"));

            // Check for internet available
            if (canInternet()) {
                // canInternet only checks the API level, so this log reports the platform
                // capability, not an actual connection.
                Log.d(PROGRAM, "Device can use Internet without a proxy");
            } else {
                Log.d(PROGRAM, "Device can NOT use Internet without a proxy");
            }
            Log.d(PROGRAM, String.format("System is %s", (isOnline() ? "online" : "offline")));

            // Initialize alarm manager
            Log.v(PROGRAM, "Creating alarm manager");
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Initialize HourlyChime alarm manager
            Log.v(PROGRAM, "Creating hourly chime alarm");
            // Hourly chime alarm, request code 1, armed for the next full hour. The same
            // AlarmReceiver object is registered for all three actions and branches on the intent
            // action.
            hourlyChimePendingIntent = PendingIntent.getBroadcast(PilotWatch.this.getApplicationContext(), 1, new Intent("com.example.pilotwatch.HOURLY_CHIME"), PendingIntent.FLAG_UPDATE_CURRENT);
            PilotWatch.this.registerReceiver(AlarmReceiver, new IntentFilter("com.example.pilotwatch.HOURLY_CHIME"));
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextHourMS(), hourlyChimePendingIntent);

            // Initialize Weather alarm manager
            Log.v(PROGRAM, "Creating weather update alarm");
            // No alarm is set here; the doWeatherUpdate call later in onCreate arms the first
            // weather check.
            weatherUpdatePendingIntent = PendingIntent.getBroadcast(PilotWatch.this.getApplicationContext(), 2, new Intent("com.example.pilotwatch.WEATHER_UPDATE"), PendingIntent.FLAG_UPDATE_CURRENT);
            PilotWatch.this.registerReceiver(AlarmReceiver, new IntentFilter("com.example.pilotwatch.WEATHER_UPDATE"));

            // Initialize NTP Sync alarm manager
            Log.v(PROGRAM, "Creating NTP synchronisation alarm");
            // No alarm is set here either; the first NTP alarm comes from a "setconfig" message
            // with SYNC_WITH_NTP on or from an overdue check in the "getcoordinates" handler.
            ntpSyncPendingIntent = PendingIntent.getBroadcast(PilotWatch.this.getApplicationContext(), 2, new Intent("com.example.pilotwatch.SYNC_NTP"), PendingIntent.FLAG_UPDATE_CURRENT);
            PilotWatch.this.registerReceiver(AlarmReceiver, new IntentFilter("com.example.pilotwatch.SYNC_NTP"));

            // Initialize Fonts
            Log.v(PROGRAM, "Initialize font");
            // Loaded once and assigned to every Paint that draws text.
            fontRobotoRegular = Typeface.createFromAsset(
                    getApplicationContext().getAssets(),
                    "robotoregular.ttf");

            // Connect to Google API console
            Log.v(PROGRAM, "Connect to Google API client");
            // One client for location, wearable, fitness sensor and fitness history APIs;
            // onConnected reads the position, and onVisibilityChanged and the proxy paths
            // reconnect it.
            googleApiClient = new GoogleApiClient.Builder(PilotWatch.this)
                    .addApi(LocationServices.API)
                    .addApi(Wearable.API)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.HISTORY_API)
                    .useDefaultAccount()
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();

            // Check Permissions
            if ((ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                    ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {

                // Permission is granted when (fine or coarse location) and body sensors are both
                // granted; otherwise the user gets a toast and onConnected checks again later.
                Log.v(PROGRAM, "No location and/or body sensor permission");
                Toast.makeText(getApplicationContext(), getString(R.string.TOAST_SET_PERMISSION), Toast.LENGTH_LONG).show();
            } else {
                // Lets onConnected skip its own permission check.
                hasPermissionsGranted = true;
            }
            //Get an instance of SensorManager for showing sensor data.
            Log.v(PROGRAM, "Initialize sensor manager");
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The step counter listener only logs counts since reboot; the displayed value comes
            // from DailyStepsTask.
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
                stepSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                mSensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
                Log.v(PROGRAM, "Step sensor present");
            } else {
                // Placeholder step count shown on devices without a step counter.
                stepsSinceMidnight = 12345L;
                Log.v(PROGRAM, "Step sensor NOT present");
            }
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE) != null) {
                heartSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                // Heart rate uses the fastest delivery rate, so heartPulse follows every new
                // reading.
                mSensorManager.registerListener(this, heartSensor, SensorManager.SENSOR_DELAY_FASTEST);
                Log.v(PROGRAM, "Heart sensor present");
            } else {
                // Placeholder pulse shown on devices without a heart rate sensor.
                heartPulse = 65L;
                Log.v(PROGRAM, "Heart sensor NOT present");
            }

            // See if we have saved preferences
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An empty preference store means first start: write all defaults, with commit so they
            // are stored before the reads below.
            if(prefs.getAll().isEmpty()) {
                Log.d(PROGRAM, "No preferences found. Setting default");
                SharedPreferences.Editor editor = prefs.edit();
                // Default config
                editor.putBoolean("HOURLY_VIBRATE", true);
                editor.putBoolean("HOURLY_BEEP", true);
                editor.putInt("WEATHER_UPDATE_FREQ", 30);
                editor.putString("OPENWEATHERMAP_APIKEY", "");
                editor.putFloat("STEP_LENGTH", 0.7f);
                editor.putInt("DWD_RADIUS_KM", 50);
                editor.putBoolean("SYNC_WITH_NTP", false);
                editor.putLong("NTP_SYNC_FREQUENCY", 2700000L);
                // commit writes synchronously, unlike apply, so the getters below already see
                // these values.
                editor.commit();
            }

            // Each getter repeats the default, so a store missing a single key still yields the
            // same value as a fresh install.
            PilotWatch.OPENWEATHERMAP_APIKEY = prefs.getString("OPENWEATHERMAP_APIKEY", "");
            PilotWatch.WEATHER_UPDATE_FREQUENCY_MINUTES = prefs.getInt("WEATHER_UPDATE_FREQ", 30);
            PilotWatch.VIBRATE_ON_HOUR = prefs.getBoolean("HOURLY_VIBRATE", true);
            PilotWatch.BEEP_ON_HOUR = prefs.getBoolean("HOURLY_BEEP", true);
            PilotWatch.STEP_LENGTH = prefs.getFloat("STEP_LENGTH", 0.7f);
            PilotWatch.DWD_RADIUS_KM = prefs.getInt("DWD_RADIUS_KM", 50);
            PilotWatch.SYNC_WITH_NTP = prefs.getBoolean("SYNC_WITH_NTP", false);
            PilotWatch.NTP_SYNC_FREQUENCY = prefs.getLong("NTP_SYNC_FREQUENCY", 2700000L);

            // Get configuration messagedata from Mobile App
            Log.d(PROGRAM, "Getting configuration from mobile");
            Toast.makeText(getApplicationContext(), getString(R.string.TOAST_GETCONFIG), Toast.LENGTH_SHORT).show();
            // Asks the phone for its settings; the answer comes back as a "setconfig" message
            // handled by manageMessages, which stores and applies it.
            PilotMessage message = new PilotMessage("getconfig");
            message.putLong("MESSAGE_TIMESTAMP", getCurrentTimeMillis());
            (new SendMessage("/pilotwatch", message)).start();

            // Starts without data but with the "no data yet" text, so the weather screen has
            // something to show and the main screen shows the error icon.
            weatherData = null;
            weatherError = getString(R.string.WEATHER_ERR_NODATAYET);
            // Without coordinates this only arms a retry five seconds later; with them it starts
            // the first fetch.
            doWeatherUpdate();

            // Configure the system UI
            setWatchFaceStyle(new WatchFaceStyle.Builder(PilotWatch.this)
                            .setAcceptsTapEvents(true)
                            .build());

            // Calendar in the default zone, reused by every frame.
            mCalendar = Calendar.getInstance();
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(Color.BLACK);

            // Both names point to one Date until a location arrives, so the main screen shows the
            // current time for sunrise and sunset.
            PilotWatch.currentSR = PilotWatch.currentSS = new Date();
            screen = PilotWatch.SCREEN.MAIN;
            displayUTC = false;

            // Allocated here because drawMainWatch assigns fields of ntpRect and weatherRect in
            // place and would fail on null; the others are replaced by new objects each frame.
            timeRect = new Rect();
            offsetRect = new Rect();
            srRect = new Rect();
            ssRect = new Rect();
            elevRect = new Rect();
            fitnessRect = new Rect();
            weatherRect = new Rect();
            // Must be non-null before the first main frame, which writes ntpRect.left when NTP
            // sync is enabled.
            ntpRect = new Rect();

            // The step history is read only on real devices; emulators keep the placeholder count.
            if (!isEmulator()) {
                new DailyStepsTask().execute();
            }

            // Register local receiver
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            // Phone replies are relayed inside the app as ACTION_SEND local broadcasts carrying
            // the "messagedata" extra, which Receiver parses.
            localReceiver = new Engine.Receiver();
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(localReceiver, filter);
        }

        /**
         * Returns true when any build property matches an emulator pattern. The && binds tighter
         * than the || chain, so the first term needs both BRAND and DEVICE to start with
         * "generic".
         */
        private boolean isEmulator() {
            return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.HARDWARE.contains("goldfish")
                    || Build.HARDWARE.contains("ranchu")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.PRODUCT.contains("sdk_google")
                    || Build.PRODUCT.contains("google_sdk")
                    || Build.PRODUCT.contains("sdk")
                    || Build.PRODUCT.contains("sdk_x86")
                    || Build.PRODUCT.contains("vbox86p")
                    || Build.PRODUCT.contains("emulator")
                    || Build.PRODUCT.contains("simulator");
        }

        /**
         * Handles the three alarm broadcasts; registered without a handler, so onReceive runs on
         * the main thread, and every handler below runs there too.
         */
        private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(PROGRAM, String.format("ALARM ID: %s", intent.getAction()));
                // Dispatch by action string; an action matching none of the three does nothing.
                if(intent.getAction().equals("com.example.pilotwatch.HOURLY_CHIME")) {
                   doHourlyJob();
                } else if(intent.getAction().equals("com.example.pilotwatch.WEATHER_UPDATE")) {
                    doWeatherUpdate();
                } else if(intent.getAction().equals("com.example.pilotwatch.SYNC_NTP")) {
                    doNTPSync();
                }
            }
        };

        /**
         * Plays the chime, logs any failure, and then always re-arms for the next full hour so one
         * failed chime does not stop the later ones.
         */
        private void doHourlyJob() {
            try {
                hourlyChime();
            } catch (Exception e) {
                Log.i(PROGRAM, "Exception:\n" + e);
            }

            // Cancel then re-arm, because an alarm fires once and needs to be set again each hour.
            alarmManager.cancel(hourlyChimePendingIntent);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextHourMS(), hourlyChimePendingIntent);
        }

        /**
         * Variant that waits for the top of the minute before chiming: on a background thread
         * while visible, otherwise on the calling thread. It polls once per second and re-arms the
         * next hourly alarm afterwards.
         */
        private void doHourlyJobOLD() {
            if(isVisible) {
                Thread t = new Thread() {
                    public void run() {
                        Calendar calendar = Calendar.getInstance();
                        try {
                            Log.d(PROGRAM, "Waiting until next full minute (foreground)");
                            // Wait until next full minute
                            calendar.setTimeInMillis(getCurrentTimeMillis());
                            // Keeps waiting while the seconds plus the whole-second offset exceed
                            // 1; with offset 0 and the clock at second 58 it sleeps until second 0
                            // of the next minute.
                            while (calendar.get(Calendar.SECOND) + Math.ceil(ntpOffset / 1000L) > 1) {
                                TimeUnit.SECONDS.sleep(1);
                                calendar.setTimeInMillis(getCurrentTimeMillis());
                            }

                            hourlyChime();
                        } catch (Exception e) {
                            Log.i(PROGRAM, "Exception:\n" + e);
                        }
                        alarmManager.cancel(hourlyChimePendingIntent);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextHourMS(), hourlyChimePendingIntent);
                    }
                };
                t.start();
            } else {
                Calendar calendar = Calendar.getInstance();
                try {
                    Log.d(PROGRAM, "Waiting until next full minute (background)");
                    // Wait until next full minute
                    calendar.setTimeInMillis(getCurrentTimeMillis());
                    while (calendar.get(Calendar.SECOND) + Math.ceil(ntpOffset / 1000L) > 1) {
                        TimeUnit.SECONDS.sleep(1);
                        calendar.setTimeInMillis(getCurrentTimeMillis());
                    }

                    hourlyChime();
                } catch (Exception e) {
                    Log.i(PROGRAM, "Exception:\n" + e);
                }
                alarmManager.cancel(hourlyChimePendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextHourMS(), hourlyChimePendingIntent);
            }
        }

        /**
         * Wall time corrected by NTP: with the system clock at 10:00:00.000 and an offset of +1500
         * it returns 10:00:01.500. Every display and schedule uses this value, except where
         * System.currentTimeMillis is called directly.
         */
        private long getCurrentTimeMillis() {
            return System.currentTimeMillis() + ntpOffset;
        }

        /**
         * Starts one NTP synchronisation and arms the next one. The result arrives later, from
         * SyncNTPTask or from the phone's "ntpmessage" reply, and only then are ntpOffset and
         * ntpSyncOK updated.
         */
        private void doNTPSync() {
            Log.d(PROGRAM, "Synchronizing time with NTP server");
            // The not-synced icon shows until this attempt succeeds.
            ntpSyncOK = false;
            // Uses the direct UDP query only when the API level allows it and a network is
            // connected; otherwise the phone computes the offset.
            if(canInternet() && isOnline()) {
                Log.d(PROGRAM, "Synchronizing time using the Internet");
                new SyncNTPTask().execute();
            } else {
                // The client may have been disconnected while the screen was off, and sending
                // through the phone needs it.
                googleApiClient.connect();
                Log.d(PROGRAM, "Getting NTP offset via phone proxy");
                PilotMessage message = new PilotMessage("getntpoffset");
                message.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
                (new SendMessage("/pilotwatch", message)).start();
            }

            // Re-armed on every call, including forced syncs from a tap, so the next sync comes
            // one NTP_SYNC_FREQUENCY after the last attempt.
            alarmManager.cancel(ntpSyncPendingIntent);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextNTPSyncTime(PilotWatch.NTP_SYNC_FREQUENCY), ntpSyncPendingIntent);
        }

        /**
         * Starts one weather refresh. Without coordinates it retries in 5 s; on an emulator it
         * loads fixed sample JSON; otherwise it fetches directly or through the phone and re-arms
         * the regular check. The emulator path and the no-key path do not re-arm the alarm.
         */
        private void doWeatherUpdate() {
            if((PilotWatch.currentLongitude != -200) && (PilotWatch.currentLatitude != -200)) {
                if (isEmulator()) {
                    try {
                        // Fixed sample JSON whose "dt" is set 1500 seconds (25 minutes) before
                        // now, so the report time looks current on every refresh.
                        weatherData = new JSONObject(String.
                                format("{\"coord\":{\"lon\":13.68,\"lat\":51.05},\"weather\":[{\"id\":803,\"main\":\"Clouds\",\"description\":\"broken clouds\",\"icon\":\"04d\"}],\"base\":\"stations\",\"main\":{\"temp\":18.74,\"feels_like\":16.96,\"temp_min\":17.15,\"temp_max\":20.82,\"pressure\":1022,\"humidity\":41},\"visibility\":10000,\"wind\":{\"speed\":3.1,\"deg\":270},\"clouds\":{\"all\":53},\"dt\":%d,\"sys\":{\"type\":1,\"id\":1261,\"country\":\"DE\",\"sunrise\":1589598807,\"sunset\":1589655004},\"timezone\":7200,\"id\":2878282,\"name\":\"Emulator\",\"cod\":200}",
                                        getCurrentTimeMillis() / 1000L - 1500L));
                        weatherError = null;
                        lastWeatherMessage = getCurrentTimeMillis();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The direct path needs both the API level check and a connected network; any
                    // other combination goes through the phone.
                    if(canInternet() && isOnline()) {
                        // Without an API key the request cannot succeed, so nothing is fetched or
                        // re-armed here; a later "setconfig" message arms the next check again.
                        if(PilotWatch.OPENWEATHERMAP_APIKEY.length() > 0) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 10000L, weatherUpdatePendingIntent);
                            Log.d(PROGRAM, "Get new weather data from Internet");
                            new RetrieveWeatherTask().execute();
                            // Schedule next CHECK
                            Log.d(PROGRAM, "Scheduling next weather check");
                            // Re-arms the regular check right after starting the task;
                            // RetrieveWeatherTask sets this same PendingIntent again when it
                            // finishes, and setExact on the same PendingIntent replaces the
                            // earlier alarm.
                            alarmManager.cancel(weatherUpdatePendingIntent);
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextWeatherUpdateTime(), weatherUpdatePendingIntent);
                        } else {
                            // Only logged; the watch keeps whatever weather data it already has.
                            Log.d(PROGRAM, "No API-Key. Impossible to get data");
                        }
                    } else {
                        // The phone fetches the weather for these coordinates and answers with
                        // "weatherdata", handled in manageMessages.
                        googleApiClient.connect();
                        Log.d(PROGRAM, "Get new weather data via phone proxy");
                        PilotMessage message = new PilotMessage("getowmdata");
                        message.putLong("MESSAGE_TIMESTAMP", getCurrentTimeMillis());
                        message.putDouble("latitude", PilotWatch.currentLatitude);
                        message.putDouble("longitude", PilotWatch.currentLongitude);
                        (new SendMessage("/pilotwatch", message)).start();
                        // Schedule next CHECK
                        Log.d(PROGRAM, "Scheduling next weather check");
                        alarmManager.cancel(weatherUpdatePendingIntent);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextWeatherUpdateTime(), weatherUpdatePendingIntent);
                    }
                }
            } else {
                // Polls every 5 s until a position exists; onLocationChanged also arms a check 2 s
                // after the first fix.
                Log.d(PROGRAM, "No valid coordinates yet, retrying in 5 second");
                alarmManager.cancel(weatherUpdatePendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 5000L, weatherUpdatePendingIntent);
            }
        }

        /**
         * Returns the corrected current time plus the configured number of minutes, for example
         * now + 1,800,000 ms for 30, and logs the resulting clock time.
         */
        private long getNextWeatherUpdateTime() {
            // The product is computed in int arithmetic, which is exact up to 35,791 minutes.
            long mSec = getCurrentTimeMillis() + 60*PilotWatch.WEATHER_UPDATE_FREQUENCY_MINUTES*1000;
            // Show me next time...
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mSec);
            Log.d(PROGRAM, String.format("Next weather check time: %02d:%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
            return mSec;
        }

        /**
         * Starts a DWD fetch: directly through RetrieveDWDTask, or through the phone with a
         * "getdwddata" request answered by "dwddata". Without coordinates it only sets the error
         * text, and endOfDWDWork stays false, so the screen keeps drawing waiting dots below that
         * text.
         */
        private void getDWDData() {
            if((PilotWatch.currentLongitude != -200) && (PilotWatch.currentLatitude != -200)) {
                // Shown with animated dots by drawDWDScreen until endOfDWDWork becomes true.
                dwdMessage = getString(R.string.DWD_GETTINGDATA);
                if (canInternet() && isOnline()) {
                    Log.d(PROGRAM, "Get new DWD data from Internet");
                    new RetrieveDWDTask().execute();
                } else {
                    googleApiClient.connect();
                    Log.d(PROGRAM, "Get new weather data via phone proxy");
                    PilotMessage message = new PilotMessage("getdwddata");
                    message.putLong("MESSAGE_TIMESTAMP", getCurrentTimeMillis());
                    message.putDouble("latitude", PilotWatch.currentLatitude);
                    message.putDouble("longitude", PilotWatch.currentLongitude);
                    (new SendMessage("/pilotwatch", message)).start();
                }
            } else {
                // The only status shown when no position is known; no request is sent.
                dwdMessage = getString(R.string.DWD_ERROR_LOGIN);
            }
        }

        /**
         * Returns the alarm time for the next NTP sync: the current time plus millisec, moved to
         * second 30 of that minute, and pushed one more minute when it would land in the current
         * minute. From 10:15:50 plus 10000 ms it gives 10:16:30; from 10:15:10 it gives 10:15:30,
         * then 10:16:30.
         */
        private long getNextNTPSyncTime(long millisec) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getCurrentTimeMillis());
            int startMinute = calendar.get(Calendar.MINUTE);
            calendar.setTimeInMillis(getCurrentTimeMillis() + millisec);
            calendar.set(Calendar.MILLISECOND, 0);
            // Second 30 keeps the sync away from the full minute used by the hourly chime.
            calendar.set(Calendar.SECOND, 30);
            // Make sure it's the next minute
            if(calendar.get(Calendar.MINUTE) == startMinute) {
                // Guarantees the sync never fires in the minute in which it was scheduled.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 60000L);
            }
            Log.d(PROGRAM, String.format("Scheduling next NTP synchronisation: %02d:%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
            return calendar.getTimeInMillis();
        }

        /**
         * Returns the next full hour in corrected time, converted back to the system clock that
         * AlarmManager uses. With corrected time 10:42:17 and offset +2000 ms, the corrected
         * target is 11:00:00.000 and the alarm fires at system time 10:59:58.000.
         */
        private long getNextHourMS() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getCurrentTimeMillis());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            // Adds exactly 3,600,000 ms to the truncated hour instead of incrementing the hour
            // field.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);

            // Subtracting the offset makes the chime land on the full hour of the corrected clock,
            // not of the system clock.
            long mSec = calendar.getTimeInMillis() - ntpOffset;
            Log.v(PROGRAM, String.format("Next alarm: %02d:%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
            return mSec;
        }

        /**
         * Plays the hourly signal unless the battery is charging or full. Vibrate on and beep off
         * gives two vibration pulses; beep on plays two short tones, each with a pulse when
         * vibrate is on, but only when canSound is true. Beep on without a speaker gives no signal
         * at all. The sleeps block the calling thread for up to about 150 ms.
         */
        private void hourlyChime() throws InterruptedException {

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            Vibrator v = (Vibrator) PilotWatch.this.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
            // No chime while the battery status is charging or full.
            if(!isCharging) {
                // The vibrate-only branch is taken only when beeping is off.
                if ((PilotWatch.VIBRATE_ON_HOUR) && (!PilotWatch.BEEP_ON_HOUR)) {
                    // Only vibrate
                    if (v.hasVibrator()) {
                        Log.d(PROGRAM, "vibrating");
                        // Two 100 ms pulses started 150 ms apart, leaving a 50 ms pause between
                        // them.
                        v.vibrate(100);
                        TimeUnit.MILLISECONDS.sleep(150);
                        v.vibrate(100);
                    } else {
                        Log.d(PROGRAM, "No vibrator");
                    }
                } else if (PilotWatch.BEEP_ON_HOUR) {
                    // Without a built-in speaker the beep branch ends here and does not fall back
                    // to vibration.
                    if (canSound) {
                        Log.v(PROGRAM, "Playing beep");
                        // Alarm stream at volume 100, the top of ToneGenerator's 0 to 100 range.
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_9);
                        if (v.hasVibrator()) {
                            if (PilotWatch.VIBRATE_ON_HOUR) {
                                v.vibrate(100);
                            }
                        } else {
                            Log.d(PROGRAM, "No vibrator");
                        }
                        // Two 30 ms tones whose starts are 90 ms apart (30 ms on, 60 ms off, 30 ms
                        // on).
                        TimeUnit.MILLISECONDS.sleep(30);
                        toneGenerator.stopTone();
                        TimeUnit.MILLISECONDS.sleep(60);
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_9);
                        TimeUnit.MILLISECONDS.sleep(30);
                        if (PilotWatch.VIBRATE_ON_HOUR) {
                            if (v.hasVibrator()) {
                                v.vibrate(100);
                            }
                        }
                        toneGenerator.stopTone();
                        // Frees the native tone resources; a new generator is created on each
                        // chime.
                        toneGenerator.release();
                    } else {
                        Log.d(PROGRAM, "No sound");
                    }
                } else {
                    Log.v(PROGRAM, "Hourly chime inactive");
                }
            } else {
                Log.v(PROGRAM, "Watch is charging. No chime");
            }
        }

        /**
         * Stops everything onCreate started: the three alarms, both app receivers, the sensor
         * listeners, the API client and the redraw loop, before the framework tears the engine
         * down.
         */
        @Override
        public void onDestroy() {
            Log.v(PROGRAM, "Destroying alarm manager");
            alarmManager.cancel(ntpSyncPendingIntent);
            alarmManager.cancel(hourlyChimePendingIntent);
            alarmManager.cancel(weatherUpdatePendingIntent);
            Log.v(PROGRAM, "Destroying register receiver");
            PilotWatch.this.unregisterReceiver(AlarmReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localReceiver);
            Log.v(PROGRAM, "Unregistering listeners");
            mSensorManager.unregisterListener(this, stepSensor);
            mSensorManager.unregisterListener(this, heartSensor);
            Log.v(PROGRAM, "Disconnect from Google API client");
            googleApiClient.disconnect();
            // Drops any pending tick so the handler does not call a destroyed engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the heart rate value is kept; the step counter value counts since reboot and is
            // only logged.
            switch(event.sensor.getType()) {
                case Sensor.TYPE_STEP_COUNTER:
                    // The counter value is cumulative since reboot, while the displayed daily
                    // total comes from DailyStepsTask.
                    Log.d(PROGRAM, String.format("Got steps since reboot: %d", (long) event.values[0]));
                    break;
                case Sensor.TYPE_HEART_RATE:
                    // Readings are floats; the cast drops the fraction, so 72.8 is stored as 72.
                    heartPulse = (int) event.values[0];
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(PROGRAM, "OnAccuracyChanged");
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Must be stored before updateTimer, which reads it to decide whether the one-second
            // timer runs.
            mAmbient = inAmbientMode;
            // Stops the seconds loop when entering ambient mode and restarts it when leaving.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            /*
             * Find the coordinates of the center point on the screen, and ignore the window
             * insets, so that, on round watches with a "chin", the watch face is centered on the
             * entire screen, not just the usable portion.
             */
            mCenterX = width / 2f;
            mCenterY = height / 2f;
            // Full surface size; text sizes are fractions of the width (the time is width / 4),
            // and drawStringSplit uses both values as the circle geometry.
            deviceWidth = width;
            deviceHeight = height;
        }

        /**
         * Only compares the API level with 24 (N); it says nothing about connectivity, which
         * isOnline checks.
         */
        private boolean canInternet() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        }

        /**
         * True when there is an active network and it reports connected; no active network gives
         * false.
         */
        protected boolean isOnline() {
            ConnectivityManager cm =
                    (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so the null test comes
            // first.
            return netInfo != null && netInfo.isConnected();
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            // Check what we touched
            if (tapType == TAP_TYPE_TAP) {
                // On the main screen the first matching area wins, in this order: time, offset,
                // sun times, elevation, battery, NTP icon, fitness, weather.
                if(screen == PilotWatch.SCREEN.MAIN) {
                    // The large time and the offset text both toggle between local time and UTC.
                    if ((timeRect != null) && timeRect.contains(x, y)) {
                        // Toggle UTC/LT
                        displayUTC = !displayUTC;
                        Log.d(PROGRAM, "Switch UTC/local");
                    } else if ((offsetRect != null) && offsetRect.contains(x, y)) {
                        // Toggle UTC/LT
                        displayUTC = !displayUTC;
                        Log.d(PROGRAM, "Switch UTC/local");
                    } else if ((hasValidCoordinates) && (srRect != null) && (ssRect != null) && (srRect.contains(x, y) || ssRect.contains(x, y))) {
                        Log.d(PROGRAM, "Details SR/SS");
                        // The sun time and coordinate screens open only after a valid position,
                        // because they show values derived from it.
                        screen = PilotWatch.SCREEN.SRSS;
                    } else if (hasValidCoordinates && (elevRect != null) && elevRect.contains(x, y)) {
                        // Coordinates
                        Log.d(PROGRAM, "Coordinates and altitude");
                        screen = PilotWatch.SCREEN.COORD;
                    } else if ((batteryRect != null) && batteryRect.contains(x, y)) {
                        // Battery
                        Log.d(PROGRAM, "Battery");
                    } else if (PilotWatch.SYNC_WITH_NTP && (ntpRect != null) && ntpRect.contains(x, y)) {
                        // Force NTP Sync
                        Log.d(PROGRAM, "Force NTP sync");
                        // The toast confirms the tap right away, since the sync result arrives
                        // later from a background task or the phone.
                        Toast.makeText(getApplicationContext(), getString(R.string.MSG_FORCE_NTP_SYNC), Toast.LENGTH_LONG).show();
                        doNTPSync();
                    } else if ((fitnessRect != null) && (fitnessRect.contains(x, y))) {
                        // Load Fitness Activity
                        Log.d(PROGRAM, "Fitness data");
                        // Opens the fitness app's heart rate view as a new task; when no activity
                        // handles the intent, a toast appears instead.
                        final Intent intent = new Intent("vnd.google.fitness.VIEW", null);
                        intent.setType("vnd.google.fitness.data_type/com.google.heart_rate.bpm");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.v(PROGRAM, "Unable to start Fitness App\n" + e.toString());
                            Toast.makeText(getApplicationContext(), getString(R.string.ERR_UNABLE_TO_START_FITNESS_APP), Toast.LENGTH_SHORT).show();
                        }
                    } else if ((weatherRect != null) && (weatherRect.contains(x, y))) {
                        // load Weather screen
                        Log.d(PROGRAM, "Weather");
                        // From the weather screen the refresh icon, the DWD icon and the home icon
                        // become tappable.
                        screen = PilotWatch.SCREEN.WEATHER;
                    } else {
                        Log.v(PROGRAM, "Unknown action");
                    }
                } else if (screen == PilotWatch.SCREEN.WEATHER) {
                    // Forcing refreshing of Weather
                    if (refreshWeatherRect != null && refreshWeatherRect.contains(x, y)) {
                        // Forces a refresh outside the schedule; doWeatherUpdate then re-arms the
                        // regular alarm on the paths that fetch.
                        Log.v(PROGRAM, "Forcing refreshing weather");
                        Toast.makeText(getApplicationContext(), getString(R.string.MSG_REFRESH_WEATHER), Toast.LENGTH_LONG).show();
                        doWeatherUpdate();
                    } else if (dwdRect != null && dwdRect.contains(x, y)) {
                        // Get DWD Data
                        Log.v(PROGRAM, "Getting data from DWD");
                        // Switching screens first makes the next frame show the waiting text while
                        // the fetch runs.
                        screen = PilotWatch.SCREEN.DWD;
                        dwdWaitStep = 0;
                        endOfDWDWork = false;
                        // Start with the first station
                        currentDWDStation = 0;
                        getDWDData();
                    }
                } else if(screen == PilotWatch.SCREEN.DWD) {
                    // Scroll DWD Data
                    if(dwdPrevious != null && dwdPrevious.contains(x, y)) {
                        // drawDWDScreen sets dwdPrevious or dwdNext to null when there is no
                        // earlier or later record, so these taps only fire while a move is
                        // possible.
                        Log.v(PROGRAM, "Previous DWD report");
                        currentDWDStation--;
                    } else if(dwdNext != null && dwdNext.contains(x, y)) {
                        Log.v(PROGRAM, "Next DWD report");
                        currentDWDStation++;
                    }
                }
                // Checked on every screen after the screen-specific handling; drawMainWatch sets
                // mainMenuRect to null, so it never matches on the main screen.
                if(mainMenuRect != null && mainMenuRect.contains(x, y)) {
                    screen = PilotWatch.SCREEN.MAIN;
                    displayUTC = false;
                    Log.d(PROGRAM, "Back to main screen");
                }
            }
            // Redraws after every tap so a screen change or UTC toggle shows at once.
            invalidate();
        }

        /**
         * Sets the shared calendar to the NTP-corrected time before drawing, so every screen shows
         * corrected time.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            long now = getCurrentTimeMillis();
            mCalendar.setTimeInMillis(now);

            drawWatchFace(canvas);
        }

        /**
         * Draws text at x and y, moving the baseline down by one text size per line when the text
         * contains newlines; used for weather errors such as "Unable to get weather data:\n..." on
         * the weather screen.
         */
        private void drawString(Canvas canvas, String text, int x, int y, Paint paint) {
            if(text.contains("\n")) {
                String[] lines = text.split("\n");
                for(String theLine : lines) {
                    canvas.drawText(theLine, x, y, paint);
                    // The line step is the text size, not the full font height.
                    y += paint.getTextSize();
                }
            } else {
                canvas.drawText(text, x, y, paint);
            }
        }

        /**
         * Draws text centred and word-wrapped to the width of a circle at each line, starting with
         * the baseline at inY, and returns the baseline below the last line drawn. Empty text
         * draws nothing and returns inY.
         */
        private int drawStringSplit(Canvas canvas, String text, int inY, Paint paint) {
            int y = inY;
            int lastWhiteChar;
            int currentWidth;
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();

            while (text.length() != 0) {
                // Usable width of the round display at this line (chord of the circle)
                float radius = deviceWidth / 2;
                // Distance from the current baseline to the bottom of the surface, which is
                // treated as the bottom of a circle whose diameter is the surface width.
                float heightFromBottom = deviceHeight - y;
                // Chord length 2 * sqrt(2rh - h^2). For a 360 x 360 surface at y = 120: r = 180
                // and h = 240, so 86400 - 57600 = 28800, sqrt = 169.7, and the usable width is
                // about 339 px.
                float maxWidth = (float) (Math.sqrt(radius * 2 * heightFromBottom - heightFromBottom * heightFromBottom) * 2);

                // Shorten the string word by word until it fits
                String auxString = text;
                // Drops the last word, at its last space, until the line fits the chord.
                while (paint.measureText(auxString) > maxWidth) {
                    lastWhiteChar = auxString.lastIndexOf(" ");
                    auxString = auxString.substring(0, lastWhiteChar);
                }

                // Draw centered
                currentWidth = (int) (mCenterX - paint.measureText(auxString) / 2);
                // The line is centred on mCenterX.
                canvas.drawText(auxString, currentWidth, y, paint);

                // Line spacing uses the full font height (descent minus the negative ascent), so
                // the next baseline leaves room for descenders.
                float textHeight = (fontMetrics.descent - fontMetrics.ascent);
                y = (int) (y + textHeight);
                // The +1 skips the space at which the line was cut; when everything fit, the loop
                // ends.
                if(!auxString.equals(text)){
                    text = text.substring(auxString.length()+1);
                } else {
                    text = "";
                }
            }
            // Callers chain calls by starting the next block at this returned baseline.
            return y;
        }

        /**
         * Draws the screen selected by the screen field. A JSONException from missing weather
         * fields is logged and ends that frame's drawing.
         */
        private void drawWatchFace(Canvas canvas) {
            try {
                // Draw the current screen
                if (screen == PilotWatch.SCREEN.MAIN) {
                    drawMainWatch(canvas);
                } else if (screen == PilotWatch.SCREEN.SRSS) {
                    drawSRSSScreen(canvas);
                } else if (screen == PilotWatch.SCREEN.COORD) {
                    drawCoordinateScreen(canvas);
                } else if (screen == PilotWatch.SCREEN.WEATHER) {
                    drawWeatherScreen(canvas);
                } else if (screen == PilotWatch.SCREEN.DWD) {
                    drawDWDScreen(canvas);
                }
            } catch (JSONException e) {
                // The full stack trace goes to the log as one string.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Log.e(PROGRAM, errors.toString());
            }
        }

        /**
         * Draws the date, the UTC offset and the twilight, sunrise and sunset times on a grey
         * background, with a home icon whose area returns to the main screen.
         */
        private void drawSRSSScreen(Canvas canvas) {
            // Formats in the default time zone, so the UTC instants from SunriseSunset appear as
            // local clock times.
            SimpleDateFormat outDate = new SimpleDateFormat("HH:mm");

            // Local or UTC?
            TimeZone utcTimeZone = mCalendar.getTimeZone();

            // Layout offset: 50 px from the top on full round screens, 20 px when the screen has a
            // chin.
            float topY = 50;
            if(chinSize > 0) {
                topY = 20;
            }

            canvas.save();
            canvas.drawColor(Color.DKGRAY);
            Paint paintDate = new Paint();
            Paint paintTimes = new Paint();
            Paint paintOffset = new Paint();

            paintDate.setColor(Color.WHITE);
            paintTimes.setColor(Color.WHITE);
            paintOffset.setColor(Color.WHITE);
            paintDate.setTypeface(fontRobotoRegular);
            paintDate.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintTimes.setTypeface(fontRobotoRegular);
            paintTimes.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintOffset.setTypeface(fontRobotoRegular);
            paintOffset.setFlags(Paint.ANTI_ALIAS_FLAG);

            paintDate.setTextSize(deviceWidth / 9);
            paintTimes.setTextSize(deviceWidth / 18);
            paintOffset.setTextSize(deviceWidth / 18);

            // Date pattern taken from a string resource, so its format follows the app's locale
            // resources.
            String dateText = DateFormat.format(getString(R.string.DATE_FORMAT), mCalendar.getTimeInMillis()).toString();
            String startdawn = String.format(getString(R.string.SRSS_START_TWILIGHT), outDate.format(PilotWatch.currentStartTwilight));
            String enddawn = String.format(getString(R.string.SRSS_END_TWILIGHT), outDate.format(PilotWatch.currentEndTwilight));
            String sunrise = String.format(getString(R.string.SRSS_SUNRISE), outDate.format(PilotWatch.currentSR));
            String sunset = String.format(getString(R.string.SRSS_SUNSET), outDate.format(PilotWatch.currentSS));
            String utcOffset;
            // Offset of the calendar's zone at this instant, DST included. +7,200,000 ms gives
            // hours 2 and minutes 0, so "UTC +0200"; -12,600,000 ms gives "UTC -0330".
            int utcOffsetMS = utcTimeZone.getOffset(mCalendar.getTimeInMillis());
            // Negative offsets are formatted from their absolute value with an explicit minus
            // sign, so the minutes part never turns negative.
            if(utcOffsetMS < 0) {
                utcOffset = String.format("UTC -%02d%02d", Math.abs(utcOffsetMS) / 3600000, Math.abs(utcOffsetMS) / 60000 % 60);
            } else {
                utcOffset = String.format("UTC +%02d%02d", utcOffsetMS / 3600000, utcOffsetMS / 60000 % 60);
            }

            canvas.drawText(dateText, (mCenterX - (paintDate.measureText(dateText)/2)), 30+topY, paintDate);
            canvas.drawText(utcOffset, (mCenterX - (paintOffset.measureText(utcOffset)/2)), 60+topY, paintOffset);
            canvas.drawText(startdawn, (mCenterX - (paintTimes.measureText(startdawn)/2)), 110+topY, paintTimes);
            canvas.drawText(sunrise, (mCenterX - (paintTimes.measureText(sunrise)/2)), 140+topY, paintTimes);
            canvas.drawText(sunset, (mCenterX - (paintTimes.measureText(sunset)/2)), 170+topY, paintTimes);
            canvas.drawText(enddawn, (mCenterX - (paintTimes.measureText(enddawn)/2)), 200+topY, paintTimes);

            // The home icon is decoded and scaled to 40 x 40 px on every frame.
            Bitmap mainMenu = BitmapFactory.decodeResource(getResources(), R.drawable.home);
            mainMenu = Bitmap.createScaledBitmap(mainMenu,40,40, true);
            canvas.drawBitmap(mainMenu, mCenterX - (mainMenu.getWidth()/2), 230+topY, paintTimes);

            // Click rectangle
            mainMenuRect = new Rect();
            // The tap area covers exactly the drawn icon.
            mainMenuRect.left = (int) (mCenterX - (mainMenu.getWidth()/2));
            mainMenuRect.top = (int) (230 + topY);
            mainMenuRect.right = mainMenuRect.left + mainMenu.getWidth();
            mainMenuRect.bottom = mainMenuRect.top + mainMenu.getHeight();

            // Undoes the save at the start of the method.
            canvas.restore();
        }

        /**
         * Shows latitude, longitude and elevation, plus a home icon whose area returns to the main
         * screen.
         */
        private void drawCoordinateScreen(Canvas canvas) {
            canvas.save();
            canvas.drawColor(Color.DKGRAY);
            Paint paintText = new Paint();
            paintText.setColor(Color.WHITE);
            paintText.setTextSize(deviceWidth / 14.4f);
            paintText.setTypeface(fontRobotoRegular);
            paintText.setFlags(Paint.ANTI_ALIAS_FLAG);

            // Signs are removed here and shown as hemisphere letters; the whole degrees and
            // decimal minutes are derived from the absolute value.
            double latitude = Math.abs(PilotWatch.currentLatitude);
            double longitude = Math.abs(PilotWatch.currentLongitude);
            // Degrees and decimal minutes: 51.05 gives 51 degrees and 0.05 * 60 = 3.0 minutes.
            // Exactly 0.0 is labelled S for latitude and W for longitude, because only values
            // above zero count as N or E.
            String lat = String.format(getString(R.string.COORD_LATITUDE), (int) latitude, ((latitude-(int) latitude)*60), (PilotWatch.currentLatitude > 0.0 ? "N" : "S"));
            String lon = String.format(getString(R.string.COORD_LONGITUDE), (int) longitude, ((longitude-(int) longitude)*60), (PilotWatch.currentLongitude > 0.0 ? "E" : "W"));
            // Metres to feet, truncated: 100 m gives 328 ft.
            String elev = String.format(getString(R.string.COORD_ELEVATION), (int) (PilotWatch.currentAltitude*3.281));

            // Fixed baselines at 130, 160 and 190 px, centred horizontally.
            canvas.drawText(lat, (mCenterX - (paintText.measureText(lat)/2)), 130, paintText);
            canvas.drawText(lon, (mCenterX - (paintText.measureText(lon)/2)), 160, paintText);
            canvas.drawText(elev, (mCenterX - (paintText.measureText(elev)/2)), 190, paintText);

            // Same 40 x 40 home icon as the other detail screens, here at y = 250.
            Bitmap mainMenu = BitmapFactory.decodeResource(getResources(), R.drawable.home);
            mainMenu = Bitmap.createScaledBitmap(mainMenu,40,40, true);
            canvas.drawBitmap(mainMenu, mCenterX - (mainMenu.getWidth()/2), 250, paintText);

            // Click rectangle
            mainMenuRect = new Rect();
            mainMenuRect.left = (int) (mCenterX - (mainMenu.getWidth()/2));
            mainMenuRect.top = 250;
            mainMenuRect.right = mainMenuRect.left + mainMenu.getWidth();
            mainMenuRect.bottom = mainMenuRect.top + mainMenu.getHeight();

            canvas.restore();
        }

        /**
         * Shows either the waiting state, a "no stations" message, or one station record with
         * distance, report time and age, the report text and arrows to step through records. A
         * JSONException cannot come from this code, but the signature matches the other draw
         * methods.
         */
        private void drawDWDScreen(Canvas canvas) throws JSONException {
            Calendar reportDate = java.util.Calendar.getInstance();

            int startY = 80;
            canvas.save();
            canvas.drawColor(Color.DKGRAY);
            Paint paintText = new Paint();
            paintText.setTypeface(fontRobotoRegular);
            paintText.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintText.setTextSize(deviceWidth / 14.4f);
            paintText.setColor(Color.WHITE);

            // Still waiting: dwdMessage followed by a row of dots that grows by one per frame.
            if(endOfDWDWork == false) {
                int lastY = drawStringSplit(canvas, dwdMessage, 120, paintText);
                // The counter runs 1, 2, 3, 4, 5, 0, giving one to five dots and then none; with
                // the one-second timer the row changes once per second.
                dwdWaitStep++;
                if(dwdWaitStep == 6) {
                    dwdWaitStep = 0;
                }
                // Cuts a prefix of the six-dot string; a counter of 0 draws an empty string.
                String waitDots = ("......").substring(0, dwdWaitStep);
                canvas.drawText(waitDots, mCenterX - (paintText.measureText(waitDots)/2), lastY, paintText);
            } else {
                // Zero records after the fetch ended means no station within the radius had a
                // report; the message includes the radius in km.
                if(dwdDataCount == 0) {
                    String errorDWD = String.format(getString(R.string.DWD_NO_STATIONS), PilotWatch.DWD_RADIUS_KM);
                    drawStringSplit(canvas, errorDWD, 150, paintText);
                 } else {
                    String labelDWD = "";
                    String telegram = "";

                    int startTele_Y = startY;
                    int startNext_Y = startY;

                    // Only METAR records set the title and the report text; any other type leaves
                    // both empty and shows only the distance and time lines.
                    switch (dwdData[currentDWDStation].type) {
                        case METAR:
                            labelDWD = String.format("%s %s", dwdData[currentDWDStation].stationId, dwdData[currentDWDStation].station);
                            startTele_Y = drawStringSplit(canvas, labelDWD, 70, paintText);
                            // The first 13 characters of the stored report line are not shown.
                            telegram = dwdData[currentDWDStation].telegram.substring(13);
                            break;
                        default:
                            break;
                    }
                    // Distance is stored in metres and shown divided by 1000, so 23,456 m becomes
                    // 23.456 km before the resource format rounds it.
                    String labelDist = String.format(getString(R.string.DWD_STATION_DISTANCE), dwdData[currentDWDStation].distance / 1000);
                    startTele_Y = drawStringSplit(canvas, labelDist, startTele_Y, paintText);
                    reportDate.setTimeInMillis(dwdData[currentDWDStation].timestamp);
                    // The age is computed from whole seconds: a report stamped 1500 s before the
                    // corrected time shows as 25 minutes.
                    labelDWD = String.format(getString(R.string.DWD_REPORT_TIME), reportDate.get(Calendar.HOUR_OF_DAY), reportDate.get(Calendar.MINUTE), ((getCurrentTimeMillis() / 1000L) - (dwdData[currentDWDStation].timestamp / 1000L)) / 60L);
                    startNext_Y = drawStringSplit(canvas, labelDWD, startTele_Y, paintText);
                    // The report text starts 20 px below the time line and is wrapped like the
                    // other lines.
                    startNext_Y = drawStringSplit(canvas, telegram, 20 + startNext_Y, paintText);

                    Bitmap arrowPrevious = BitmapFactory.decodeResource(getResources(), R.drawable.arrowprevious);
                    arrowPrevious = Bitmap.createScaledBitmap(arrowPrevious, 40, 40, true);
                    Bitmap arrowNext = BitmapFactory.decodeResource(getResources(), R.drawable.arrownext);
                    arrowNext = Bitmap.createScaledBitmap(arrowNext, 40, 40, true);

                    // The previous arrow and its tap area exist only when there is an earlier
                    // record; otherwise the area is null and onTapCommand cannot move the index
                    // below 0.
                    if (currentDWDStation > 0) {
                        canvas.drawBitmap(arrowPrevious, arrowPrevious.getWidth() / 2 + 50, deviceHeight - arrowPrevious.getHeight() - 30, paintText);

                        // Click rectangle
                        dwdPrevious = new Rect();
                        dwdPrevious.left = arrowPrevious.getWidth() / 2 + 50;
                        dwdPrevious.top = (int) (deviceHeight - arrowPrevious.getHeight() - 30);
                        dwdPrevious.right = dwdPrevious.left + arrowPrevious.getWidth();
                        dwdPrevious.bottom = dwdPrevious.top + arrowPrevious.getHeight();
                    } else {
                        dwdPrevious = null;
                    }
                    // The next arrow exists only below the last valid index, so the index stays
                    // below dwdDataCount.
                    if (currentDWDStation < dwdDataCount - 1) {
                        canvas.drawBitmap(arrowNext, deviceWidth - 90 - (arrowNext.getWidth() / 2), deviceHeight - arrowPrevious.getHeight() - 30, paintText);

                        // Click rectangle
                        dwdNext = new Rect();
                        dwdNext.left = (int) (deviceWidth - 90 - (arrowNext.getWidth() / 2));
                        dwdNext.top = (int) (deviceHeight - arrowNext.getHeight() - 30);
                        dwdNext.right = dwdNext.left + arrowNext.getWidth();
                        dwdNext.bottom = dwdNext.top + arrowNext.getHeight();
                    } else {
                        dwdNext = null;
                    }
                }
            }

            // Drawn in every DWD state, so the user can leave while the fetch is still running.
            Bitmap mainMenu = BitmapFactory.decodeResource(getResources(), R.drawable.home);
            mainMenu = Bitmap.createScaledBitmap(mainMenu,40,40, true);
            canvas.drawBitmap(mainMenu, mCenterX - (mainMenu.getWidth()/2), 250, paintText);

            // Click rectangle
            mainMenuRect = new Rect();
            mainMenuRect.left = (int) (mCenterX - (mainMenu.getWidth()/2));
            mainMenuRect.top = 250;
            mainMenuRect.right = mainMenuRect.left + mainMenu.getWidth();
            mainMenuRect.bottom = mainMenuRect.top + mainMenu.getHeight();

            canvas.restore();
        }

        /**
         * Shows weatherError when it is set; otherwise decodes the stored weather JSON into text
         * lines and draws the refresh, DWD and home icons with their tap areas. A missing JSON
         * field throws JSONException, which drawWatchFace logs.
         */
        private void drawWeatherScreen(Canvas canvas) throws JSONException {
            canvas.save();
            canvas.drawColor(Color.DKGRAY);
            Calendar metarDate = java.util.Calendar.getInstance();
            Calendar reportDate = java.util.Calendar.getInstance();

            Paint paint = new Paint();
            paint.setTypeface(fontRobotoRegular);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(deviceWidth / 14.4f);
            paint.setColor(Color.WHITE);

            // The error text may contain newlines, so drawString spreads it over several lines.
            if(weatherError != null) {
                drawString(canvas, weatherError, 50, 80,paint);
            } else {
                // "dt" is the report time in Unix seconds; multiplying by 1000 gives the
                // milliseconds Calendar needs.
                long dt = weatherData.getLong("dt");
                // Receive time of the data, shown next to the report time.
                metarDate.setTimeInMillis(PilotWatch.this.lastWeatherMessage);
                reportDate.setTimeInMillis(dt*1000);
                JSONObject main = weatherData.getJSONObject("main");
                JSONObject weather = weatherData.getJSONArray("weather").getJSONObject(0);
                JSONObject clouds = weatherData.getJSONObject("clouds");
                JSONObject wind = weatherData.getJSONObject("wind");

                String city = String.format(getString(R.string.WEATHER_IN), weatherData.getString("name"));
                String metarReportTime = String.format(getString(R.string.WEATHER_MET_TIME), metarDate.get(Calendar.HOUR_OF_DAY), metarDate.get(Calendar.MINUTE), reportDate.get(Calendar.HOUR_OF_DAY), reportDate.get(Calendar.MINUTE));
                String qnh;
                String weatherString = String.format(getString(R.string.WEATHER_WEATHER_STRING), weather.getString("description"));
                // Visibility is in metres and shown in whole km, so 10000 becomes 10; without the
                // field only the pressure is shown.
                if(weatherData.has("visibility")) {
                    qnh = String.format(getString(R.string.WEATHER_QNH_VISIBILITY), main.getInt("pressure"), weatherData.getInt("visibility")/1000);
                } else {
                    qnh = String.format(getString(R.string.WEATHER_QNH), main.getInt("pressure"));
                }
                // getInt truncates the decimal temperature, so 18.74 becomes 18.
                int temperature = main.getInt("temp");
                // Dew point estimated as temperature minus (100 - humidity) / 5 in integer steps:
                // 18 with 41 % humidity gives 59 / 5 = 11, so 7.
                int dewpoint = temperature-((100-main.getInt("humidity"))/5);
                String tdandHeight = String.format(getString(R.string.WEATHER_TEMP_DEWPOINT_EXT), temperature, dewpoint);
                String cloudsPerc = String.format(getString(R.string.WEATHER_CLOUDS_PERC), clouds.getInt("all"));
                String windString;
                // Knots from m/s via 1.94384, after getInt truncates the speed: 3.1 becomes 3,
                // then 5.83, then 5 kt. No direction gives the variable format, a gust gives the
                // gust format, a speed that rounds down to 0 kt gives calm, and anything else
                // gives direction and speed.
                if(!wind.has("deg")) {
                    windString = String.format(getString(R.string.WEATHER_WIND_VARIABLE), (int) Math.floor(wind.getInt("speed") * 1.94384));
                } else if(wind.has("gust")) {
                    windString = String.format(getString(R.string.WEATHER_WIND_GUST), wind.getInt("deg"), (int) Math.floor(wind.getInt("speed") * 1.94384), (int) Math.floor(wind.getInt("gust") * 1.94384));
                } else if((int) Math.floor(wind.getInt("speed") * 1.94384) == 0) {
                    windString = getString(R.string.WEATHER_WIND_CALM);
                } else {
                    windString = String.format(getString(R.string.WEATHER_WIND), wind.getInt("deg"), (int) Math.floor(wind.getInt("speed") * 1.94384));
                }

                canvas.drawText(city, (mCenterX - (paint.measureText(city)/2)), 60, paint);
                canvas.drawText(metarReportTime, (mCenterX - (paint.measureText(metarReportTime)/2)), 90, paint);
                canvas.drawText(tdandHeight, (mCenterX - (paint.measureText(tdandHeight)/2)), 120, paint);
                canvas.drawText(weatherString, (mCenterX - (paint.measureText(weatherString)/2)), 150, paint);
                canvas.drawText(qnh, (mCenterX - (paint.measureText(qnh)/2)), 180, paint);
                canvas.drawText(cloudsPerc, (mCenterX - (paint.measureText(cloudsPerc)/2)), 210, paint);
                canvas.drawText(windString, (mCenterX - (paint.measureText(windString)/2)), 240, paint);

                Bitmap mainMenu;

                // Refresh Weather
                Bitmap refresh = BitmapFactory.decodeResource(getResources(), R.drawable.refresh);
                refresh = Bitmap.createScaledBitmap(refresh,40,40, true);
                // Left icon at x = 20 + 50 = 70 for a 40 px icon, on the same 250 px row as the
                // DWD and home icons.
                canvas.drawBitmap(refresh, refresh.getWidth()/2+50, 250, paint);

                // Click rectangle
                refreshWeatherRect = new Rect();
                refreshWeatherRect.left = refresh.getWidth()/2 + 50;
                refreshWeatherRect.top = 250;
                refreshWeatherRect.right = refreshWeatherRect.left + refresh.getWidth();
                refreshWeatherRect.bottom = refreshWeatherRect.top + refresh.getHeight();

                // DWD Data
                Bitmap dwd = BitmapFactory.decodeResource(getResources(), R.drawable.dwd);
                dwd = Bitmap.createScaledBitmap(dwd,40,40, true);
                // Right icon placed 90 px from the right edge minus half its width, mirroring the
                // refresh icon.
                canvas.drawBitmap(dwd, deviceWidth-90 - (dwd.getWidth()/2), 250, paint);

                // Click rectangle
                dwdRect = new Rect();
                dwdRect.left = (int) (deviceWidth-90 - (dwd.getWidth()/2));
                dwdRect.top = 250;
                dwdRect.right = dwdRect.left + dwd.getWidth();
                dwdRect.bottom = dwdRect.top + dwd.getHeight();

                mainMenu = BitmapFactory.decodeResource(getResources(), R.drawable.home);
                mainMenu = Bitmap.createScaledBitmap(mainMenu,40,40, true);
                // Home icon centred between the other two.
                canvas.drawBitmap(mainMenu, mCenterX - (mainMenu.getWidth()/2), 250, paint);

                // Click rectangle
                mainMenuRect = new Rect();
                mainMenuRect.left = (int) (mCenterX - (mainMenu.getWidth()/2));
                mainMenuRect.top = 250;
                mainMenuRect.right = mainMenuRect.left + mainMenu.getWidth();
                mainMenuRect.bottom = mainMenuRect.top + mainMenu.getHeight();

            }

            canvas.restore();
        }

        /**
         * Draws the main face: the day, date, large time with separate seconds, offset, elevation,
         * sun times, battery, steps, heart rate, the optional NTP indicator and the weather
         * summary, then rebuilds the tap areas that onTapCommand tests. JSONException from the
         * weather fields propagates to drawWatchFace.
         */
        private void drawMainWatch(Canvas canvas) throws JSONException {
            Calendar calendarAux = java.util.Calendar.getInstance();

            // Local or UTC?
            TimeZone utcTimeZone = mCalendar.getTimeZone();

           // Sun times are formatted in the default zone even when the clock shows UTC.
           SimpleDateFormat outDate = new SimpleDateFormat("HH:mm");

            // The main screen has no home icon, so this keeps the home-tap test in onTapCommand
            // from matching here.
            mainMenuRect = null;

            // Battery info
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Sticky battery intent read once per frame for status, level and temperature.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
            // Level
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percentage as a float: level 57 with scale 100 gives 57.0; the float division keeps
            // fractions for scales other than 100.
            float batteryPct = level * 100 / (float) scale;

            // Temperature
            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // The extra is in tenths of a degree Celsius; integer division turns 312 into 31.
            temperature = temperature/10;

            canvas.save();
            // Same chin rule as the SRSS screen: 50 px normally, 20 px with a chin.
            float topY = 50;
            if(chinSize > 0) {
                topY = 20;
            }

            canvas.drawColor(Color.DKGRAY);
            Paint paintTime = new Paint();
            Paint paintTimeSeconds = new Paint();
            Paint paintDay = new Paint();
            Paint paintOffset = new Paint();
            Paint paintElev = new Paint();
            Paint paintSunInfo = new Paint();
            Paint paintBattery = new Paint();
            Paint paintFit = new Paint();
            Paint paintHeart = new Paint();
            Paint paintMetar = new Paint();
            Paint paintNTP = new Paint();

            paintTime.setTypeface(fontRobotoRegular);
            paintTime.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintTimeSeconds.setTypeface(fontRobotoRegular);
            paintTimeSeconds.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintDay.setTypeface(fontRobotoRegular);
            paintDay.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintOffset.setTypeface(fontRobotoRegular);
            paintOffset.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintElev.setTypeface(fontRobotoRegular);
            paintElev.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintSunInfo.setTypeface(fontRobotoRegular);
            paintSunInfo.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintBattery.setTypeface(fontRobotoRegular);
            paintBattery.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintFit.setTypeface(fontRobotoRegular);
            paintFit.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintHeart.setTypeface(fontRobotoRegular);
            paintHeart.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintMetar.setTypeface(fontRobotoRegular);
            paintMetar.setFlags(Paint.ANTI_ALIAS_FLAG);
            paintNTP.setTypeface(fontRobotoRegular);
            paintNTP.setFlags(Paint.ANTI_ALIAS_FLAG);

            int primaryColor = Color.WHITE;
            paintTime.setColor(primaryColor);
            paintTimeSeconds.setColor(primaryColor);
            paintDay.setColor(primaryColor);
            paintOffset.setColor(primaryColor);
            paintElev.setColor(primaryColor);
            paintSunInfo.setColor(primaryColor);
            paintBattery.setColor(primaryColor);
            paintFit.setColor(primaryColor);
            paintHeart.setColor(primaryColor);
            paintMetar.setColor(primaryColor);
            paintNTP.setColor(primaryColor);

            // Text sizes are fractions of the surface width, so the layout scales with the screen.
            paintOffset.setTextSize(deviceWidth / 18);
            paintTime.setTextSize(deviceWidth / 4);
            paintTimeSeconds.setTextSize(deviceWidth / 8);
            paintDay.setTextSize(deviceWidth / 14.4f);
            paintElev.setTextSize(deviceWidth / 14.4f);
            paintSunInfo.setTextSize(deviceWidth / 24);
            paintBattery.setTextSize(deviceWidth / 18);
            paintFit.setTextSize(deviceWidth / 24);
            paintHeart.setTextSize(deviceWidth / 24);
            paintMetar.setTextSize(deviceWidth / 24);
            paintNTP.setTextSize(deviceWidth / 24);

            // Force UTC
            if (displayUTC) {
                // Applies to this frame only; the saved zone is set back at the end of the method.
                mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            // Two-digit 24-hour time read from the calendar, in UTC or local time depending on the
            // toggle.
            String timeString = String.format("%02d:%02d", mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
            String secondsString = String.format("%02d", mCalendar.get(Calendar.SECOND));
            // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes daysOfWeek.
            String dayName = getString(daysOfWeek[mCalendar.get(Calendar.DAY_OF_WEEK)-1]);
            String today = DateFormat.format(getString(R.string.DATE_FORMAT), mCalendar.getTimeInMillis()).toString();
            String utcOffset = "UTC";
            // In UTC mode the label stays the plain string "UTC"; otherwise it shows the signed
            // offset of the saved zone, computed as on the SRSS screen.
            if(!displayUTC) {
                int utcOffsetMS = utcTimeZone.getOffset(mCalendar.getTimeInMillis());
                if (utcOffsetMS < 0) {
                    utcOffset = String.format("UTC -%02d%02d", Math.abs(utcOffsetMS) / 3600000, Math.abs(utcOffsetMS) / 60000 % 60);
                } else {
                    utcOffset = String.format("UTC +%02d%02d", utcOffsetMS / 3600000, utcOffsetMS / 60000 % 60);
                }
            }
            // Metres to feet, truncated, as on the coordinate screen.
            String elevation = String.format("H: %d ft", (int) (PilotWatch.currentAltitude*3.281));
            String sunrise = String.format("SR: %s", outDate.format(PilotWatch.currentSR));
            String sunset = String.format("SS: %s", outDate.format(PilotWatch.currentSS));
            Bitmap ntpSync;
            // The NTP icon reflects whether the last attempt succeeded.
            if(PilotWatch.this.ntpSyncOK) {
                ntpSync = BitmapFactory.decodeResource(getResources(), R.drawable.ntpsync);
            } else {
                ntpSync = BitmapFactory.decodeResource(getResources(), R.drawable.ntpnotsync);
            }
            ntpSync = Bitmap.createScaledBitmap(ntpSync,35,35, true);
            Bitmap batteryEmpty = BitmapFactory.decodeResource(getResources(), R.drawable.batteryrect);
            // Battery bitmaps are shrunk to 15 % of their resource size on every frame.
            batteryEmpty = Bitmap.createScaledBitmap(batteryEmpty, (int) (batteryEmpty.getWidth()*0.15), (int) (batteryEmpty.getHeight() * 0.15), true);
            Bitmap batteryEmpty2 = BitmapFactory.decodeResource(getResources(), R.drawable.batteryempty);
            batteryEmpty2 = Bitmap.createScaledBitmap(batteryEmpty2, (int) (batteryEmpty2.getWidth()*0.15), (int) (batteryEmpty2.getHeight() * 0.15), true);
            Bitmap batteryCharging = BitmapFactory.decodeResource(getResources(), R.drawable.batterycharging);
            batteryCharging = Bitmap.createScaledBitmap(batteryCharging, (int) (batteryCharging.getWidth()*0.15), (int) (batteryCharging.getHeight() * 0.15), true);
            Bitmap battery = BitmapFactory.decodeResource(getResources(), R.drawable.batteryfill);
            battery = Bitmap.createScaledBitmap(battery,(int) (battery.getWidth()*0.15), (int) (battery.getHeight()*0.15), true);
            String batteryPercent = String.format("%d%%", (int) batteryPct);
            String tempString = String.format("%d°C", temperature);
            String stepsString = String.format("%d", stepsSinceMidnight);
            // Kilometres with one decimal: 12345 steps at 0.7 m give 8.6 km.
            String distString = String.format("%.1f km", (stepsSinceMidnight * PilotWatch.STEP_LENGTH / 1000 ));
            String heartString = String.format("%d", heartPulse);
            Bitmap stepsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.steps);
            stepsIcon = Bitmap.createScaledBitmap(stepsIcon,11,20, true);
            Bitmap heartIcon = BitmapFactory.decodeResource(getResources(), R.drawable.heart);
            heartIcon = Bitmap.createScaledBitmap(heartIcon,20,18, true);

            // Centres the hours and minutes as if the text were 55 px wider, which leaves room on
            // the right for the seconds.
            float timeStart = (mCenterX - (paintTime.measureText(timeString) + 55) / 2);
            float secondsStart = timeStart + mCenterX + paintTimeSeconds.measureText(secondsString);

            canvas.drawText(dayName, (mCenterX - (paintDay.measureText(dayName)/2)), 5+topY, paintDay);
            canvas.drawText(today, (mCenterX - (paintDay.measureText(today)/2)), 35+topY, paintDay);

            canvas.drawText(timeString, timeStart, 110+topY, paintTime);
            canvas.drawText(secondsString, secondsStart, 80+topY, paintTimeSeconds);

            canvas.drawText(utcOffset, (mCenterX - (paintOffset.measureText(utcOffset)/2)), 135+topY, paintOffset);
            canvas.drawText(elevation, (deviceWidth - (paintElev.measureText(elevation)) - 20), 135+topY, paintElev);
            canvas.drawText(sunrise, (deviceWidth - (paintSunInfo.measureText(sunrise)) - 25), 95+topY, paintSunInfo);
            canvas.drawText(sunset, (deviceWidth - (paintSunInfo.measureText(sunset)) - 25), 110+topY, paintSunInfo);

            //Battery
            if(isCharging) {
                // While charging, only the charging icon is drawn, whatever the level.
                canvas.drawBitmap(batteryCharging, deviceWidth-batteryCharging.getWidth()-60, 180+topY, paintBattery);
            } else {
                // A full battery draws the whole fill bitmap inside the outline.
                if(batteryPct == 100) {     // Full
                    canvas.drawBitmap(batteryEmpty, (deviceWidth-batteryEmpty.getWidth()-60), 180+topY, paintBattery);
                    canvas.drawBitmap(battery,deviceWidth-batteryEmpty.getWidth()-46, 190+topY, paintBattery);
                } else {
                    // Rows of fill proportional to the level, rounded down: a 50 px fill at 40 %
                    // gives 20 rows.
                    int fillHeight = (int) Math.floor(battery.getHeight() * batteryPct / 100);
                    // A level that rounds down to zero rows shows the empty-battery icon instead
                    // of an outline with no fill.
                    if(fillHeight != 0) {    // Not empty
                        canvas.drawBitmap(batteryEmpty, (deviceWidth-batteryEmpty.getWidth()-60), 180+topY, paintBattery);
                        // Takes the top fillHeight rows of the fill bitmap.
                        Bitmap batteryLevel = Bitmap.createBitmap(battery,0,0, battery.getWidth(), fillHeight);
                        // Moves the partial fill down by the difference in heights, so it sits
                        // lower as the level drops.
                        canvas.drawBitmap(batteryLevel, deviceWidth-batteryEmpty.getWidth()-46, 174+topY+(batteryEmpty.getHeight()-batteryLevel.getHeight()), paintBattery);
                    } else {
                        // Empty icon for levels that round down to zero rows.
                        canvas.drawBitmap(batteryEmpty2, (deviceWidth-batteryEmpty2.getWidth()-60), 180+topY, paintBattery);
                    }
                }
            }

            // Percentage and battery temperature are right-aligned 25 px from the right edge.
            canvas.drawText(batteryPercent, (deviceWidth - paintBattery.measureText(batteryPercent) - 25), 200+topY, paintBattery);
            canvas.drawText(tempString, (deviceWidth - paintBattery.measureText(tempString) - 25), 220+topY, paintBattery);

            //Fitness
            canvas.drawBitmap(stepsIcon, stepsIcon.getWidth()+10,145+topY, paintFit);
            // Steps and distance are right-aligned at x = 85 next to the steps icon.
            canvas.drawText(stepsString, (85 - (paintFit.measureText(stepsString))), 155+topY, paintFit);
            canvas.drawText(distString, (85 - (paintFit.measureText(distString))), 170+topY, paintFit);
            //Heart Rate
            canvas.drawBitmap(heartIcon, 20,175+topY, paintHeart);
            canvas.drawText(heartString, (85 - (paintHeart.measureText(heartString))), 190+topY, paintHeart);

            // The NTP icon, its tap area and the last-sync time appear only while NTP sync is
            // enabled.
            if (PilotWatch.SYNC_WITH_NTP) {
                canvas.drawBitmap(ntpSync, 85 - ntpSync.getWidth(), 200 + topY, paintTime);
                // Click rectangle
                ntpRect.left = 85 - ntpSync.getWidth();
                // ntpRect is updated in place, which is why onCreate must have allocated it.
                ntpRect.right = ntpRect.left + ntpSync.getWidth();
                ntpRect.top = (int) (200 + topY);
                ntpRect.bottom = ntpRect.top + ntpSync.getHeight();
                String lastNTPAux;
                // lastNTPSync is system time, so the label shows the system clock's hour and
                // minute of the last success.
                if (PilotWatch.this.lastNTPSync == 0) {
                    lastNTPAux = "--";
                } else {
                    calendarAux.setTimeInMillis(PilotWatch.this.lastNTPSync);
                    lastNTPAux = String.format("%02d:%02d", calendarAux.get(Calendar.HOUR_OF_DAY), calendarAux.get(Calendar.MINUTE));
                }
                // The last-sync time is centred under the icon.
                canvas.drawText(lastNTPAux, 85 - (ntpSync.getWidth() / 2) - (paintNTP.measureText(lastNTPAux) / 2), 250 + topY, paintNTP);
            } else {
                // An empty rectangle contains no point, so the icon area is not tappable while
                // sync is off.
                ntpRect = new Rect();
            }

            // METAR/TAF
            if(weatherData == null) {
                // Without weather data an error icon stands in for the summary; tapping it opens
                // the weather screen, which shows weatherError.
                Bitmap error = BitmapFactory.decodeResource(getResources(), R.drawable.ow_error);
                canvas.drawBitmap(error, mCenterX - error.getWidth()/2, 150+topY, paintMetar);

                // Click rectangle
                weatherRect.left = (int) (mCenterX - (error.getWidth()/2));
                // weatherRect is updated in place here but replaced by calcTextRect in the data
                // branch.
                weatherRect.right = weatherRect.left + error.getWidth();
                weatherRect.top = (int) (150+topY);
                weatherRect.bottom = weatherRect.top + error.getHeight();
            } else {
                // Read but not drawn on this screen; the summary shows receive time and age
                // instead of the report time.
                long dt = weatherData.getLong("dt");
                calendarAux.setTimeInMillis(PilotWatch.this.lastWeatherMessage);
                JSONObject main = weatherData.getJSONObject("main");

                String city = String.format(getString(R.string.WEATHER_IN), weatherData.getString("name"));
                // Receive time of the data plus its age in whole minutes, computed like the DWD
                // report age.
                String metarReportTime = String.format(getString(R.string.WEATHER_REPORT_TIME), calendarAux.get(Calendar.HOUR_OF_DAY), calendarAux.get(Calendar.MINUTE), ((getCurrentTimeMillis() / 1000L) - (PilotWatch.this.lastWeatherMessage / 1000L)) / 60L);
                String qnh = String.format(getString(R.string.WEATHER_QNH), main.getInt("pressure"));
                    int weatherTemperature = main.getInt("temp");
                    // Same integer dew point estimate as the weather screen.
                    int dewpoint = weatherTemperature-((100-main.getInt("humidity"))/5);
                String temp = String.format(getString(R.string.WEATHER_TEMP_DEWPOINT), weatherTemperature, dewpoint);

                canvas.drawText(city, mCenterX - (paintMetar.measureText(city) / 2), 155+topY, paintMetar);
                canvas.drawText(metarReportTime, mCenterX - (paintMetar.measureText(metarReportTime) / 2), 175+topY, paintMetar);
                canvas.drawText(temp, mCenterX - (paintMetar.measureText(temp) / 2), 245+topY, paintMetar);
                canvas.drawText(qnh, mCenterX - (paintMetar.measureText(qnh) / 2), 265+topY, paintMetar);

                JSONObject weather = weatherData.getJSONArray("weather").getJSONObject(0);

                // Maps the weather icon code to a drawable; unknown codes keep the "01d" image
                // decoded beforehand.
                Bitmap owIcon  = BitmapFactory.decodeResource(getResources(), R.drawable.ow_01d);
                switch (weather.getString("icon")) {
                    case "01d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_01d);
                        break;
                    case "01n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_01n);
                        break;
                    case "02d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_02d);
                        break;
                    case "02n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_02n);
                        break;
                    case "03d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_03d);
                        break;
                    case "03n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_03n);
                        break;
                    case "04d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_04d);
                        break;
                    case "04n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_04n);
                        break;
                    case "09d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_09d);
                        break;
                    case "09n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_09n);
                        break;
                    case "10d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_10d);
                        break;
                    case "10n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_10n);
                        break;
                    case "11d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_11d);
                        break;
                    case "11n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_11n);
                        break;
                    case "13d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_13d);
                        break;
                    case "13n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_13n);
                        break;
                    case "50d":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_50d);
                        break;
                    case "50n":
                        owIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ow_50n);
                        break;
                }
                // The icon is drawn at its resource size, centred, between the report line and the
                // temperature line.
                int metarIconWidth = owIcon.getWidth();
                canvas.drawBitmap(owIcon, mCenterX - (metarIconWidth / 2), 155+topY, paintMetar);

                // Click rectangle
                weatherRect = calcTextRect(metarReportTime, paintMetar, (int) ((mCenterX - (paintMetar.measureText(metarReportTime) / 2))), (int) (175+topY));
                // The tap area starts at the top of the report-time text and extends down to the
                // pressure line's baseline, covering the icon.
                weatherRect.bottom = (int) (265+topY);
            }

            // Click Rectangles
            timeRect = calcTextRect(timeString, paintTime, (int) timeStart, (int) (110+topY));
            // Areas are built from the text's actual glyph bounds at the same positions used for
            // drawing.
            offsetRect = calcTextRect(utcOffset, paintOffset, (int) ((mCenterX - (paintOffset.measureText(utcOffset) / 2))), (int) (135+topY));
            srRect = calcTextRect(sunrise, paintSunInfo, (int) (deviceWidth - paintSunInfo.measureText(sunrise) - 25), (int) (95+topY));
            ssRect = calcTextRect(sunset, paintSunInfo, (int) (deviceWidth - paintSunInfo.measureText(sunset) - 25), (int) (110+topY));
            elevRect = calcTextRect(elevation, paintElev, (int) (deviceWidth - paintElev.measureText(elevation) - 20), (int) (135+topY));
            // The battery area starts from the temperature text and is then widened to the battery
            // icon's left edge and raised to its top.
            batteryRect = calcTextRect(tempString, paintBattery, (int) (deviceWidth - paintBattery.measureText(tempString) - 25), (int) (200+topY));
            batteryRect.left = (int) (deviceWidth - batteryEmpty.getWidth() - 55);
            batteryRect.top = (int) (topY+180);
            // The fitness area starts from the heart text and is then stretched left to the steps
            // icon and up to the steps line, covering steps, distance and heart rate.
            fitnessRect = calcTextRect(heartString, paintHeart, 85, (int) (190+topY));
            // The left edge follows the x position used when drawing the steps icon.
            fitnessRect.left = stepsIcon.getWidth()+10;
            fitnessRect.top = (int) (topY+155);

            // Restores the zone saved at the start, undoing the UTC switch for later frames and
            // screens.
            mCalendar.setTimeZone(utcTimeZone);
            canvas.restore();
        }

        /**
         * Returns a tap rectangle for text drawn with its left edge at x and baseline at y, using
         * the glyph bounds measured by the paint.
         */
        private Rect calcTextRect(String text, Paint paint, int x, int y) {
            Rect bounds = new Rect();
            Rect clickRect = new Rect();
            // getTextBounds measures relative to the baseline, so bounds.top is negative for
            // glyphs above it.
            paint.getTextBounds(text, 0, text.length(), bounds);
            clickRect.left = x;
            clickRect.right = clickRect.left + bounds.width();
            clickRect.bottom = y;
            // Spans from the top of the glyphs to the baseline, so descenders are outside:
            // baseline 160 with bounds.top -40 and width 120 at x = 50 gives (50, 120, 170, 160).
            clickRect.top = y + bounds.top;
            return clickRect;
        }

        /**
         * Tracks visibility and starts or stops work that only matters while the face is seen,
         * then restarts or stops the seconds timer through updateTimer.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            Log.d(PROGRAM, String.format("visible: %s", visible ? "T" : "F"));
            isVisible = visible;
            // On becoming visible the time zone receiver returns, the zone is refreshed, the
            // screen resets and the step total is reloaded.
            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
                // Forces an immediate frame with the refreshed zone.
                invalidate();
                // Reset values
                if(screen != PilotWatch.SCREEN.DWD) {
                    // Every detail screen except DWD falls back to the main screen and local time;
                    // a running DWD view stays open.
                    screen = PilotWatch.SCREEN.MAIN;
                    displayUTC = false;
                }
                // Reconnecting triggers onConnected, which re-reads the position and restarts
                // location updates.
                googleApiClient.connect();
                // Emulators keep the placeholder step count.
                if (!isEmulator()) {
                    // Update Daily steps
                    new DailyStepsTask().execute();
                }
            } else {
                // Disconnects while hidden; proxy requests reconnect on demand, and manageMessages
                // drops the connection again while the display is off.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                }
                // A zone change while hidden is picked up when visibility returns.
                unregisterReceiver();
            }

            /* Check and trigger whether or not timer should be running (only in active mode). */
            updateTimer();
        }

        /**
         * Registers the time zone receiver once; repeated calls do nothing.
         */
        private void registerReceiver() {
            // The flag prevents a double registration.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            PilotWatch.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Unregisters only when registered, since unregistering an unknown receiver throws.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            PilotWatch.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the update timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Removing pending ticks first prevents two redraw loops from running at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // The first tick is immediate; handleUpdateTimeMessage queues the following ones.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the update timer should be running. The timer should only run
         * when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Uses the engine's own isVisible(), not the outer isVisible field, together with the
            // ambient flag.
            return isVisible() && !mAmbient;
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            // Redraws on every tick, then queues the next one only while the timer should still
            // run.
            invalidate();
            if (shouldTimerBeRunning()) {
                long currentTimeMillis = getCurrentTimeMillis();
                // Delay to the next whole second of corrected time: at ...12.340 the delay is 1000
                // - 340 = 660 ms, so the seconds field changes right at the second boundary.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (currentTimeMillis % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * Runs after each successful API connection: checks permissions, reads the last known
         * position, computes sun and twilight times, and starts location updates.
         */
        @Override
        public void onConnected(Bundle bundle) {
            Log.v(PROGRAM, "onConnected");
            // Once permissions have been seen as granted, later connections skip the check.
            if (!hasPermissionsGranted) {
                // Here fine location, coarse location and body sensors must each be granted;
                // onCreate accepts either location permission together with body sensors.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                    Log.v(PROGRAM, "Still no location and/or body sensor permission");
                    return;
                } else {
                    hasPermissionsGranted = true;
                    Log.v(PROGRAM, "Got location and body sensor permission");
                }
            }

            // May return null when the fused provider has no position yet; location updates are
            // started regardless.
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // Only a real position replaces the -200 markers and enables the position-based
            // screens.
            if (location != null) {
                PilotWatch.currentLatitude = location.getLatitude();
                PilotWatch.currentLongitude = location.getLongitude();
                PilotWatch.currentAltitude = location.getAltitude();

                // Normal
                SunriseSunset mSunriseSunset = new SunriseSunset(PilotWatch.currentLatitude, PilotWatch.currentLongitude, new Date(), TimeZone.getTimeZone("UTC"));
                // Computed for today in UTC, so currentSR and currentSS are absolute instants that
                // the screens format in the default zone.
                PilotWatch.currentSR = mSunriseSunset.getSunrise();
                PilotWatch.currentSS = mSunriseSunset.getSunset();

                // Twilight, 6 degrees
                mSunriseSunset = new SunriseSunset(PilotWatch.currentLatitude, PilotWatch.currentLongitude, new Date(), TimeZone.getTimeZone("UTC"), 96.0);
                // The same calculation with 96.0 passed as the extra argument yields the twilight
                // start and end.
                PilotWatch.currentStartTwilight = mSunriseSunset.getSunrise();
                PilotWatch.currentEndTwilight = mSunriseSunset.getSunset();

                // Enables the SRSS and COORD taps; unlike onLocationChanged, this path does not
                // schedule an early weather check.
                hasValidCoordinates = true;
                Log.v(PROGRAM, "Latitude : " + location.getLatitude() + "\nLongitude : " + location.getLongitude() + "\nAltitude: " + location.getAltitude());
            }
            // Called even when the last position was null, so the first fix arrives through
            // onLocationChanged.
            startLocationUpdates();
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.v(PROGRAM, "onConnectionSuspended");
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.v(PROGRAM, "onConnectionFailed");
        }

        /**
         * Requests high-accuracy fused location updates every 5 seconds, delivered to
         * onLocationChanged.
         */
        private void startLocationUpdates() {
            locationRequest = new LocationRequest();
            // High accuracy allows GPS, which is needed for the altitude shown on the face.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            // Without either location permission the user gets a toast; the request below is still
            // made.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.v(PROGRAM, "You need to enable permissions to display location!");
                Toast.makeText(getApplicationContext(), getString(R.string.TOAST_SET_PERMISSION), Toast.LENGTH_LONG).show();
            }
            // Updates keep arriving until the client disconnects, which happens when the display
            // turns off.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }

        /**
         * Handles one decoded phone message by its name: settings, weather data, DWD data,
         * coordinate requests and NTP results. Request names that the watch itself sends are
         * logged and ignored, and the API client is dropped afterwards while the display is off.
         */
        private void manageMessages(PilotMessage message) {
            Log.d(PROGRAM, "Message: [" + message.getMessage() + "]");
            // "setconfig" persists every setting and applies it at once, then reschedules NTP and
            // weather checks to match.
            if(message.getMessage().equals("setconfig")) {
                Log.d(PROGRAM, "Saving new preferences");
                // commit stores synchronously, so a restart right after still sees the new values.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("HOURLY_VIBRATE", message.getBoolean("HOURLY_VIBRATE"));
                editor.putBoolean("HOURLY_BEEP", message.getBoolean("HOURLY_BEEP"));
                editor.putInt("WEATHER_UPDATE_FREQ", message.getInt("WEATHER_UPDATE_FREQ"));
                editor.putString("OPENWEATHERMAP_APIKEY", message.getString("OPENWEATHERMAP_APIKEY"));
                editor.putFloat("STEP_LENGTH", message.getFloat("STEP_LENGTH"));
                editor.putInt("DWD_RADIUS_KM", message.getInt("DWD_RADIUS_KM"));
                editor.putBoolean("SYNC_WITH_NTP", message.getBoolean("SYNC_WITH_NTP"));
                editor.putLong("NTP_SYNC_FREQUENCY", message.getLong("NTP_SYNC_FREQUENCY"));
                editor.commit();

                // Applied to the static fields immediately; the next chime, weather check or draw
                // uses them without a restart.
                PilotWatch.OPENWEATHERMAP_APIKEY = message.getString("OPENWEATHERMAP_APIKEY");
                PilotWatch.WEATHER_UPDATE_FREQUENCY_MINUTES = message.getInt("WEATHER_UPDATE_FREQ");
                PilotWatch.VIBRATE_ON_HOUR = message.getBoolean("HOURLY_VIBRATE");
                PilotWatch.BEEP_ON_HOUR = message.getBoolean("HOURLY_BEEP");
                PilotWatch.STEP_LENGTH = message.getFloat("STEP_LENGTH");
                PilotWatch.DWD_RADIUS_KM = message.getInt("DWD_RADIUS_KM");

                PilotWatch.SYNC_WITH_NTP = message.getBoolean("SYNC_WITH_NTP");
                PilotWatch.NTP_SYNC_FREQUENCY = message.getLong("NTP_SYNC_FREQUENCY");
                // Enabling NTP arms the first sync about 10 s ahead, moved to second 30 of a later
                // minute by getNextNTPSyncTime.
                if(PilotWatch.SYNC_WITH_NTP) {
                    // Schedule update
                    Log.v(PROGRAM, "Scheduling first NTP synchronisation in 10 seconds");
                    // Cancel first so an earlier NTP schedule does not remain alongside the new
                    // one.
                    alarmManager.cancel(ntpSyncPendingIntent);
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextNTPSyncTime(10000L), ntpSyncPendingIntent);
                } else {
                    // Disabling NTP drops the correction, so every displayed and scheduled time
                    // falls back to the system clock.
                    ntpOffset = 0;
                }

                // Schedule next Weather Update check
                alarmManager.cancel(weatherUpdatePendingIntent);
                // A new frequency or API key takes effect on this re-armed check.
                Log.d(PROGRAM, "Scheduling next weather check");
                // Try again, but only in 2 second
                if(weatherError != null) {
                    // With no data yet, the next attempt comes after only 2 s, since a new API key
                    // may make it succeed.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 2000L, weatherUpdatePendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextWeatherUpdateTime(), weatherUpdatePendingIntent);
                }
            } else if (message.getMessage().equals("weatherdata")) {
                // We got weather answer
                Log.d(PROGRAM, "Got weather answer from phone");
                Log.d(PROGRAM, message.getString("WEATHER_JSON"));
                try {
                    // "weatherdata" carries the raw weather JSON fetched by the phone.
                    JSONObject tmp = new JSONObject(message.getString("WEATHER_JSON"));
                    // Any "cod" below 500 is stored as current data; 500 or more logs the "error"
                    // field and retries in one minute.
                    if(tmp.getInt("cod") < 500) {
                        weatherData = tmp;
                        weatherError = null;
                        PilotWatch.this.lastWeatherMessage = getCurrentTimeMillis();
                        // Schedule next CHECK
                        Log.d(PROGRAM, "Scheduling next weather check");
                        alarmManager.cancel(weatherUpdatePendingIntent);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextWeatherUpdateTime(), weatherUpdatePendingIntent);
                    } else {
                        Log.d(PROGRAM, "Unable to get weather data: " + tmp.getString("error"));
                        Log.d(PROGRAM, "Trying in one minute again");
                        alarmManager.cancel(weatherUpdatePendingIntent);
                        // Retry interval after an error answer: 60,000 ms.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 60000L, weatherUpdatePendingIntent);
                    }
                } catch (JSONException e) {
                    Log.d(PROGRAM, e.toString());
                    // Unparseable JSON leaves the previous data in place and re-arms no alarm; the
                    // error text is what the weather screen shows.
                    weatherError = "Unable to get weather data:\n" + e.toString();
                }
            } else if (message.getMessage().equals("dwddata")) {
                // We got dwd data
                endOfDWDWork = true;
                // Clamps the announced count to 0 through the array length: a DATACOUNT of 7 with
                // a 4-slot array keeps 4, a negative count keeps 0.
                dwdDataCount = Math.max(0, Math.min(message.getInt("DATACOUNT"), dwdData.length));
                for(int i = 0; i < dwdDataCount; i++) {
                    // Each record is read from keys suffixed with its index, for example
                    // TIMESTAMP_0 and STATION_0.
                    dwdData[i].setData(
                            message.getLong("TIMESTAMP_" + i),
                            message.getFloat("DISTANCE_" + i),
                            MESSAGETYPE.valueOf(message.getInt("MESSAGETYPE_" + i)),
                            message.getString("STATIONID_" + i),
                            message.getString("STATION_" + i),
                            message.getString("TELEGRAM_" + i));
                    Log.d(PROGRAM, String.format("%d: Station: [%s %s] - Dist: [%.2f km] [%s] [%s]", i, dwdData[i].stationId, dwdData[i].station, dwdData[i].distance/1000, dwdData[i].timestamp, dwdData[i].telegram));
                }
            } else if (message.getMessage().equals("getcoordinates")) {
                Log.d(PROGRAM, String.format("Current coordinates: %f, %f", PilotWatch.currentLatitude, PilotWatch.currentLongitude));
                Log.d(PROGRAM, String.format("Sending current coordinates to mobile phone: %f, %f", PilotWatch.currentLatitude, PilotWatch.currentLongitude));
                // Answers the phone's "getcoordinates" with the current coordinates, which are
                // still -200 when no position is known.
                PilotMessage responseMessage = new PilotMessage("sendcoordinates");
                responseMessage.putLong("MESSAGE_TIMESTAMP", getCurrentTimeMillis());
                responseMessage.putDouble("latitude", PilotWatch.currentLatitude);
                responseMessage.putDouble("longitude", PilotWatch.currentLongitude);
                (new SendMessage("/pilotwatch", responseMessage)).start();
                // Also serves as an NTP watchdog: if sync is enabled and the last success is older
                // than one interval (a lastNTPSync of 0 always qualifies), a sync is armed for
                // about 20 s later.
                if (PilotWatch.SYNC_WITH_NTP && (PilotWatch.this.lastNTPSync < System.currentTimeMillis() - PilotWatch.NTP_SYNC_FREQUENCY)) {
                    // Schedule update
                    Log.d(PROGRAM, "Scheduling next NTP Sync in 20 seconds");
                    alarmManager.cancel(ntpSyncPendingIntent);
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextNTPSyncTime(20000L), ntpSyncPendingIntent);
                }
            } else if (message.getMessage().equals("ntpmessage")) {
                // A failed phone-side sync changes nothing, so the not-synced icon stays.
                if (message.getBoolean("RESULT")) {
                    // The phone's offset replaces the local one and takes effect on the next time
                    // read.
                    ntpOffset = message.getLong("NTP_OFFSET");
                    PilotWatch.this.ntpSyncOK = true;
                    PilotWatch.this.lastNTPSync = System.currentTimeMillis();
                    Log.d(PROGRAM, String.format("NTP offset is %d", ntpOffset));
                    // The next-hour alarm depends on ntpOffset, so it is recomputed with the new
                    // value.
                    alarmManager.cancel(hourlyChimePendingIntent);
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextHourMS(), hourlyChimePendingIntent);
                }
            } else if (message.getMessage().equals("getntpoffset")) {
                // These names are requests the watch sends itself; messages with them are ignored
                // here.
                Log.d(PROGRAM, "Ignoring message getntpoffset NOT for me...");
            } else if (message.getMessage().equals("sendcoordinates")) {
                Log.d(PROGRAM, "Ignoring message sendcoordinates NOT for me...");
            } else if (message.getMessage().equals("getowmdata")) {
                Log.d(PROGRAM, "Ignoring message getowmdata NOT for me...");
            } else if (message.getMessage().equals("getdwddata")) {
                Log.d(PROGRAM, "Ignoring message getdwddata NOT for me...");
            } else if (message.getMessage().equals("getconfig")) {
                Log.d(PROGRAM, "Ignoring message getconfig NOT for me...");
            } else if (message.getMessage().equals(PROGRAM)) {
                // A message named after the program is treated as a broadcast and ignored.
                Log.d(PROGRAM, "Ignoring broadcast message");
            } else {
                // Unknown names are only logged.
                Log.d(PROGRAM, "Invalid message from mobile phone: [" + message.getMessage() + "]");
            }

            // If display is off, disconnect
            if(!isVisible) {
                // Proxy requests connect the client while the screen is off; it is disconnected
                // after the reply to save power.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    Log.d(PROGRAM, "Display is OFF. Disconnecting from API");
                    googleApiClient.disconnect();
                }
            }
        }

        /**
         * Updates the position, sun and twilight times only when latitude, longitude or altitude
         * differs from the stored value; the first valid fix also arms a weather check 2 s later.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Exact floating-point comparison: any change in any of the three values triggers
                // a recalculation.
                if ((PilotWatch.currentLongitude != location.getLongitude()) || (PilotWatch.currentLatitude != location.getLatitude()) || (PilotWatch.currentAltitude != location.getAltitude())) {
                    PilotWatch.currentLatitude = location.getLatitude();
                    PilotWatch.currentLongitude = location.getLongitude();
                    PilotWatch.currentAltitude = location.getAltitude();

                    // Normal
                    SunriseSunset mSunriseSunset = new SunriseSunset(PilotWatch.currentLatitude, PilotWatch.currentLongitude, new Date(), TimeZone.getTimeZone("UTC"));
                    PilotWatch.currentSR = mSunriseSunset.getSunrise();
                    PilotWatch.currentSS = mSunriseSunset.getSunset();

                    // Twilight, 6 degrees
                    mSunriseSunset = new SunriseSunset(PilotWatch.currentLatitude, PilotWatch.currentLongitude, new Date(), TimeZone.getTimeZone("UTC"), 96.0);
                    PilotWatch.currentStartTwilight = mSunriseSunset.getSunrise();
                    PilotWatch.currentEndTwilight = mSunriseSunset.getSunset();

                    Log.d(PROGRAM, "Latitude : " + location.getLatitude() + "\nLongitude : " + location.getLongitude() + "\nAltitude: " + location.getAltitude());
                    // Only the first fix triggers the early check; later moves wait for the
                    // regular schedule.
                    if (hasValidCoordinates == false) {
                        Log.v(PROGRAM, "Got first valid coordinates. Scheduling weather check");
                        alarmManager.cancel(weatherUpdatePendingIntent);
                        // Replaces the 5-second polling that doWeatherUpdate runs while there are
                        // no coordinates.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 2000L, weatherUpdatePendingIntent);
                    }
                    hasValidCoordinates = true;
                }
            }
        }

        /**
         * Fetches the weather JSON directly on a background thread, stores it or an error text in
         * the engine fields, and arms the next weather alarm according to the result.
         */
        class RetrieveWeatherTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... strings) {
                byte[] buffer = new byte[1024];
                byte[] output = new byte[10240];
                int offset = 0;
                String html = "";
                Log.v(PROGRAM, "WEATHER: Start background task");
                try {
                    // The URL comes from a string resource formatted with latitude, longitude and
                    // the API key.
                    InputStream in = new URL(String.format(getString(R.string.OPENWEATHERMAP_URL), PilotWatch.currentLatitude, PilotWatch.currentLongitude, PilotWatch.OPENWEATHERMAP_APIKEY)).openConnection().getInputStream();
                    BufferedInputStream inputStream = new BufferedInputStream(in);
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = 0;
                    }
                    for (int i = 0; i < output.length; i++) {
                        output[i] = 0;
                    }

                    int bytesRead = 0;
                    // Copies each chunk of up to 1024 bytes into output at a running offset,
                    // collecting the whole response body.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        for (int i = 0; i < bytesRead; i++) {
                            output[offset] = buffer[i];
                            offset++;
                        }
                    }
                    html = new String(output);
                    inputStream.close();
                    in.close();

                    if (html.isEmpty()) {
                        weatherError = getString(R.string.WEATHER_ERR_NOANSWER);
                    }
                    // Decode the weather JSON
                    Log.d(PROGRAM, "JSON raw data:\n"+html);
                    // Replaces the stored data only when parsing succeeds; on an exception the
                    // previous weatherData stays.
                    weatherData = new JSONObject(html);
                    weatherError = null;
                    // The receive time drives the age shown on the main screen.
                    PilotWatch.this.lastWeatherMessage = getCurrentTimeMillis();
                } catch (IOException e) {
                    Log.v(PROGRAM, "Unable to update weather:\n" + e.toString());
                    weatherError = "Unable to get weather data:\n" + e.toString();
                } catch (JSONException e) {
                    Log.v(PROGRAM, "Unable to update weather:\n" + e.toString());
                    weatherError = "Unable to decode weather data:\n" + e.toString();
                }
                // weatherData is null only when no fetch has ever succeeded or coordinates were
                // rejected; a failed refresh that still has older data takes the other branch and
                // keeps the regular schedule.
                if(weatherData == null) {
                    // Try again, but only in 1 second
                    Log.v(PROGRAM, "WEATHER: No valid data, retrying in 1 second");
                    // Tight 1-second retry until the first data arrives.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 1000L, weatherUpdatePendingIntent);
                } else {
                    // Check if it has valid coordinates
                    try {
                        JSONObject coord = weatherData.getJSONObject("coord");
                        // Compares the string forms of both coordinates with "0" and treats a
                        // response at 0/0 as not yet located.
                        if (coord.getString("lat").equals("0") && coord.getString("lon").equals("0")) {
                            Log.v(PROGRAM, "WEATHER: No valid coordinates, retrying in 5 second");
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentTimeMillis() + 5000L, weatherUpdatePendingIntent);
                            // Discarding the data makes the main screen show the error icon until
                            // the 5-second retry succeeds.
                            weatherData = null;
                        }

                    } catch (JSONException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Log.e(PROGRAM, "WEATHER: Unable to decode data:\n" + errors.toString());
                    }
                    // setExact with the same PendingIntent replaces the alarm set by
                    // doWeatherUpdate, so the next check counts from the end of this fetch.
                    if(weatherData != null) {
                        // Schedule next CHECK
                        Log.v(PROGRAM, "WEATHER: Got valid data. Scheduling next check");
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextWeatherUpdateTime(), weatherUpdatePendingIntent);
                    }
                }
                Log.v(PROGRAM, "WEATHER: End of background task");
                return null;
            }
        }

        /**
         * Builds the list of nearest stations with reports on a background thread: loads the
         * station list and the current report lines (from app assets on an emulator, from the
         * network otherwise), then inserts stations within the radius into dwdData sorted by
         * distance. endOfDWDWork is set at the end on every path.
         */
        class RetrieveDWDTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... strings) {
                BufferedReader inputStream;
                InputStream in;

                Calendar calendarAux = java.util.Calendar.getInstance();
                // UTC calendar used for the hour in the report-cycle URL and for the year and
                // month of each report timestamp.
                calendarAux.setTimeZone(TimeZone.getTimeZone("UTC"));
                Log.v(PROGRAM, "DWD: Start background task");

                // The current position as a Location, so distanceTo can measure metres to each
                // station.
                Location myHome = new Location(LocationManager.NETWORK_PROVIDER);
                myHome.setLatitude(PilotWatch.currentLatitude);
                myHome.setLongitude(PilotWatch.currentLongitude);
                dwdMessage = getString(R.string.DWD_GETTINGDATA);

                // Fresh maps on every run, so stations from an earlier run do not mix in.
                metarStationCoordinates = new HashMap<String, Location>();
                metarStationData = new HashMap<String, String>();
                metarStationNames = new HashMap<String, String>();

                String currentLine;
                String currentStationID;
                Location locationAux;
                String[] lineData = { };
                String[] coordinates = { };
                // If running in emulator, get data from the app assets
                if(isEmulator()) {
                    // On an emulator both files come from the app assets instead of the network.
                    Log.v(PROGRAM, "DWD: Running on emulator. Getting static test data");
                    try {
                        dwdMessage = getString(R.string.DWD_GETTINGDATA);
                        // Report lines are keyed by their first four characters, the station id.
                        inputStream = new BufferedReader(new InputStreamReader(getAssets().open("20Z.TXT")));
                        Log.d(PROGRAM, "Reading file 20Z.TXT");
                        while ((currentLine = inputStream.readLine()) != null) {
                            // Empty lines and lines of exactly 16 characters are skipped.
                            if (!currentLine.isEmpty() && !(currentLine.length() == 16)) {
                                // A later line with the same id overwrites an earlier one.
                                metarStationData.put(currentLine.substring(0, 4), currentLine);
                            }
                        }
                        inputStream.close();

                        // Read and decode station list
                        inputStream = new BufferedReader(new InputStreamReader(getAssets().open("nsd_cccc.txt")));
                        Log.d(PROGRAM, "Reading file nsd_cccc.txt");
                        while ((currentLine = inputStream.readLine()) != null) {
                            if (!currentLine.isEmpty() && !(currentLine.length() == 16)) {
                                locationAux = new Location(LocationManager.NETWORK_PROVIDER);
                                // Fields are separated by ";": index 0 is the station id, index 3
                                // its name, and the coordinates follow at index 6 or 7.
                                lineData = currentLine.split(";");
                                currentStationID = lineData[0];
                                int idxCoordinate = -1;
                                // When field 6 holds three characters or fewer, the coordinate
                                // pair is taken from fields 7 and 8 instead of 6 and 7.
                                if (lineData[6].length() > 3) {
                                    idxCoordinate = 6;
                                } else {
                                    idxCoordinate = 7;
                                }
                                // Drops the trailing hemisphere letter and splits on "-": "51-08N"
                                // yields "51" and "08".
                                coordinates = lineData[idxCoordinate].substring(0, lineData[idxCoordinate].length() - 1).split("-");
                                // Degrees plus minutes / 60: 51 + 8 / 60 = 51.1333; a third part
                                // after another "-" is ignored.
                                locationAux.setLatitude(Double.parseDouble(coordinates[0]) + Double.parseDouble(coordinates[1]) / 60);
                                // A trailing S makes the latitude negative, as a trailing W does
                                // for the longitude below.
                                if (lineData[idxCoordinate].endsWith("S")) {
                                    locationAux.setLatitude(locationAux.getLatitude() * -1.0);
                                }

                                // Longitude uses the field after the latitude, decoded the same
                                // way.
                                coordinates = lineData[idxCoordinate + 1].substring(0, lineData[idxCoordinate + 1].length() - 1).split("-");
                                locationAux.setLongitude(Double.parseDouble(coordinates[0]) + Double.parseDouble(coordinates[1]) / 60);
                                if (lineData[idxCoordinate + 1].endsWith("W")) {
                                    locationAux.setLongitude(locationAux.getLongitude() * -1.0);
                                }

                                // Station ids key both the coordinate and the name maps.
                                metarStationCoordinates.put(currentStationID, locationAux);
                                metarStationNames.put(currentStationID, lineData[3]);
                            }
                        }
                        inputStream.close();
                    } catch (IOException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Log.e(PROGRAM, errors.toString());
                    }
                } else {
                    try {
                        // Getting list of stations...
                        Log.d(PROGRAM, "Connecting to NOAA");
                        in = new URL(getString(R.string.NOAA_STATIONLIST)).openConnection().getInputStream();
                        // Same station-list parsing as the emulator branch, read from the network.
                        inputStream = new BufferedReader(new InputStreamReader(in));
                        while ((currentLine = inputStream.readLine()) != null) {
                            if (!currentLine.isEmpty() && !(currentLine.length() == 16)) {
                                locationAux = new Location(LocationManager.NETWORK_PROVIDER);
                                lineData = currentLine.split(";");
                                currentStationID = lineData[0];
                                int idxCoordinate = -1;
                                if (lineData[6].length() > 3) {
                                    idxCoordinate = 6;
                                } else {
                                    idxCoordinate = 7;
                                }
                                coordinates = lineData[idxCoordinate].substring(0, lineData[idxCoordinate].length() - 1).split("-");
                                locationAux.setLatitude(Double.parseDouble(coordinates[0]) + Double.parseDouble(coordinates[1]) / 60);
                                if (lineData[idxCoordinate].endsWith("S")) {
                                    locationAux.setLatitude(locationAux.getLatitude() * -1.0);
                                }

                                coordinates = lineData[idxCoordinate + 1].substring(0, lineData[idxCoordinate + 1].length() - 1).split("-");
                                locationAux.setLongitude(Double.parseDouble(coordinates[0]) + Double.parseDouble(coordinates[1]) / 60);
                                if (lineData[idxCoordinate + 1].endsWith("W")) {
                                    locationAux.setLongitude(locationAux.getLongitude() * -1.0);
                                }

                                metarStationCoordinates.put(currentStationID, locationAux);
                                metarStationNames.put(currentStationID, lineData[3]);
                            }
                        }
                        inputStream.close();
                        in.close();

                        // Get METAR info
                        in = new URL(String.format(getString(R.string.NOAA_CYCLES), calendarAux.get(Calendar.HOUR_OF_DAY))).openConnection().getInputStream();
                        // The report file for the current UTC hour is parsed like the asset file:
                        // lines keyed by their first four characters.
                        inputStream = new BufferedReader(new InputStreamReader(in));
                        while ((currentLine = inputStream.readLine()) != null) {
                            if (!currentLine.isEmpty() && !(currentLine.length() == 16)) {
                                // Each station keeps only the last line for its id in this file.
                                metarStationData.put(currentLine.substring(0, 4), currentLine);
                            }
                        }
                        inputStream.close();
                        in.close();

                        // An empty station list or report set replaces the status text with the
                        // error string.
                        if((metarStationCoordinates.size() == 0) || (metarStationData.size() == 0)) {
                            Log.d(PROGRAM, "Unable to get data");
                            dwdMessage = getString(R.string.DWD_ERROR_LOGIN);
                        }
                    } catch (IOException | RuntimeException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Log.e(PROGRAM, errors.toString());
                    }
                }
                // Matching runs only when both sources produced data; otherwise dwdData keeps its
                // earlier contents.
                if((metarStationData.size() != 0) && (metarStationCoordinates.size() != 0)) {
                    try {
                        Log.v(PROGRAM, "DWD: Searching aerodromes");
                        // The count restarts at zero, so older records beyond the new ones are no
                        // longer shown.
                        dwdDataCount = 0;
                        for (Map.Entry<String, Location> entry : metarStationCoordinates.entrySet()) {
                            String theStation = entry.getKey();
                            Location theLocation = entry.getValue();
                            String theData = metarStationData.get(theStation);
                            // Filter by distance, skipping stations without a report in the cycle
                            if(theData != null && theLocation.distanceTo(myHome) < (PilotWatch.DWD_RADIUS_KM*1000)) {
                                // A station qualifies only when it has a report line and lies
                                // within DWD_RADIUS_KM * 1000 metres.
                                Log.d(PROGRAM, String.format("Found station: %s (%.2f km)", theStation, theLocation.distanceTo(myHome)/1000));
                                // Find the insert position, sorted by distance
                                int insertPos = -1;
                                // Scans from the last record to the first and keeps the lowest
                                // index whose distance exceeds the new station's, the first record
                                // that is farther away; when none is farther, the position stays
                                // -1.
                                for(int i=dwdDataCount - 1; i >= 0; i--) {
                                    if((theLocation.distanceTo(myHome) < dwdData[i].distance)) {
                                        insertPos = i;
                                    }
                                }
                                if(insertPos != -1) {
                                    // Need to move records
                                    for(int j = dwdDataCount; j > insertPos; j--) {
                                        // Shifts records one slot to the right from the end down
                                        // to the insert position. With distances [10, 20, 30] and
                                        // a new 15, the position is 1 and the array becomes [10,
                                        // 15, 20], with 30 moved into the spare slot.
                                        dwdData[j].timestamp = dwdData[j-1].timestamp;
                                        dwdData[j].distance = dwdData[j-1].distance;
                                        dwdData[j].type = dwdData[j-1].type;
                                        dwdData[j].station = dwdData[j-1].station;
                                        dwdData[j].stationId = dwdData[j-1].stationId;
                                        dwdData[j].telegram = dwdData[j-1].telegram;
                                    }
                                }
                                // A station farther than all records goes after the last one; when
                                // the list is full that is the spare slot, which is not counted,
                                // so the station is effectively dropped.
                                if(insertPos == -1) {
                                    insertPos = dwdDataCount; // Last position
                                }
                                // The count stops at DWD_MAX_MESSAGES, so only the nearest
                                // stations remain visible.
                                if(dwdDataCount < PilotWatch.DWD_MAX_MESSAGES) {
                                    dwdDataCount++;
                                }
                                // Timestamp text: the current UTC year and month followed by the
                                // characters at positions 5 to 10 of the report line, taken as
                                // three two-character fields.
                                String reportDT = String.format("%4d%02d%s%s%s", calendarAux.get(Calendar.YEAR), (calendarAux.get(Calendar.MONTH) + 1), theData.substring(5, 7), theData.substring(7, 9), theData.substring(9, 11));
                                // The report time is given to setData as text, together with the
                                // distance in metres, type, id, name and the full report line.
                                dwdData[insertPos].setData(reportDT, theLocation.distanceTo(myHome), MESSAGETYPE.METAR, theStation, metarStationNames.get(theStation), theData);
                            }
                        }
                        for(int i = 0; i < dwdDataCount; i++) {
                            Log.d(PROGRAM, String.format("Station: [%s %s] - Dist: [%.2f km] [%s] [%s]", dwdData[i].stationId, dwdData[i].station, dwdData[i].distance/1000, dwdData[i].timestamp, dwdData[i].telegram));
                        }
                    } catch (Exception ex) {
                        StringWriter errors = new StringWriter();
                        ex.printStackTrace(new PrintWriter(errors));
                        Log.e(PROGRAM, errors.toString());
                    }
                }
                // Finished
                endOfDWDWork = true;
                // endOfDWDWork was set just before this line on every path, including failures, so
                // the screen leaves its waiting state.
                Log.v(PROGRAM, "DWD: End of background task");
                return null;
            }
        }

        /**
         * Asks NTP_SERVER for the clock offset over UDP on a background thread; on success it
         * stores the offset, marks the sync as done and re-arms the hourly chime. Any exception is
         * only logged, and ntpSyncOK stays false.
         */
        class SyncNTPTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... strings) {
                try {
                    Log.d(PROGRAM, "Sending request to " + PilotWatch.NTP_SERVER);
                    // A new client is used for each sync.
                    NTPUDPClient timeClient = new NTPUDPClient();
                    // A 10-second timeout bounds how long the background thread can wait for an
                    // answer.
                    timeClient.setDefaultTimeout(10000);
                    InetAddress inetAddress = InetAddress.getByName(PilotWatch.NTP_SERVER);
                    TimeInfo timeInfo;
                    // The socket is closed even when the request throws.
                    try {
                        timeInfo = timeClient.getTime(inetAddress);
                    } finally {
                        // Closed before computeDetails, which works only on the received packet.
                        timeClient.close();
                    }
                    // computeDetails must run before getOffset can return a value.
                    timeInfo.computeDetails();
                    // A null offset means the answer was unusable, and nothing changes.
                    if (timeInfo.getOffset() != null) {
                        // Offset in milliseconds, applied by getCurrentTimeMillis from the next
                        // read on.
                        ntpOffset = timeInfo.getOffset();
                        Log.d(PROGRAM, String.format("Got answer. Offset is %d", ntpOffset));

                        PilotWatch.this.ntpSyncOK = true;
                        PilotWatch.this.lastNTPSync = System.currentTimeMillis();
                        // The hourly alarm time depends on ntpOffset, so it is recomputed after
                        // every successful sync.
                        alarmManager.cancel(hourlyChimePendingIntent);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getNextHourMS(), hourlyChimePendingIntent);
                    }
                } catch (Exception ex) {
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    Log.e(PROGRAM, errors.toString());
                }
                return null;
            }
        }

        /**
         * Runs the Fitness history query off the main thread and stores the result in
         * stepsSinceMidnight.
         */
        private class DailyStepsTask extends AsyncTask<Void, Void, Void> {
            /**
             * Asynchronously retrieving daily step totals from the Google Fit History API
             */
            @Override
            protected Void doInBackground(Void... voids) {
                Log.d(PROGRAM, "Getting daily steps");
                // Blocks this background thread for up to 30 seconds waiting for today's step
                // total.
                DailyTotalResult result = Fitness.HistoryApi.readDailyTotal(googleApiClient, DataType.TYPE_STEP_COUNT_DELTA).await(30, TimeUnit.SECONDS);
                if (result.getStatus().isSuccess()) {
                    DataSet totalSet = result.getTotal();
                    // An empty data set means no steps recorded today, so 0; on failure the
                    // previous value, possibly the 12345 placeholder, stays.
                    stepsSinceMidnight = totalSet.isEmpty()
                            ? 0
                            : totalSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                } else {
                    Log.w(PROGRAM, "There was a problem getting the step count [" + result.getStatus().toString() + "] [" + result.getStatus().getStatusMessage() + "]");
                }
                Log.i(PROGRAM, "Total steps since midnight: " + stepsSinceMidnight);
                return null;
            }
        }

        /**
         * Background thread that sends one PilotMessage, as XML bytes, to every connected node on
         * the given path; waiting for the tasks here keeps that wait off the main thread.
         */
        class SendMessage extends Thread {
            String path;
            PilotMessage message;

            SendMessage(String path, PilotMessage message) {
                this.path = path;
                this.message = message;
            }

            public void run() {
                // Asks for the nodes connected right now; with none, nothing is sent and nothing
                // is logged as an error.
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                try {
                    // Blocks this thread until the node list is available.
                    List<Node> nodes = Tasks.await(nodeListTask);
                    for (Node node : nodes) {
                        Log.d(PROGRAM, "Sending message to: [" + node.getDisplayName() + "] [" + node.getId() + "]");
                        // The XML text is encoded with the platform default charset.
                        Task<Integer> sendMessageTask = Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), path, message.toXMLString().getBytes());
                        try {
                            // A failure for one node is logged and the loop continues with the
                            // next node.
                            Tasks.await(sendMessageTask);
                        } catch (ExecutionException e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            Log.e(PROGRAM, errors.toString());
                        } catch (InterruptedException e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            Log.e(PROGRAM, errors.toString());
                        }
                    }
                } catch (ExecutionException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Log.e(PROGRAM, errors.toString());
                } catch (InterruptedException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Log.e(PROGRAM, errors.toString());
                }
            }
        }

        /**
         * Receives phone messages relayed as local broadcasts, decodes the XML in the
         * "messagedata" extra and hands the result to manageMessages.
         */
        public class Receiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(PROGRAM, "onReceive");
                // The whole message arrives as one XML string and is turned back into a
                // PilotMessage here.
                PilotMessage theMessage = PilotMessage.fromXMLString(intent.getStringExtra("messagedata"));
                Log.d(PROGRAM, "MESSAGE: [" + theMessage.getMessage() + "]");
                Log.d(PROGRAM, String.format("TIMESTAMP: [%d]", theMessage.getLong("MESSAGE_TIMESTAMP")));
                // Runs on the main thread, like the alarm handlers, so all handlers touch the
                // engine fields from one thread.
                manageMessages(theMessage);
            }
        }
    }

    /**
     * Static handler holding only a weak reference, so the message queue never keeps a destroyed
     * engine in memory.
     */
    private static class EngineHandler extends Handler {
        /**
         * Cleared by the garbage collector once the engine is gone.
         */
        private final WeakReference<PilotWatch.Engine> mWeakReference;

        public EngineHandler(PilotWatch.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference drops the message, which also ends the tick chain.
            PilotWatch.Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case PilotWatch.MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }
}
