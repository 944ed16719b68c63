// Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no registry serves:
// only the members that RequestTask calls. Connector.open("sms://...") gives the stand-in in
// org.microemu.cldc.sms.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
