// Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no registry serves:
// only the members that RequestTask calls. Connector.open("sms://...") finds no such connection on
// the emulator, so a send fails and the waiting script is told 0.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
