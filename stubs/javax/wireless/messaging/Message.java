// Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no registry serves:
// only the members that RequestTask calls.
package javax.wireless.messaging;

public interface Message {
}
