package my.com.jallevo.pcartv2;

import android.content.BroadcastReceiver;

/**
 * Receiver for a change in the mobile orders. A screen showing the orders registers a subclass for
 * ACTION_CHANGED and reloads its list in onReceive; whoever changes an order sends an Intent with
 * that action.
 */
public abstract class MobileOrderBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANGED = "my.com.jallevo.pcartv2.MOBILE_ORDER_CHANGED";
}
