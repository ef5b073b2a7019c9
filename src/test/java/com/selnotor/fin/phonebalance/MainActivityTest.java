/*
 * Runs MainActivity together with USSDService under Robolectric, feeding the service synthetic
 * accessibility events and checking what reaches the activity's list and status. Setup builds the
 * activity first, then creates and connects the service, then drains the main looper so the
 * handshake broadcasts are delivered both ways. Finally it puts "*100#" in the code field. Helpers
 * build nodes and events shaped like the phone app's windows. Each event delivery idles the
 * looper, so any broadcast it causes is handled before the assertions run.
 */
package com.selnotor.fin.phonebalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Package the events claim to come from; the tests show the same text from another package
     * adds nothing.
     */
    private static final String PHONE = "com.android.phone";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private USSDService service;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        service = Robolectric.setupService(USSDService.class);
        // Connected only after the activity is up, so the service's start broadcast finds the
        // activity's receiver registered.
        service.onServiceConnected();
        // Broadcasts are queued on the main looper; without idling, neither side would have seen
        // the handshake yet.
        idle();
        ((EditText)activity.findViewById(R.id.code)).setText("*100#");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AccessibilityNodeInfo node(String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        return node;
    }

    /**
     * The event's class name is copied from the source node, event text is optional, and the
     * shadow attaches the node as the event source.
     */
    private void event(String packageName, int type, AccessibilityNodeInfo source, String text) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(packageName);
        event.setClassName(source.getClassName());
        if (text != null)
            event.getText().add(text);
        shadowOf(event).setSourceNode(source);
        service.onAccessibilityEvent(event);
        idle();
    }

    private void textView(String packageName, String text) {
        // These events carry no event text, so any reply listed from them must have come from the
        // node's own text.
        event(packageName, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, node("android.widget.TextView", text), null);
    }

    private ListAdapter list() {
        return ((ListView)activity.findViewById(R.id.messages)).getAdapter();
    }

    @Test
    public void serviceHandshakeShowsStatusAndActivatesService() {
        // Status shows service_on only after the activity received "service", and appActive shows
        // the activity's "app" true reached the service.
        assertEquals(activity.getString(R.string.service_on), ((TextView)activity.findViewById(R.id.status)).getText().toString());
        assertTrue(service.appActive);

        // Destroy sends "app" false; idling delivers it before the check.
        controller.destroy();
        idle();
        assertFalse(service.appActive);
    }

    @Test
    public void dialStartsCallWithEncodedCodeAndSkipsEmptyCode() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.dial).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The '#' in the setup code is escaped while '*' is kept.
        assertEquals("tel:*100%23", call.getDataString());

        EditText code = activity.findViewById(R.id.code);
        code.setText("");
        activity.findViewById(R.id.dial).performClick();
        // No activity was started for the empty code, and the field carries an error instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(code.getError());
    }

    @Test
    public void replyIsListedFirstAndDialogIsClosedWhenAsked() {
        ((CheckBox)activity.findViewById(R.id.popup)).setChecked(true);
        idle();
        AccessibilityNodeInfo dialog = node("android.app.AlertDialog", null);
        AccessibilityNodeInfo ok = node("android.widget.Button", "OK");
        shadowOf(dialog).addChild(ok);

        // Here the reply text travels in the event's text list rather than in the node.
        event(PHONE, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, dialog, "Balance: 5");

        SmsMessage reply = (SmsMessage)list().getItem(0);
        assertEquals("*100#", reply.sender);
        // Checked with contains, not equals, so the stored body may hold more than the reply text.
        assertTrue(reply.body.contains("Balance: 5"));
        assertTrue(shadowOf(ok).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
    }

    @Test
    public void serviceSendsEachReplyOnceAndIgnoresOthers() {
        // A foreign package and the "USSD code running..." text both leave the list empty.
        textView("com.other", "Balance: 1");
        textView(PHONE, "USSD code running...");
        assertEquals(0, list().getCount());

        textView(PHONE, "Balance: 2");
        // Repeating the same text adds only one row.
        textView(PHONE, "Balance: 2");
        assertEquals(1, list().getCount());

        // After a click event on OK, the new text "Balance: 3" gives a second row.
        event(PHONE, AccessibilityEvent.TYPE_VIEW_CLICKED, node("android.widget.Button", "OK"), null);
        textView(PHONE, "Balance: 3");
        assertEquals(2, list().getCount());

        // Same broadcast shape as MainActivity.send; after it, "Balance: 4" gives a third row.
        activity.sendBroadcast(new Intent("app").setPackage(activity.getPackageName()).putExtra("app", true));
        idle();
        textView(PHONE, "Balance: 4");
        assertEquals(3, list().getCount());
    }
}
