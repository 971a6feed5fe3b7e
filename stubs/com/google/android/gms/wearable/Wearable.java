// Stand-in for Google Play services' Wearable data layer entry point: one paired peer node,
// messages delivered to the app's WearableListenerService.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }
}
