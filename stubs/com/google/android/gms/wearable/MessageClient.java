// Stand-in for Google Play services' Wearable MessageClient: sendMessage hands the message to the
// WearableListenerService the app's manifest declares, as Play services does on the peer.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {
    private static final AtomicInteger requestIds = new AtomicInteger();
    private final Context context;

    MessageClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Ignores the node id and delivers synchronously to this app's own listener services; Play
     * services sends asynchronously to that node.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo s : services == null ? new ServiceInfo[0] : services) {
                Class<?> c = Class.forName(s.name, false, context.getClassLoader());
                if (WearableListenerService.class.isAssignableFrom(c)) {
                    WearableListenerService.deliver(context, c, new MessageEvent(path, data));
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(requestIds.incrementAndGet());
    }
}
