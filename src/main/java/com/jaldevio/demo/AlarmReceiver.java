package com.jaldevio.demo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Fires at a scheduled wake. The payload comes from the intent extras, so it
// can post while the page is closed.
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Posting on a channel that does not exist fails silently on API 26+, and this receiver
        // can run after a reboot before the page has opened, so it creates the channels first.
        Bridge.ensureChannel(context);
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A missing channel extra falls back to Bridge.CARE.
        String ch = intent.getStringExtra("channel");
        Notification n = new Notification.Builder(context, ch != null ? ch : Bridge.CARE)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        try {
            // The id extra defaults to 1. A later alarm with the same id replaces the shown
            // notification instead of adding a second one.
            context.getSystemService(NotificationManager.class)
                    .notify(intent.getIntExtra("id", 1), n);
        } catch (SecurityException blocked) {
            // notification permission denied: nothing to do quietly
        }
    }
}
