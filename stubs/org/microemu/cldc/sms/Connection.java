// Stand-in for the phone's messaging, a device that MicroEmulator does not have: its Connector opens
// "sms://number" through this class. A sent text message goes to the phone's outbox, which is one line
// on standard output with the number and the text. Only the members that RequestTask calls.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) {
        final String number = name.substring("sms://".length());
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new Text();
            }

            public void send(Message msg) {
                System.out.println("SMS to " + number + ": " + ((Text) msg).text);
            }

            public void close() {
            }
        };
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
