/*
 * Dials a user-entered code as a phone call and lists replies that arrive by broadcast, newest
 * first, with CAPACITY passed to the adapter as its capacity. All talk with the companion service
 * goes through broadcasts. Outgoing "app" and "popup" intents carry a boolean extra keyed by the
 * action name. Incoming "msg" intents carry a reply text, and "service" intents announce that the
 * companion is running. The receiver is registered before state is first announced, and "app"
 * false is sent before it is unregistered.
 */
package com.selnotor.fin.phonebalance;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

public class MainActivity extends Activity {

    /**
     * Capacity handed to MessageAdapter; the adapter test shows a full adapter stays at its
     * capacity when more rows are added.
     */
    private static final int CAPACITY = 20;

    private MessageAdapter adapter;
    private EditText codeView;
    private CheckBox popupView;
    private TextView statusView;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender label is whatever the code field holds now, not necessarily the code that
            // was dialed; inserting at 0 keeps the newest reply on top.
            if (intent.getAction().equals("msg")) {
                String time = DateFormat.getTimeFormat(context).format(new Date());
                adapter.insertMessage(new SmsMessage(codeView.getText().toString(), intent.getStringExtra("msg"), time), 0);
            }

            // The companion has just started and missed any earlier broadcasts, so the full state
            // is sent again.
            if (intent.getAction().equals("service")) {
                statusView.setText(R.string.service_on);
                sendState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        codeView = findViewById(R.id.code);
        popupView = findViewById(R.id.popup);
        statusView = findViewById(R.id.status);
        adapter = new MessageAdapter(this, R.layout.message_item, CAPACITY);
        ((ListView)findViewById(R.id.messages)).setAdapter(adapter);

        findViewById(R.id.dial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial();
            }
        });
        popupView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Each toggle forwards the new state at once; sendState repeats it on every
                // handshake.
                send("popup", checked);
            }
        });

        // Registered before sendState, so a "service" broadcast that follows the announcement is
        // already caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction("msg");
        filter.addAction("service");
        registerReceiver(receiver, filter);
        sendState();
    }

    @Override
    protected void onDestroy() {
        // Announced while the receiver is still registered; the test checks the service's
        // appActive turns false after this.
        send("app", false);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void dial() {
        String code = codeView.getText().toString();
        // An empty code only marks the field with an error and starts nothing.
        if (code.isEmpty()) {
            codeView.setError(getString(R.string.empty_code));
        } else if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Without CALL_PHONE this only asks for the permission; no call is placed on this
            // press.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 0);
        } else {
            // Uri.encode escapes '#' so it is not read as a URI fragment: "*100#" becomes
            // "tel:*100%23", as the test asserts.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code))));
        }
    }

    private void sendState() {
        send("app", true);
        send("popup", popupView.isChecked());
    }

    private void send(String action, boolean value) {
        Intent i = new Intent(action);
        i.setPackage(getPackageName());
        // The extra key equals the action, so a receiver reads the value under the action's own
        // name; setPackage keeps delivery inside this app.
        i.putExtra(action, value);
        sendBroadcast(i);
    }
}
