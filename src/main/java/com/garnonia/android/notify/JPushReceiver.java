package com.garnonia.android.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garnonia.android.util.Logger;

/**
 * Receives the push service's custom messages and hands each on, as the local broadcast that
 * MainWebActivity listens for, to the running web shell.
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Logger.debug("push message received");
            Intent message = new Intent("com.android.paic.action.jpush.message");
            // The receiver's IntentFilter must list this category as well as the action, or it
            // will not match.
            message.addCategory(context.getPackageName());
            message.putExtra("cn.jpush.android.MESSAGE", intent.getStringExtra("cn.jpush.android.MESSAGE"));
            // A local broadcast reaches receivers in this process only.
            LocalBroadcastManager.getInstance(context).sendBroadcast(message);
        }
    }
}
