/*
 * Changes a OneSignal remote notification before it is shown by editing a mutable copy and handing
 * it back through complete. Extenders are stacked: each new extender keeps the previous one and
 * calls it first, so the builder gets the large icon, then the custom sound, then the white accent
 * color. The sound and color layers are added only when a raw resource named "push" exists.
 */
package com.dallalor.source;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class OneSignalNotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent osNotificationReceivedEvent) {
        Log.e("GDM", "WE MADE IT");
        // A mutable copy is needed because the received notification itself cannot be changed.
        OSMutableNotification mutableNotification = osNotificationReceivedEvent.getNotification().mutableCopy();
        mutableNotification.setExtender(new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // The launcher icon is decoded again each time this extender runs.
                return builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            }
        });

        mutableNotification.getRawPayload();
        // getIdentifier returns 0 when no raw resource named "push" exists in this package.
        int rawId = context.getResources().getIdentifier("push", "raw", context.getPackageName());
        Log.e("GDM", "RawId: " + rawId);

        // The custom sound and white accent color are applied only when the "push" resource
        // exists. The modified copy is passed to complete either way.
        if (rawId != 0) {
            // The current extender is captured before it is replaced; otherwise the new
            // setExtender call would drop the large icon.
            NotificationCompat.Extender largeIconExtender = mutableNotification.getNotificationExtender();
            mutableNotification.setExtender(new NotificationCompat.Extender() {
                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                    return largeIconExtender.extend(builder).setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
                }
            });

            NotificationCompat.Extender soundExtender = mutableNotification.getNotificationExtender();
            mutableNotification.setExtender(new NotificationCompat.Extender() {
                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                    return soundExtender.extend(builder).setColor(Color.WHITE);
                }
            });
        }
        // The notification is shown only after complete is called, and it shows this modified
        // copy.
        osNotificationReceivedEvent.complete(mutableNotification);

    }
}
