/*
 * Stand-in for the phone's WMA API (JSR-120), which no registry serves: only the members the game
 * calls. close() comes from javax.microedition.io.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
