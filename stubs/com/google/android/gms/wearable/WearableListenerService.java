// Stand-in for Google Play services' WearableListenerService: the app's service that receives
// data-layer messages; one instance per service class, created on the first message.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class WearableListenerService extends Service {
    private static final Map<Class<?>, WearableListenerService> instances = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    static synchronized void deliver(Context app, Class<?> c, MessageEvent event) throws ReflectiveOperationException {
        WearableListenerService s = instances.get(c);
        if (s == null || s.getBaseContext() != app) {
            s = (WearableListenerService) c.getDeclaredConstructor().newInstance();
            s.attachBaseContext(app);
            s.onCreate();
            instances.put(c, s);
        }
        s.onMessageReceived(event);
    }
}
