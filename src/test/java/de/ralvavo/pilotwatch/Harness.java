/*
 * Test helpers that do the work of Android and the watch-face host under Robolectric. They reset
 * per-process state, start the phone service and the watch-face engine, read and fire scheduled
 * alarms, cut the network, inject peer messages and poll until background work finishes. Messages
 * collects what the app broadcasts locally, so tests can wait for one command. Tests call
 * newProcess first and then build services; waitUntil and Messages.await run the main looper
 * themselves, so callers need not idle first.
 */
package de.ralvavo.pilotwatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does what Android and the watch-face host do for the tests and the starts. */
final class Harness {

    /**
     * A 32-character key that the tests expect to be accepted; they pair it with an all-'f' key of
     * the same length that they expect to be rejected.
     */
    static final String KNOWN_KEY = "0123456789abcdef0123456789abcdef";

    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new app process: LocalBroadcastManager keeps its instance, and so its receivers, in a static field. */
    static void newProcess() throws Exception {
        // Clearing the singleton makes the next getInstance build a fresh manager, so receivers
        // registered by an earlier test never see this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        servers.StubServers.start();
        servers.StubServers.reset();
    }

    /** The phone's service as Android starts it, registered so that MainActivity's bind reaches it. */
    static PilotWatchService phoneService() {
        // Calling create and then startCommand follows what Android does on startService. The
        // registration below makes MainActivity's bindService receive this instance's binder
        // instead of building a second service.
        PilotWatchService service = Robolectric.buildService(PilotWatchService.class).create().startCommand(0, 1).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PilotWatchService.class), service.onBind(null));
        return service;
    }

    /** The watch-face host's part: the engine on a 454x454 round surface, battery state, visible. */
    static CanvasWatchFaceService.Engine watchFace(BitmapSurfaceHolder holder, Location location) {
        // The user has granted what the face asks for.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BODY_SENSORS);
        // Sent sticky, so the face reads level 80 of scale 100, discharging, and temperature 312
        // (tenths of a degree by BatteryManager's convention, so 31.2 °C) whenever it registers
        // for battery changes.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        app().sendStickyBroadcast(battery);
        // With a null location, the location manager has no last known fix.
        if (location != null) {
            LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(location.getProvider(), location);
        }
        PilotWatch service = Robolectric.buildService(PilotWatch.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        // The calls follow the host's order: create, size the surface, apply insets, then become
        // visible. The idle at the end runs whatever these posted to the main looper before the
        // engine is returned.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 454, 454);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    static Location location(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The alarm the app set for this action. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Matches on the action of each PendingIntent's saved intent and returns the first match
        // in the scheduled list. If nothing matches, the AssertionError names the missing action.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    /** AlarmManager fires the alarm. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
    }

    static void offline() {
        // A null active network is what getActiveNetworkInfo callers read as offline. No broadcast
        // is sent here, so receivers learn of it only at the next CONNECTIVITY_ACTION.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** A message from the other side, through the Wearable message layer. */
    static void sendFromPeer(PilotMessage message) {
        // The message travels as its XML text on the /pilotwatch path; getBytes uses the platform
        // default charset.
        Wearable.getMessageClient(app()).sendMessage("peer", "/pilotwatch", message.toXMLString().getBytes());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds (20 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms. Each round first runs the main looper, so callbacks that background
        // threads posted there get delivered, and then tests the condition. The deadline is
        // checked only after the condition, so a condition that already holds never times out.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Unlike field, this looks only at the class itself and not at its superclasses. Passing a
     * Class sets a static field of that class; passing an object sets its own instance field.
     */
    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** Every /pilotwatch message, as MessageService relays it to the app's receivers. */
    static final class Messages extends BroadcastReceiver {
        final List<PilotMessage> received = new ArrayList<>();

        Messages() {
            // Registers on whichever LocalBroadcastManager instance exists at construction, so it
            // must be built after newProcess.
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, new IntentFilter(Intent.ACTION_SEND));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries the message as XML text in the messagedata extra.
            received.add(PilotMessage.fromXMLString(intent.getStringExtra("messagedata")));
        }

        PilotMessage await(String command) throws InterruptedException {
            // The one-element array lets the lambda hand back the match it found. The result is
            // the newest message with that command, which may have arrived before await was
            // called, so callers clear received first when only a new one counts.
            PilotMessage[] found = {null};
            waitUntil(() -> (found[0] = last(command)) != null);
            return found[0];
        }

        PilotMessage last(String command) {
            // Searches newest first and returns null when no message has that command.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getMessage().equals(command)) {
                    return received.get(i);
                }
            }
            return null;
        }
    }
}
