// Stand-in for the phone's messaging, a device that MicroEmulator does not have: its Connector opens
// "sms://number" through this class, which comes before the empty one in microemu-jsr-120 on the class path.
// A sent text message goes to the phone's outbox, which is one line on standard output with the number and
// the text. Only what RequestTask calls does anything.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) {
        final String number = name.substring("sms://".length());
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new Text();
            }

            public Message newMessage(String type, String address) {
                return new Text();
            }

            public int numberOfSegments(Message msg) {
                return 1;
            }

            public Message receive() {
                throw new UnsupportedOperationException();
            }

            public void send(Message msg) {
                System.out.println("SMS to " + number + ": " + ((Text) msg).text);
            }

            public void setMessageListener(MessageListener listener) {
            }

            public void close() {
            }
        };
    }

    private static final class Text implements TextMessage {
        String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }

        public String getAddress() {
            return null;
        }

        /**
         * The address is dropped, so getAddress always gives null; a JSR 120 message gives back
         * the address set.
         */
        public void setAddress(String address) {
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
