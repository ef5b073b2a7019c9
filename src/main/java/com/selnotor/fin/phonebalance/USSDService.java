/*
 * Watches windows of the phone app and, while the app has signalled it is active, forwards the
 * text of USSD responses in a "msg" broadcast to its own package. onServiceConnected limits events
 * to that package, registers a receiver whose "app" and "popup" broadcasts set appActive and
 * popupEnabled, and announces itself with a "service" broadcast. onAccessibilityEvent uses
 * messageSent so that a TextView response is forwarded once. When popups are enabled, it also
 * clicks the dialog's OK or Cancel button to dismiss it.
 */
package com.selnotor.fin.phonebalance;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class USSDService extends AccessibilityService {

    public static String TAG = USSDService.class.getSimpleName();
    /**
     * Gates all event handling; set by the "app" broadcast, which also resets messageSent.
     */
    boolean appActive = false;
    boolean popupEnabled = false;
    /**
     * True once the current response has been forwarded or canceled. Cleared by an "app"
     * broadcast, by a button click while popupEnabled is off, or after the AlertDialog branch
     * clicks a dismiss button.
     */
    boolean messageSent = false;

    /**
     * Parent node whose children are scanned for OK or Cancel buttons. Replaced on each window
     * state change; otherwise taken from the active window's root only while still null.
     */
    private AccessibilityNodeInfo lastSourceNode;
    private BroadcastReceiver receiver;
    private boolean receiverRegistered = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        try {
            if (appActive) {

                AccessibilityNodeInfo source = event.getSource();

                if (source == null) {
                    return;
                } else if (!event.getPackageName().equals("com.android.phone")) {
                    return;
                }

                if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    lastSourceNode = event.getSource();
                } else if (lastSourceNode == null) {
                    lastSourceNode = getRootInActiveWindow();
                }

                String eventClass = event.getClassName().toString();

                if (source.getText() != null) {
                    String eventText = source.getText().toString();
                    if (eventClass.contains("TextView")) {
                        // Text containing this phrase is not forwarded, and this return also skips
                        // the dismiss handling for this event.
                        if (eventText.toLowerCase().contains("ussd code"))
                            return;
                        // A canceled code marks the response as handled, so nothing is forwarded,
                        // but the dismiss click below can still run.
                        if (eventText.toLowerCase().contains("code canceled"))
                            messageSent = true;

                        if (!messageSent) {
                            Intent i = new Intent("msg");
                            i.setPackage(getPackageName());
                            i.putExtra("msg", eventText);
                            sendBroadcast(i);

                            messageSent = true;
                        }
                    }

                    // Dismiss the USSD dialog by clicking its OK or Cancel button
                    if (messageSent && popupEnabled) {
                        for (int i = 0; i < lastSourceNode.getChildCount(); i++) {
                            AccessibilityNodeInfo node = lastSourceNode.getChild(i);
                            if (node.getClassName().toString().contains("Button") && (node.getText().toString().contains("OK") || node.getText().toString().contains("Cancel"))) {
                                node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            }
                            node.recycle();
                        }
                    }
                }

                // With popups off, the user's own button click in the phone app re-arms forwarding
                // for the next response.
                if (!popupEnabled && eventClass.contains("Button") && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED)
                    messageSent = false;

                source.recycle();

                // Dialog events are forwarded every time, without the messageSent check. The text
                // is the string form of the event's text list, so it arrives in list brackets.
                if (eventClass.contains("AlertDialog")) {
                    if (event.getText() != null) {
                        String eventText = event.getText().toString();

                        Intent i = new Intent("msg");
                        i.setPackage(getPackageName());
                        i.putExtra("msg", eventText);
                        sendBroadcast(i);
                    }

                    if (popupEnabled) {
                        for (int i = 0; i < lastSourceNode.getChildCount(); i++) {
                            AccessibilityNodeInfo node = lastSourceNode.getChild(i);
                            if (node.getClassName().toString().contains("Button") && (node.getText().toString().contains("OK") || node.getText().toString().contains("Cancel"))) {
                                node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                messageSent = false;
                            }
                            node.recycle();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception while reading nodes is printed, and only this event is dropped; the
            // service keeps running.
            e.printStackTrace();
        }

    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (receiverRegistered)
            unregisterReceiver(receiver);
        // Returning false means onRebind is not called if the service is bound again.
        return false;
    }

    @Override
    protected void onServiceConnected() {

        super.onServiceConnected();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.packageNames = new String[]{"com.android.phone"};
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // A zero timeout delivers each event at once instead of spacing them out.
        info.notificationTimeout = 0;
        setServiceInfo(info);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("app")) {
                    appActive = intent.getBooleanExtra("app", false);
                    messageSent = false;
                }

                if (intent.getAction().equals("popup")) {
                    popupEnabled = intent.getBooleanExtra("popup", false);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("app");
        filter.addAction("popup");
        registerReceiver(receiver, filter);
        // Lets onUnbind unregister the receiver only after this registration has happened.
        receiverRegistered = true;

        Intent i = new Intent("service");
        i.setPackage(getPackageName());
        i.putExtra("service", true);
        // Tells the app, within this package only, that the service is connected.
        sendBroadcast(i);

    }
}
