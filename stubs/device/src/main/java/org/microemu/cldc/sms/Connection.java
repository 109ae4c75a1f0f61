/*
 * Stand-in for the SMS network (WMA, JSR-120) in MicroEmulator. MicroEmulator opens "sms://" through
 * this class name; the one in microemu-jsr-120 does nothing, so this one, ahead of it on the class path,
 * carries text and binary messages:
 *  - a message sent to this phone's own number (system property "sms.number", e.g. +37120000000) on a
 *    port reaches the connection listening on that port ("sms://:port");
 *  - a message to any other number is printed as sent ("SMS to ...") on standard output;
 *  - with the system property "sms.udp.port" set, an SMS from outside can be delivered to the phone by a
 *    UDP datagram to 127.0.0.1 on that port, written "<from-number> <port> <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	/** Listening connections by port. */
	private static final Hashtable listeners = new Hashtable();

	private static Thread udpReceiver;

	/** Every message sent, as "<number>[:port] <text>", for the tests and the log. */
	public static final Vector sent = new Vector();

	private String address;

	private String port;

	private final Vector inbox = new Vector();

	private MessageListener listener;

	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String rest = name.startsWith("sms://") ? name.substring(6) : name;
		int colon = rest.lastIndexOf(':');
		address = colon < 0 ? rest : rest.substring(0, colon);
		port = colon < 0 ? null : rest.substring(colon + 1);
		if (address.length() == 0) {
			if (port == null) {
				throw new IOException("no port: " + name);
			}
			synchronized (listeners) {
				listeners.put(port, this);
			}
			startUdpReceiver();
		}
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address.length() == 0 ? null : "sms://" + address + (port == null ? "" : ":" + port));
	}

	public Message newMessage(String type, String to) {
		return BINARY_MESSAGE.equals(type) ? (Message) new Binary(to) : new Text(to);
	}

	public int numberOfSegments(Message message) {
		// Always one segment, whatever the payload length, whereas JSR-120 counts the segments the
		// message would need and gives 0 when it cannot be sent.
		return 1;
	}

	public Message receive() throws IOException, InterruptedIOException {
		synchronized (inbox) {
			while (inbox.isEmpty()) {
				if (closed) {
					throw new InterruptedIOException("closed");
				}
				try {
					inbox.wait(1000);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			return (Message) inbox.remove(0);
		}
	}

	public void send(Message message) throws IOException, InterruptedIOException {
		// Nothing here checks whether this connection was closed, whereas JSR-120 has send throw
		// IOException on a closed connection.
		String to = message.getAddress();
		if (to == null) {
			throw new IllegalArgumentException("no address");
		}
		String rest = to.startsWith("sms://") ? to.substring(6) : to;
		int colon = rest.lastIndexOf(':');
		String number = colon < 0 ? rest : rest.substring(0, colon);
		String toPort = colon < 0 ? null : rest.substring(colon + 1);
		if (number.length() == 0 || number.indexOf(';') >= 0) {
			throw new IOException("bad SMS address: " + to);
		}
		String own = System.getProperty("sms.number");
		String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText()
				: new String(((BinaryMessage) message).getPayloadData(), "ISO-8859-1");
		synchronized (sent) {
			sent.addElement(number + (toPort == null ? "" : ":" + toPort) + " " + text);
		}
		if (own != null && same(own, number) && toPort != null) {
			deliver(own, toPort, message);
		} else {
			System.out.println("SMS to " + number + (toPort == null ? "" : " port " + toPort) + ": " + text);
		}
	}

	public void setMessageListener(MessageListener l) throws IOException {
		// The listener is stored without any check, even after close, whereas JSR-120 has
		// setMessageListener throw IOException on a closed connection.
		listener = l;
	}

	public void close() throws IOException {
		closed = true;
		if (address != null && address.length() == 0) {
			synchronized (listeners) {
				if (listeners.get(port) == this) {
					listeners.remove(port);
				}
			}
		}
	}

	/** Hands a message from number to the connection listening on port, if there is one. */
	public static boolean deliver(String from, String toPort, Message original) {
		final Connection target;
		synchronized (listeners) {
			target = (Connection) listeners.get(toPort);
		}
		if (target == null) {
			System.out.println("SMS to port " + toPort + " dropped: nothing listens");
			return false;
		}
		Message copy;
		String sender = "sms://" + from;
		if (original instanceof BinaryMessage) {
			Binary b = new Binary(sender);
			b.setPayloadData(((BinaryMessage) original).getPayloadData());
			copy = b;
		} else {
			Text t = new Text(sender);
			t.setPayloadText(((TextMessage) original).getPayloadText());
			copy = t;
		}
		synchronized (target.inbox) {
			target.inbox.addElement(copy);
			target.inbox.notifyAll();
		}
		final MessageListener l = target.listener;
		if (l != null) {
			new Thread() {
				public void run() {
					l.notifyIncomingMessage(target);
				}
			}.start();
		}
		return true;
	}

	private static boolean same(String a, String b) {
		return strip(a).equals(strip(b));
	}

	private static String strip(String n) {
		return n.startsWith("+") ? n.substring(1) : n;
	}

	private static synchronized void startUdpReceiver() {
		String p = System.getProperty("sms.udp.port");
		if (p == null || udpReceiver != null) {
			return;
		}
		final int udpPort = Integer.parseInt(p);
		udpReceiver = new Thread("sms-udp") {
			public void run() {
				try {
					DatagramSocket socket = new DatagramSocket(udpPort, InetAddress.getByName("127.0.0.1"));
					byte[] buf = new byte[2048];
					while (true) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						String line = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
						int a = line.indexOf(' ');
						int b = a < 0 ? -1 : line.indexOf(' ', a + 1);
						if (b < 0) {
							System.out.println("SMS datagram ignored, want '<from> <port> <text>': " + line);
							continue;
						}
						Text t = new Text(null);
						t.setPayloadText(line.substring(b + 1));
						deliver(line.substring(0, a), line.substring(a + 1, b), t);
					}
				} catch (IOException e) {
					System.out.println("SMS UDP receiver stopped: " + e);
				}
			}
		};
		udpReceiver.setDaemon(true);
		udpReceiver.start();
	}

	private static class Base implements Message {
		private String address;

		private final Date timestamp = new Date();

		Base(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	private static class Text extends Base implements TextMessage {
		private String text;

		Text(String address) {
			super(address);
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	private static class Binary extends Base implements BinaryMessage {
		private byte[] data;

		Binary(String address) {
			super(address);
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
