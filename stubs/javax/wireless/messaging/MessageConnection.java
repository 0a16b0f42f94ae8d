/*
 * Stand-in for JSR-120 (Wireless Messaging API): the connection that Connector.open returns for
 * an sms:// URL. Only the members the MIDlet calls are here.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
