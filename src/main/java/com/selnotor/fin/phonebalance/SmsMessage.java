/*
 * Holds one message's sender, body and time as public strings, each empty unless given.
 */
package com.selnotor.fin.phonebalance;

public class SmsMessage {

    public String sender = "";
    public String body = "";
    public String time = "";

    public SmsMessage() {

    }

    public SmsMessage(String sender, String body, String time) {
        this.sender = sender;
        this.body = body;
        this.time = time;
    }

}
