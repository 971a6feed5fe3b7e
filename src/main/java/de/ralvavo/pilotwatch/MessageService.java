/*
 * Receives Wearable messages and re-sends those on the "/pilotwatch" path inside the app as a
 * local ACTION_SEND broadcast, with the payload as a string extra named "messagedata". Messages on
 * any other path get the default handling.
 */
package de.ralvavo.pilotwatch;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class MessageService extends WearableListenerService
{

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/pilotwatch")) {
            // The bytes are decoded with the platform default charset.
            String message = new String(messageEvent.getData());

            Intent newMessageIntent = new Intent();
            newMessageIntent.setAction(Intent.ACTION_SEND);
            newMessageIntent.putExtra("messagedata", message);

            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(newMessageIntent);
        }
        else {
            super.onMessageReceived(messageEvent);
        }
    }
}
