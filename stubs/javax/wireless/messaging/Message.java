// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what SmsCanvas calls.
package javax.wireless.messaging;

public interface Message {
}
