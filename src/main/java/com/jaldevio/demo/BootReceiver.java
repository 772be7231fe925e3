package com.jaldevio.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Alarms do not survive a reboot, so each kind reschedules from its own saved
// payload.
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        // Nothing saved for a kind reads as "[]", so nothing is scheduled for it. Entries whose
        // time has already passed are skipped inside schedule.
        Bridge.schedule(context, prefs.getString(Bridge.key("game"), "[]"), "game");
        Bridge.schedule(context, prefs.getString(Bridge.key("rpg"), "[]"), "rpg");
    }
}
