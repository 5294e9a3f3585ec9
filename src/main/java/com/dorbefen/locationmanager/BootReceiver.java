/*
 * Reacts to broadcasts by logging the action and, for two specific actions, restarting location
 * tracking through the BackgroundGeolocation singleton according to the stored Settings flags.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The singleton is obtained with this context and intent before anything else, so it
        // exists even for actions that are only logged.
        BackgroundGeolocation.getInstance(context, intent);

        String action = intent.getAction();
        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(Constants.applyCipherA(Constants.applyCipherB("")) + context.getPackageName()));
        msg.append(TSLog.boxRow(action));
        TSLog.logger.info(msg.toString());

        if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
            handleBoot(context, intent);
        }
    }
    private void handleBoot(Context context, Intent intent) {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // Stop-on-terminate takes priority: when it is set, nothing is restarted, whatever the
        // start-on-boot, scheduler or enabled flags say.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.applyCipherA(Constants.applyCipherB("")));
            return;
        }
        if (Settings.getStartOnBoot()) {
            Settings.print();

            // Schedule and tracking are started independently, so with both flags set both calls
            // run, with the schedule first.
            if (Settings.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            }

            if (Settings.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }
}
