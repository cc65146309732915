/*
 * Stand-in for the phone's SMS gateway. Each message the game sends is a premium SMS, so this is a
 * billing service, which is not rebuilt: MicroEmulator's Connector opens "sms://..." through this
 * class, and every send is refused as an unpaid charge. Only a test's own call to setAccepting
 * lets a send through.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
	private static boolean accepting;

	public static void setAccepting(final boolean accepting) {
		Connection.accepting = accepting;
	}

	public javax.microedition.io.Connection open(final String name) throws IOException {
		return new MessageConnection() {
			// Any type string gives a text message here; a WMA connection throws
			// IllegalArgumentException for a type it does not support.
			public Message newMessage(final String type) {
				return new Sms();
			}

			public void send(final Message message) throws IOException {
				if (!Connection.accepting) {
					throw new IOException(new StringBuffer().append("charge refused, unpaid: ").append(message).toString());
				}
			}

			public void close() {
			}
		};
	}

	private static final class Sms implements TextMessage {
		private String address;
		private String text;

		public void setAddress(final String address) {
			this.address = address;
		}

		public void setPayloadText(final String text) {
			this.text = text;
		}

		public String toString() {
			return new StringBuffer().append(this.text).append(" to ").append(this.address).toString();
		}
	}
}
