/*
 * Checks MessageAdapter with a capacity of 2. Each row must show its message's sender, body and
 * time, and its delete button must remove that message. Appending to a full adapter leaves the
 * list unchanged. Inserting at position 0 puts the new message first and pushes out the last one.
 */
package com.selnotor.fin.phonebalance;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty adapter.
     */
    private final MessageAdapter adapter = new MessageAdapter(RuntimeEnvironment.getApplication(), R.layout.message_item, 2);

    private String text(View row, int id) {
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsMessageAndItsDeleteButtonRemovesIt() {
        adapter.add(new SmsMessage("*100#", "first", "10:00"));
        adapter.add(new SmsMessage("*101#", "second", "10:01"));

        // A null convertView makes the adapter inflate a new row; the FrameLayout only serves as
        // the parent.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("*100#", text(row, R.id.msg_sender));
        assertEquals("first", text(row, R.id.msg));
        assertEquals("10:00", text(row, R.id.msg_time));

        // Deleting row 0 removes "first", so "second" moves to index 0.
        row.findViewById(R.id.delete_btn).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("second", adapter.getMessage(0).body);
    }

    @Test
    public void listKeepsItsCapacity() {
        adapter.add(new SmsMessage("", "a", ""));
        adapter.add(new SmsMessage("", "b", ""));
        adapter.add(new SmsMessage("", "c", ""));
        // The list stays [a, b]; the third append, "c", is dropped.
        assertEquals(2, adapter.getCount());

        adapter.insert(new SmsMessage("", "new", ""), 0);
        assertEquals(2, adapter.getCount());
        // Inserting "new" at 0 gives [new, a], and "b" falls off the end.
        assertEquals("new", adapter.getMessage(0).body);
        assertEquals("a", adapter.getMessage(1).body);
    }
}
