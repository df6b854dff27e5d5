package com.mivorio.dev442089.app499692;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * A NotificationCompat.Builder that posts to a notification channel on API 26 and later: support
 * library 25.3.1 has no channel id of its own.
 */
class ChannelNotificationBuilder extends NotificationCompat.Builder {
    private final Context context;
    private final String channelId;

    ChannelNotificationBuilder(Context context, String channelId) {
        super(context);
        this.context = context;
        this.channelId = channelId;
    }

    @Override
    public Notification build() {
        final Notification notification = super.build();
        // On API 26 and later a notification with no channel is not shown when the app targets
        // that level, so the built notification is turned back into a platform builder to set the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
        }
        return notification;
    }
}
