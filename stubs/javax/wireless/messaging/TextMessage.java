/*
 * Stand-in for JSR-120 (Wireless Messaging API): a text message, with the two setters the MIDlet
 * calls before sending it.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setAddress(String address);

    void setPayloadText(String text);
}
