/*
 * Phone-side background service that answers requests arriving as local ACTION_SEND broadcasts and
 * replies through the Wearable message API. Receiver parses each message and queues it on the
 * single worker thread, where manageMessages dispatches on the command text to fetch
 * OpenWeatherMap JSON, nearby METAR reports or an NTP offset. Each answer is sent to every
 * connected node under "/pilotwatch" by a new SendMessage thread. Connectivity callbacks drive the
 * Google API client and, 30 seconds after the network returns, ask the watch for coordinates. A
 * failed weather fetch caches its coordinates in cacheLat/cacheLng and is retried by an alarm
 * after 60 seconds.
 */
package de.ralvavo.pilotwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class PilotWatchService extends Service implements GoogleApiClient.ConnectionCallbacks,
      GoogleApiClient.OnConnectionFailedListener, NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Host name that getNTPOffset resolves on every call before sending its request.
     */
    private static String NTP_SERVER = "pool.ntp.org";
    /**
     * Number of nearest stations getDWDData keeps and manageMessages sends; the result array has
     * one spare slot beyond this.
     */
    private static int DWD_MAX_MESSAGES = 3;
    /**
     * Null until the first initGoogleClient call, which builds it once and reuses it afterwards.
     */
    private GoogleApiClient googleClient = null;
    private IBinder sBinder = new ServiceBinder();
    /**
     * Set to true as soon as connect() is requested, not when onConnected fires; only
     * networkUnavailable clears it, which makes the next initGoogleClient call connect again.
     */
    private boolean googleApiConnected = false;
    private NetworkStateReceiver networkStateReceiver;
    private AlarmManager alarmManager;
    /**
     * Coordinates of the last weather fetch that failed; the WEATHER_UPDATE alarm retries with
     * them. They hold 0.0 until such a failure stores them.
     */
    private double cacheLat, cacheLng;
    /**
     * Response buffer that the getWeatherJSON thread appends to and the caller reads after join.
     */
    private String json;
    /**
     * Assigned in onCreate; every method that reads preferences runs after that.
     */
    private static SharedPreferences prefs;
    /**
     * Phone receipt time minus the watch's MESSAGE_TIMESTAMP. Written for each incoming message on
     * the worker thread and read by the getntpoffset branch.
     */
    private long watchTimeDifference;
    private PendingIntent weatherUpdatePendingIntent, getCoordinatesAfterNetworkAvailable;
    /**
     * False until the first networkAvailable call and again after networkUnavailable, so the
     * coordinate request is scheduled only when going from offline to online.
     */
    private boolean isNetworkAvaible;
    private Receiver messageReceiver;
    // The watch's requests are answered here, one at a time, because the downloads block until done.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public PilotWatchService() {
    }

    /**
     * Thread that delivers one PilotMessage, serialised as XML bytes, to every node connected at
     * that moment, awaiting each send in turn. If no node is connected, nothing is sent.
     */
    class SendMessage extends Thread {
        String path;
        PilotMessage message;

        // Constructor to send a message to the data-layer
        SendMessage(String p, PilotMessage m) {
            path = p;
            message = m;
        }

        public void run() {
            Task<List<Node>> nodeListTask =
                    Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
            try {
                // Block on a task and get the result synchronously (because this is on a background
                // thread).
                List<Node> nodes = Tasks.await(nodeListTask);

                for (Node node : nodes) {
                    Log.d("PilotWatch", "Sending message to: ["+node.getDisplayName()+"] ["+node.getId()+"]");

                    // The message is serialised again for each node, with the platform default
                    // charset from getBytes().
                    Task<Integer> sendMessageTask =
                            Wearable.getMessageClient(PilotWatchService.this)
                                    .sendMessage(node.getId(), path, message.toXMLString().getBytes());

                    try {
                        // Block on a task and get the result synchronously (because this is on a background
                        // thread).
                        Tasks.await(sendMessageTask);

                    } catch (ExecutionException exception) {
                        StringWriter errors = new StringWriter();
                        exception.printStackTrace(new PrintWriter(errors));
                        Log.e("PilotWatch", errors.toString());

                    } catch (InterruptedException exception) {
                        StringWriter errors = new StringWriter();
                        exception.printStackTrace(new PrintWriter(errors));
                        Log.e("PilotWatch", errors.toString());
                    }
                }

            } catch (ExecutionException exception) {
                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                Log.e("PilotWatch", errors.toString());

            } catch (InterruptedException exception) {
                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                Log.e("PilotWatch", errors.toString());
            }
        }
    }

    /**
     * Gives a component bound in the same process a direct reference to this service, so it can
     * call public methods such as sendConfigurationToWearable.
     */
    public class ServiceBinder extends Binder {
        public PilotWatchService getServerInstance() {
            return PilotWatchService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }

    @Override
    public void networkAvailable() {
        Log.d("PilotWatch", "Network is available");
        initGoogleClient();
        if (!isNetworkAvaible) {
            isNetworkAvaible = true;
            Log.d("PilotWatch", "Waiting 30 seconds and get coordinates from SmartWatch");
            // Cancelling first keeps at most one coordinate alarm pending. For example, coming
            // online at time T fires "getcoordinates" at T + 30 s.
            alarmManager.cancel(getCoordinatesAfterNetworkAvailable);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, getCoordinatesAfterNetworkAvailable);
        } else {
            Log.d("PilotWatch", "Not disconnected, don't ask for coordinates");
        }
    }

    @Override
    public void networkUnavailable() {
        Log.d("PilotWatch", "Network is NOT available");
        if (googleClient != null) {
            if (googleClient.isConnected()) {
                googleClient.disconnect();
            }
        }
        googleApiConnected = false;
        isNetworkAvaible = false;
    }


    private void initGoogleClient() {
        // The client is built only once. Later calls connect only if no connect was requested
        // since the last networkUnavailable. The connection outcome reaches the callbacks below,
        // which only log it.
        if (googleClient == null) {
            Log.v("PilotWatch", "Initialising Google API Client");
            googleClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (googleClient != null) {
                Log.v("PilotWatch", "Google API Client initialised");
                googleClient.connect();
                googleApiConnected = true;
            } else {
                Log.v("PilotWatch", "Unable to initialise Google API Client");
            }
        } else {
            if (!googleApiConnected) {
                Log.v("PilotWatch", "Connecting to Google API Client");
                googleClient.connect();
                googleApiConnected = true;
            }
        }
    }


    // Send a message to a wearable
    public void sendCommandToWearable(String command) {
        // Fire-and-forget: the command is wrapped with the current time and handed to a new
        // thread, so this returns before delivery.
        Log.v("PilotWatch", "Sending command to wearable: '" + command + "'");
        initGoogleClient();
        PilotMessage cmd = new PilotMessage(command);
        cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
        Thread t = new SendMessage("/pilotwatch", cmd);
        t.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PilotWatch", "Starting background service");

        initGoogleClient();

        Log.d("PilotWatch", String.format("System is %s", isOnline() ? "online":"offline"));

        // START_STICKY asks the system to recreate the service after it has been killed for
        // memory.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Connectivity, alarm, preference and message-broadcast wiring is set up here and undone
        // in onDestroy. The alarm manager and both pending intents created below are used by
        // networkAvailable and AlarmReceiver.
        isNetworkAvaible = false;
        Log.d("PilotWatch", "onCreate service");

        super.onCreate();

        initGoogleClient();
        Log.d("PilotWatch", "Starting Network state receiver");
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // init alarmManager
        Log.v("PilotWatch", "Creating alarm manager");
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Log.v("PilotWatch", "Creating weather update alarm");
        Intent weatherUpdateIntent = new Intent("de.ralvavo.pilotwatch.WEATHER_UPDATE");
        // Both pending intents use request code 2, yet their actions differ, so they are distinct
        // PendingIntents. FLAG_UPDATE_CURRENT reuses an existing one with the same action.
        weatherUpdatePendingIntent = PendingIntent.getBroadcast(this, 2, weatherUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent getCoordnatesIntent = new Intent("de.ralvavo.pilotwatch.GET_COORDINATES_AFTER_NETWORK_AVAILABLE");
        getCoordinatesAfterNetworkAvailable = PendingIntent.getBroadcast(this, 2, getCoordnatesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One receiver is registered under two filters, one per action. The single
        // unregisterReceiver call in onDestroy removes both.
        this.registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.pilotwatch.WEATHER_UPDATE"));
        this.registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.pilotwatch.GET_COORDINATES_AFTER_NETWORK_AVAILABLE"));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are written only when no preference exists at all, in practice on first run;
        // any stored key prevents this. NTP_SYNC_FREQUENCY is 45 * 1000 * 60 = 2,700,000 ms, i.e.
        // 45 minutes. commit() writes synchronously.
        if (prefs.getAll().isEmpty()) {
            Log.d("PilotWatch", "No preferences found. Setting default");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("HOURLY_VIBRATE", true);
            editor.putBoolean("HOURLY_BEEP", true);
            editor.putInt("WEATHER_UPDATE_FREQ", 30);
            editor.putFloat("STEP_LENGTH", 0.7f);
            editor.putInt("DWD_RADIUS_KM", 50);
            editor.putBoolean("SYNC_WITH_NTP", true);
            editor.putLong("NTP_SYNC_FREQUENCY", 45 * 1000 * 60);
            editor.commit();
        }


        Log.d("PilotWatch", "Initializing message handler");
        // Registriere dich beim BoadcastManager
        final IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        // Only local broadcasts inside this app reach Receiver. It reads the XML payload from
        // their "messagedata" extra.
        messageReceiver = new Receiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                messageFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reverses the registrations from onCreate. shutdown() lets queued worker tasks finish but
        // rejects new ones, so later alarms or messages can no longer be queued.
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
        this.unregisterReceiver(AlarmReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        alarmManager.cancel(weatherUpdatePendingIntent);
        alarmManager.cancel(getCoordinatesAfterNetworkAvailable);
        worker.shutdown();
    }


    // AlarmManager interval
    private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v("PilotWatch", String.format("ALARM ID: %s", intent.getAction()));

            if (intent.getAction().equals("de.ralvavo.pilotwatch.WEATHER_UPDATE")) {
                // Uses the coordinates cached by the last failed fetch, not coordinates from the
                // watch.
                worker.execute(() -> sendOWMWeather(cacheLat, cacheLng));
            } else if (intent.getAction().equals("de.ralvavo.pilotwatch.GET_COORDINATES_AFTER_NETWORK_AVAILABLE")) {
                // Cancels the alarm that just fired, so it cannot be delivered twice.
                alarmManager.cancel(getCoordinatesAfterNetworkAvailable);
                Log.d("PilotWatch", "Getting coordinates from SmartWatch after network available");
                sendCommandToWearable("getcoordinates");
            }

        }
    };


    /**
     * Blocks the caller until the worker finishes. Returns the NTP offset in
     * milliseconds, or 0 when the request fails or the wait is interrupted.
     */
    public long getNTPOffset() {
        // An array, because the anonymous thread can only capture effectively final locals. ret[0]
        // holds the offset.
        final long[] ret = {0};
        // Runs on its own thread rather than on worker. getNTPOffset is called from a worker task,
        // and that task waiting for another task on the same single thread would never finish.
        Thread th = new Thread() {
            public void run() {
                try  {
                    Log.d("PilotWatch", "Sending request to " + NTP_SERVER);
                    NTPUDPClient client = new NTPUDPClient();
                    // We want to timeout if a response takes longer than 10 seconds
                    client.setDefaultTimeout(10000);

                    // The pool name is resolved on each call, so a lookup failure ends up in the
                    // catch below and leaves the offset at 0.
                    InetAddress inetAddress = InetAddress.getByName(NTP_SERVER);
                    TimeInfo timeInfo;
                    try {
                        timeInfo = client.getTime(inetAddress);
                    } finally {
                        // Closing in finally releases the UDP socket even when getTime throws or
                        // times out.
                        client.close();
                    }
                    // computeDetails must run before getOffset; it derives the offset from the
                    // four request and response timestamps as ((t2 − t1) + (t3 − t4)) / 2. For
                    // example, t1 = 1000, t2 = 1600, t3 = 1610, t4 = 1030 gives (600 + 580) / 2 =
                    // 590 ms, meaning the local clock is 590 ms behind the server.
                    timeInfo.computeDetails();
                    // When no offset could be computed, ret[0] stays 0. The caller cannot tell
                    // this apart from a perfectly synchronised clock.
                    if (timeInfo.getOffset() != null) {
                        ret[0] = timeInfo.getOffset();
                        Log.d("PilotWatch", String.format("Got answer. Offset is %d", ret[0]));
                    }
                }
                catch (Exception exception) {
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    Log.e("PilotWatch", errors.toString());
                }

            }
        };

        th.start();

        try {
            // Waits for the worker to end, which also makes ret[0] visible here.
            th.join();

            return(ret[0]);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }


        return(0);
    }


    // To be run outside the main thread
    public DWDData[] getDWDData(final double latitude, final double longitude, int distance) {
        // Downloads the station list and the current METAR cycle, then keeps up to
        // DWD_MAX_MESSAGES stations within distance km that have a report, ordered nearest first.
        // Blocks the caller until both downloads end.
        final DWDData[] datas;
        final HashMap<String, Location> metarStationCoordinates;
        final HashMap<String, String> metarStationData;
        final HashMap<String, String> metarStationNames;
        // The UTC hour selects the cycle file. The UTC year and month prefix each report's day and
        // time.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));


        final Location airportCoordinates = new Location("network");
        airportCoordinates.setLatitude(latitude);
        airportCoordinates.setLongitude(longitude);

        // Initialize data structures
        datas = new DWDData[DWD_MAX_MESSAGES + 1];
        for (int i = 0; i < DWD_MAX_MESSAGES + 1; i++) {
            datas[i] = new DWDData();
        }




        Log.d("PilotWatch", "getDWDData");

        // Get Stationlist and weather data from NOOA
        metarStationCoordinates = new HashMap();
        metarStationData = new HashMap();
        metarStationNames = new HashMap();

        // Only fills the three maps, which the calling thread reads after join.
        Thread th = new Thread() {
            public void run() {
                Log.v("PilotWatch", "DWD: Start background task");
                try {
                    String line;
                    BufferedReader br;

                    Log.d("PilotWatch", "Connecting to NOAA");

                    URL url = new URL(getString(R.string.NOAA_STATIONLIST));
                    InputStream is = url.openConnection().getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    while ((line = br.readLine()) != null) {
                        // Skip lines not suitable
                        if (line.isEmpty() || (line.length() == 16)) {
                            continue;
                        }

                        Location k = new Location("network");
                        // Fields are separated by ';'. s[0] is the key and s[3] the name. Latitude
                        // is in field 7, or in field 6 when that field is longer than three
                        // characters, and longitude follows it directly.
                        String[] s = line.split(";");
                        int idx = 7;
                        if (s[6].length() > 3) {
                            idx = 6;
                        }
                        // Drops the trailing hemisphere letter and splits degrees from minutes.
                        // Any third part after a further dash is ignored.
                        String[] s1 = s[idx].substring(0, s[idx].length() - 1).split("-");
                        // Degrees plus the minutes after the dash divided by 60. For example,
                        // "52-30N" gives 52 + 30/60 = 52.5. A trailing S or W negates the value.
                        k.setLatitude(Double.parseDouble(s1[0]) + (Double.parseDouble(s1[1]) / 60));
                        if (s[idx].endsWith("S")) {
                            k.setLatitude(k.getLatitude() * -1);
                        }
                        idx++;
                        s1 = s[idx].substring(0, s[idx].length() - 1).split("-");
                        k.setLongitude(Double.parseDouble(s1[0]) + (Double.parseDouble(s1[1]) / 60));
                        if (s[idx].endsWith("W")) {
                            k.setLongitude(k.getLongitude() * -1);
                        }

                        // Insert location into cache
                        metarStationCoordinates.put(s[0], k);
                        metarStationNames.put(s[0], s[3]);
                    }
                    br.close();
                    br = null;
                    is.close();

                    // The resource is formatted with the current UTC hour, e.g. hour 14 requests
                    // cycle 14.
                    url = new URL(String.format(getString(R.string.NOAA_CYCLES), cal.get(Calendar.HOUR_OF_DAY)));
                    is = url.openConnection().getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    while ((line = br.readLine()) != null) {
                        // Skip lines not suitable
                        if (line.isEmpty() || (line.length() == 16)) {
                            continue;
                        }
                        // Save metar data in a key-value pair
                        metarStationData.put(line.substring(0, 4), line);
                    }
                    br.close();
                    is.close();


                    if ( (metarStationCoordinates.size() == 0) || (metarStationData.size() == 0) ){
                        Log.d("PilotWatch", "Unable to get data");
                    }



                } catch (IOException | RuntimeException exception) {
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    Log.e("PilotWatch", errors.toString());

                }
            }
        };

        th.start();

        int dataCount = 0;
        try {
            // Waits for the worker to end, which also makes its maps visible here.
            th.join();

            // Matching is skipped unless both downloads produced data. The result then has only
            // fresh, empty entries.
            if ( (metarStationData.size() != 0) && (metarStationCoordinates.size() != 0) ) {
                try {
                    String metarData;
                    Location l;
                    int position;

                    Log.v("PilotWatch", "DWD: Searching aerodromes");
                    // HashMap iteration order is unspecified, so among stations at exactly equal
                    // distance the one visited first keeps the nearer slot.
                    Iterator it = metarStationCoordinates.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Location> entry = (Map.Entry) it.next();
                        final String key = entry.getKey();

                        l = entry.getValue();
                        metarData = metarStationData.get(key);

                        // We found a station near airport with a report in the cycle, save data
                        if (metarData != null && l.distanceTo(airportCoordinates) < (distance * 1000)) {
                            Log.d("PilotWatch", String.format("Found station: %s (%.2f km)", key, (l.distanceTo(airportCoordinates) / 1000)));

                            // compare the distances and set it in the correct array position
                            position = -1;
                            for (int i = (dataCount - 1); i >= 0; i--) {
                                if (l.distanceTo(airportCoordinates) < datas[i].distance) {
                                    position = i;
                                }
                            }
                            if (position != -1) {
                                // distance of actual record is smaller, so shift Airport with higher distance
                                for (int i = dataCount; i > position; i--) {
                                    datas[i].timestamp = datas[i - 1].timestamp;
                                    datas[i].distance = datas[i - 1].distance;
                                    datas[i].type = datas[i - 1].type;
                                    datas[i].station = datas[i - 1].station;
                                    datas[i].stationId = datas[i - 1].stationId;
                                    datas[i].telegram = datas[i - 1].telegram;
                                }
                            }
                            // No nearer slot: append at dataCount. When three slots are already
                            // full, this writes to the spare slot, which callers ignore.
                            if (position == -1) {
                                position = dataCount;
                            }
                            // Don't count more than DWD_MAX_MESSAGES airports
                            if (dataCount < DWD_MAX_MESSAGES) {
                                dataCount++;
                            }

                            // The day, hour and minute come from report characters 5–11. A report
                            // "ABCD 141450Z" gives day 14 at 14:50, prefixed by the current
                            // four-digit year and two-digit month.
                            String metarTime = String.format("%4d%02d%s%s%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, metarData.substring(5, 7), metarData.substring(7, 9), metarData.substring(9, 11));
                            datas[position].setData(metarTime, l.distanceTo(airportCoordinates), MESSAGETYPE.METAR, key, metarStationNames.get(key), metarData);

                        }
                    }


                    for (int x = 0; x < dataCount; x++) {
                        Log.d("PilotWatch", String.format("Station: [%s %s] - Dist: [%.2f km] [%s] [%s]", datas[x].stationId, datas[x].station, datas[x].distance / 1000, datas[x].timestamp, datas[x].telegram));
                    }


                } catch (Exception exception) {
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    Log.e("PilotWatch", errors.toString());

                }
            }

        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        // The array always has DWD_MAX_MESSAGES + 1 entries. Unfilled ones are the fresh DWDData
        // objects created above.
        return(datas);
    }




    /**
     * Blocks the caller until the worker has finished. Returns the concatenated
     * response body, "ERROR" on a URL or I/O failure, and "INVALID" only if the wait is
     * interrupted. Only one call at a time may use the shared json field.
     */
    public String getWeatherJSON(final double latitude, final double longitude, final String APIKEY) {
        Log.d("PilotWatch", "getWeatherJSON");
        Thread th = new Thread(){
            public void run(){
                try {
                    String line;

                    // The resource URL is formatted with latitude, longitude and the API key in
                    // that order.
                    URL url = new URL(String.format(getString(R.string.OPENWEATHERMAP_URL), latitude, longitude, APIKEY));

                    InputStream ins = url.openConnection().getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(ins));
                    while ((line = br.readLine()) != null) {
                        // Each line is trimmed and joined without a separator. Whitespace between
                        // JSON tokens is insignificant, so the document stays valid.
                        json = json + line.trim();
                    }
                    br.close();
                    ins.close();

                } catch (MalformedURLException exception) {
                    // Replaces anything already appended, so a partial body never reaches the
                    // caller.
                    json = "ERROR";
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    Log.e("PilotWatch", errors.toString());

                } catch (IOException exception) {
                    json = "ERROR";
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    Log.e("PilotWatch", errors.toString());
                }
            }
        };
        // Must be reset before the worker starts, because the worker appends to it.
        json = "";
        th.start();

        try {
            th.join();

            return(json);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }


        return("INVALID");
    }




    /**
     * Always ends by sending one "weatherdata" message. It carries either the fetched JSON or an
     * error object: cod 500 for invalid coordinates, 501 for a download failure, 502 for an
     * interrupted wait.
     */
    private void sendOWMWeather(double latitude, double longitude) {
        String weatherJSON;

        initGoogleClient();
        Log.d("PilotWatch", "Sending weather");
        // -200.0 in either value marks the coordinates as missing. Real latitudes and longitudes
        // never reach it, and no download is attempted.
        if ((latitude != -200.0) && (longitude != -200.0)) {
            Log.d("PilotWatch", String.format("Getting weather data for coordinates %f %f", latitude, longitude));
            // An unset API key is passed as an empty string, so the request still goes out.
            weatherJSON = getWeatherJSON(latitude, longitude, prefs.getString("OPENWEATHERMAP_APIKEY", ""));
            if (weatherJSON.equals("ERROR")) {
                cacheLat = latitude;
                cacheLng = longitude;
                Log.d("PilotWatch", "Generic error, retrying in 60 seconds...");
                // Cancelling first keeps one retry pending. A failure at T fetches again at T + 60
                // s through AlarmReceiver, repeating every minute while the fetch keeps failing.
                alarmManager.cancel(weatherUpdatePendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, weatherUpdatePendingIntent);
                weatherJSON = "{\"cod\": 501, \"error\": \"GENERIC_ERROR\"}";
            } else if (weatherJSON.equals("INVALID")) {
                cacheLat = latitude;
                cacheLng = longitude;
                Log.d("PilotWatch", "Invalid data from OpenWeatherMap, retrying in 60 seconds...");
                alarmManager.cancel(weatherUpdatePendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, weatherUpdatePendingIntent);
                weatherJSON = "{\"cod\": 502, \"error\": \"INVALID_DATA\"}";
            } else {
                // Valid data: no retry needed
                alarmManager.cancel(weatherUpdatePendingIntent);
            }

            Log.d("PilotWatch", weatherJSON);
        } else {
            Log.d("PilotWatch", "Invalid coordinates from watch");
            weatherJSON = "{\"cod\": 500, \"error\": \"INVALID_COORDINATES\"}";
        }

        PilotMessage cmd = new PilotMessage("weatherdata");
        cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
        cmd.putString("WEATHER_JSON", weatherJSON);
        Thread t = new SendMessage("/pilotwatch", cmd);
        t.start();
    }


    public void sendConfigurationToWearable() {
        // Each preference is read with the same default that onCreate writes on first run.
        // OPENWEATHERMAP_APIKEY has no such default and stays empty until stored.
        initGoogleClient();
        Log.d("PilotWatch", "Sending configuration to wearable");

        PilotMessage cmd = new PilotMessage("setconfig");
        cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
        cmd.putBoolean("HOURLY_VIBRATE", prefs.getBoolean("HOURLY_VIBRATE", true));
        cmd.putBoolean("HOURLY_BEEP", prefs.getBoolean("HOURLY_BEEP", true));
        cmd.putInt("WEATHER_UPDATE_FREQ", prefs.getInt("WEATHER_UPDATE_FREQ", 30));
        cmd.putString("OPENWEATHERMAP_APIKEY", prefs.getString("OPENWEATHERMAP_APIKEY", ""));
        cmd.putFloat("STEP_LENGTH", prefs.getFloat("STEP_LENGTH", 0.7f));
        cmd.putInt("DWD_RADIUS_KM", prefs.getInt("DWD_RADIUS_KM", 50));
        cmd.putBoolean("SYNC_WITH_NTP", prefs.getBoolean("SYNC_WITH_NTP", true));
        cmd.putLong("NTP_SYNC_FREQUENCY", prefs.getLong("NTP_SYNC_FREQUENCY", 45 * 1000 * 60));
        Thread t = new SendMessage("/pilotwatch", cmd);
        t.start();
    }



    // GoogleClient callbackfunctions
    @Override
    public void onConnected(Bundle bundle) {
        // The connection callbacks only log. googleApiConnected is not changed here, so it keeps
        // saying a connect was requested even after a failure.
        Log.d("PilotWatch", "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("PilotWatch", "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("PilotWatch", "onConnectionFailed");
    }


    public boolean isOnline() {
        Log.d("PilotWatch", "Check if device is online");
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    // Neue Nachricht vom Wearable
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Runs on the main thread. Only the parsing and the receipt time happen here, before
            // the work is queued.
            Log.d("PilotWatch", "onReceive");

            final PilotMessage message = PilotMessage.fromXMLString(intent.getStringExtra("messagedata"));
            // Taken before queuing, so time spent waiting behind earlier requests does not inflate
            // watchTimeDifference.
            final long received = System.currentTimeMillis();

            // Answered on the worker thread, so the main thread that delivers broadcasts is not
            // blocked while the answer downloads.
            worker.execute(() -> {
                // Phone time at receipt minus the watch's send time, including transfer delay. For
                // example, 1,000,500 − 1,000,000 = 500 ms. It is updated for every message before
                // manageMessages runs, so getntpoffset uses the value from its own request.
                watchTimeDifference = received - message.getLong("MESSAGE_TIMESTAMP");

                Log.d("PilotWatch", "MESSAGE: [" + message.getMessage() + "]");
                Log.d("PilotWatch", String.format("TIMESTAMP: [%d]", message.getLong("MESSAGE_TIMESTAMP")));
                manageMessages(message);
            });
        }
    }


    private void manageMessages(PilotMessage message) {
        // Runs on the worker thread, so the blocking downloads below delay later requests, not the
        // main thread. The three fetch commands get an error answer when offline, so the watch
        // always receives a reply. Commands this service itself sends (ntpmessage, setconfig,
        // weatherdata, getcoordinates) are logged and ignored.
        PilotMessage cmd;
        boolean ntpResult;
        long ntpOffset;

        Log.d("PilotWatch", "Message: [" + message.getMessage() + "]");
        if (message.getMessage().equals("getowmdata")) {
            if (isOnline()) {
                Log.d("PilotWatch", "Sending OpenWeatherMap data");
                sendOWMWeather(message.getDouble("latitude"), message.getDouble("longitude"));
            } else {
                Log.d("PilotWatch","Device is OFFLINE. Not sending OpenWeatherMap data");
                cmd = new PilotMessage("weatherdata");
                cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
                cmd.putString("WEATHER_JSON", "{\"cod\": 510, \"error\": \"OFFLINE\"}");
                Thread t = new SendMessage("/pilotwatch", cmd);
                t.start();
            }

        } else if (message.getMessage().equals("getdwddata")) {
            if (isOnline()) {
                Log.d("PilotWatch", "Sending DWD data");
                // The search radius comes from preferences, falling back to 50 km.
                DWDData[] dwdData = getDWDData(message.getDouble("latitude"), message.getDouble("longitude"), prefs.getInt("DWD_RADIUS_KM", 50));
                cmd = new PilotMessage("dwddata");
                cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
                int position = 0;
                // Only the first DWD_MAX_MESSAGES slots are sent; the spare slot is skipped.
                // Entries with no station name are skipped and position renumbers the keys
                // densely. Filled slots 0 and 2 become keys _0 and _1 with DATACOUNT 2.
                for (int i = 0; i < DWD_MAX_MESSAGES; i++) {
                    if ((dwdData[i].station != null) && (dwdData[i].station.length() != 0)) {

                        Log.d("PilotWatch", String.format("%d: Station: [%s %s] - Dist: [%.2f km] [%s] [%s]", position, dwdData[i].stationId, dwdData[i].station, dwdData[i].distance / 1000, dwdData[i].timestamp, dwdData[i].telegram));
                        cmd.putLong("TIMESTAMP_" + position, dwdData[i].timestamp);
                        cmd.putFloat("DISTANCE_" + position, dwdData[i].distance);
                        cmd.putInt("MESSAGETYPE_" + position, dwdData[i].type.getValue());
                        cmd.putString("STATION_" + position, dwdData[i].station);
                        cmd.putString("STATIONID_" + position, dwdData[i].stationId);
                        cmd.putString("TELEGRAM_" + position, dwdData[i].telegram);
                        position++;
                    }
                }
                cmd.putInt("DATACOUNT", position);
                Log.d("PilotWatch", "DATACOUNT: " + position);

                Thread t = new SendMessage("/pilotwatch", cmd);
                t.start();

            } else {
                Log.d("PilotWatch","Device is OFFLINE. Not sending DWD data");
                cmd = new PilotMessage("dwddata");
                cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
                cmd.putString("ERROR", "OFFLINE");
                cmd.putInt("DATACOUNT", 0);
                Thread t = new SendMessage("/pilotwatch", cmd);
                t.start();
            }
        } else if (message.getMessage().equals("getconfig")) {
            // Send settings to wearable
            Log.d("PilotWatch", "Sending configuration");
            // A Toast must be shown on a looper thread, so it is posted to the main looper from
            // this worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), getString(R.string.TOAST_SENDING_CONFIGURATION), Toast.LENGTH_LONG).show());
            sendConfigurationToWearable();

        } else if (message.getMessage().equals("ntpmessage")) {
            //NOP
            Log.d("PilotWatch", "Ignoring message ntpmessage NOT for me...");
        } else if (message.getMessage().equals("getntpoffset")) {
            if (isOnline()) {
                Log.d("PilotWatch","Calculating NTP offset");

                Log.d("PilotWatch", String.format("Watch offset is %d", watchTimeDifference));

                // Blocks this worker task for up to the 10-second NTP timeout.
                ntpOffset = getNTPOffset();
                ntpResult = true;

                cmd = new PilotMessage("ntpmessage");
                cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
                cmd.putBoolean("RESULT", ntpResult);
                // Adds the two offsets to give server time minus watch time. Example: a server 200
                // ms ahead of the phone and a watch 500 ms behind the phone send 700.
                cmd.putLong("NTP_OFFSET", ntpOffset + watchTimeDifference);
                Log.d("PilotWatch", String.format("Total offset: %d", ntpOffset + watchTimeDifference));
                Thread t = new SendMessage("/pilotwatch", cmd);
                t.start();

            } else {
                Log.d("PilotWatch","Device is OFFLINE. Could not calculate NTP offset");
                ntpResult = false;
                // Offline replies report RESULT false with a zero offset; watchTimeDifference is
                // not included.
                ntpOffset = 0;
                cmd = new PilotMessage("ntpmessage");
                cmd.putLong("MESSAGE_TIMESTAMP", System.currentTimeMillis());
                cmd.putBoolean("RESULT", ntpResult);
                cmd.putLong("NTP_OFFSET", ntpOffset);
                Thread t = new SendMessage("/pilotwatch", cmd);
                t.start();
            }
        } else if (message.getMessage().equals("setconfig")) {
            //NOP
            Log.d("PilotWatch", "Ignoring message setconfig NOT for me...");
        } else if (message.getMessage().equals("weatherdata")) {
            //NOP
            Log.d("PilotWatch", "Ignoring message weatherdata NOT for me...");
        } else if (message.getMessage().equals("getcoordinates")) {
            //NOP
            Log.d("PilotWatch", "Ignoring message getcoordinates NOT for me...");
        } else if (message.getMessage().equals("sendcoordinates")) {
            // Unlike getowmdata, this does not check isOnline; a failed fetch is left to the
            // 60-second retry in sendOWMWeather.
            double latitude = message.getDouble("latitude");
            double longitude = message.getDouble("longitude");
            Log.d("PilotWatch", String.format("Got new coordinates. Sending current weather data: %f, %f", latitude, longitude));
            sendOWMWeather(latitude, longitude);
        } else if (message.getMessage().equals("PilotWatch") || (message.getMessage().equals("mobile"))) {
            // These two names are ignored like the commands above.
            Log.d("PilotWatch", "Ignoring broadcast message");
        } else {
            // Unknown commands are only logged; no reply is sent.
            Log.d("PilotWatch", "Invalid message from wearable ["+message.getMessage()+"]");
        }
    }

}
