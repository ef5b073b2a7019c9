/*
 * Backs a list view of SMS messages. It keeps its own bounded list alongside the one ArrayAdapter
 * holds. getCount, getItem and getView read only that own list, so it decides what is drawn. The
 * add and insert overrides route through addMessage and insertMessage, which apply the capacity
 * before passing the item to the superclass. Each row's delete button removes its message from the
 * own list and redraws.
 */
package com.selnotor.fin.phonebalance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter {

    /**
     * Source for counts and rows; addMessage and insertMessage keep its size at or below capacity.
     */
    private ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
    private TextView senderView;
    private TextView bodyView;
    private TextView timeView;
    int capacity;

    @Override
    public void add(Object object) {
        addMessage((SmsMessage)object);
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public void insert(Object object, int index) {
        insertMessage((SmsMessage)object, index);
    }

    public MessageAdapter(Context context, int textViewResourceId, int capacity) {
        super(context, textViewResourceId);
        this.capacity = capacity;
    }

    public void insertMessage(SmsMessage object, int index) {
        messages.add(index, object);
        // Inserting past the cap pushes the last message out: with capacity 3 and [a,b,c],
        // inserting d at 0 gives [d,a,b,c], then removing index 3 drops c, leaving [d,a,b].
        if(getCount() > capacity) {
            messages.remove(capacity);
            notifyDataSetChanged();
        }
        else
            super.insert(object, index);
    }

    public void addMessage(SmsMessage object) {
        // When the list is full, the new message is dropped instead of displacing an older one.
        if(getCount() < capacity) {
            messages.add(object);
            super.add(object);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public SmsMessage getMessage(int index) {
        return messages.get(index);
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {

        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.message_item, parent, false);
        }

        final SmsMessage messageInfo = getMessage(position);
        senderView = row.findViewById(R.id.msg_sender);
        bodyView = row.findViewById(R.id.msg);
        timeView = row.findViewById(R.id.msg_time);

        senderView.setText(messageInfo.sender);
        bodyView.setText(messageInfo.body);
        timeView.setText(messageInfo.time);

        Button deleteMsg = row.findViewById(R.id.delete_btn);
        deleteMsg.setOnClickListener( new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // position is the value captured when this row was bound.
                  messages.remove(position);
                  notifyDataSetChanged();
              }
          }
        );

        return row;
    }
}
