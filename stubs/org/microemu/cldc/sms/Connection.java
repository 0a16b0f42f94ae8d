/*
 * Stand-in for the phone's SMS centre. MicroEmulator's Connector opens a URL by loading
 * org.microemu.cldc.<scheme>.Connection, so sms:// URLs come here. Sending a text message
 * delivers it where a user can read it: one line on standard output with the address and the
 * payload text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new SmsTextMessage(url);
    }

    public void send(Message msg) throws IOException {
        SmsTextMessage text = (SmsTextMessage) msg;
        System.out.println("SMS to " + text.address + ": " + text.payload);
    }

    public void close() {
    }

    private static final class SmsTextMessage implements TextMessage {

        private String address;

        private String payload;

        SmsTextMessage(String address) {
            this.address = address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
