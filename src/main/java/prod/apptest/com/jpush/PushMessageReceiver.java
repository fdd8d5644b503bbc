/*
 * Filters the push library's broadcasts down to custom messages and sends them on inside the app
 * process. Only a receiver registered with LocalBroadcastManager, such as one held by a live
 * X5_Activity, sees them; with none registered the message goes nowhere.
 */
package prod.apptest.com.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;
import prod.apptest.com.activity.X5_Activity;
import prod.apptest.com.utils.LogUtils;

/** Hands a custom message of the push service on as the local broadcast X5_Activity.MessageReceiver listens for. */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other push actions, such as registration or notification events, are ignored.
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }
        LogUtils.d("push message received");
        // Title, message and extras are copied as strings; any missing one becomes a null extra.
        Intent message = new Intent(X5_Activity.MESSAGE_RECEIVED_ACTION)
                .putExtra(X5_Activity.KEY_TITLE, intent.getStringExtra(JPushInterface.EXTRA_TITLE))
                .putExtra(X5_Activity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE))
                .putExtra(X5_Activity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }
}
