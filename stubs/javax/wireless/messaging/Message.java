/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry here serves: the message type
 * that MessageConnection.newMessage returns and send takes. It carries no members of its own,
 * since the MIDlet calls none on it.
 */
package javax.wireless.messaging;

public interface Message {
}
