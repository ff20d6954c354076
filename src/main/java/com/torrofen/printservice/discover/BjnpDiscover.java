/*
 * Finds printers that answer BJNP on UDP port 8611. It broadcasts one discover packet and collects
 * replies until the timeout or a stop. Each new sender is asked once, from a separate socket, for
 * its device id; the model parsed from that id names the printer, which gets one BJNP transport
 * and is reported at once. Both request packets use the same 16-byte layout built by packet().
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Canon printers that answer BJNP (port 8611): a discover request is broadcast, and each printer
 * that answers is asked for its device id, whose MDL names the model.
 */
public class BjnpDiscover extends NetworkDiscover {
	private static final int PORT = 8611;
	private static final int CMD_DISCOVER = 0x01;
	private static final int CMD_GET_ID = 0x30;

	public BjnpDiscover(Context context, int timeout, List<DriverPack> driverConfig, DiscoverListener listener, Set<String> filter, boolean windowsUsb) {
		super(context, timeout, "bjnp", listener, filter);
	}

	@Override
	protected void search() throws Exception {
		// Each address is kept once, in answer order, so a printer that replies twice is queried
		// and reported only once.
		Set<InetAddress> printers = new LinkedHashSet<InetAddress>();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			// The short receive timeout lets the loop check stopped and the deadline every half
			// second instead of blocking for the whole search.
			socket.setSoTimeout(500);
			byte[] request = packet(CMD_DISCOVER);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("255.255.255.255"), PORT));
			long end = System.currentTimeMillis() + timeout;
			byte[] answer = new byte[2048];
			while (!stopped && System.currentTimeMillis() < end) {
				DatagramPacket reply = new DatagramPacket(answer, answer.length);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					// A quiet half second is not an error; the loop keeps going until the
					// deadline.
					continue;
				}
				// A reply counts only if it is at least a full 16-byte header starting with "BJNP"
				// and its address is new to the set.
				if (reply.getLength() >= 16 && new String(answer, 0, 4, StandardCharsets.US_ASCII).equals("BJNP") && printers.add(reply.getAddress())) {
					String ip = reply.getAddress().getHostAddress();
					String model = model(socket, reply.getAddress());
					// Without a model, the IP becomes the title and a fixed fallback string the
					// model.
					Printer printer = newPrinter(0, model != null ? model : ip, model != null ? model : "Canon", ip);
					// The id has the same form as the mDNS service ids, with the IP in place of a
					// service name.
					add(printer, new TransportTypeBJNP(ip + "._canon-bjnp1._tcp.local.", "bjnp://" + ip + ":" + PORT));
					report(printer);
				}
			}
		}
	}

	/** The MDL of the printer's device id, or null. */
	private static String model(DatagramSocket socket, InetAddress printer) throws Exception {
		byte[] request = packet(CMD_GET_ID);
		byte[] answer = new byte[2048];
		DatagramPacket reply = new DatagramPacket(answer, answer.length);
		// A separate socket keeps the id reply apart from further discover replies arriving on the
		// broadcast socket.
		try (DatagramSocket own = new DatagramSocket()) {
			// This socket borrows the search socket's half-second timeout, so each wait on a
			// silent printer lasts at most that long.
			own.setSoTimeout(socket.getSoTimeout());
			own.send(new DatagramPacket(request, request.length, printer, PORT));
			// Packets from other hosts are skipped, each receive overwrites reply, and a timeout
			// during any wait returns null.
			do {
				own.receive(reply);
			} while (!printer.equals(reply.getAddress()));
		} catch (SocketTimeoutException e) {
			return null;
		}
		// The 16-byte header is skipped; a reply no longer than that gives an empty id and so
		// null.
		String id = new String(answer, 16, Math.max(0, reply.getLength() - 16), StandardCharsets.US_ASCII);
		// The id is split on ";" into "KEY:value" fields. For example, "MFG:X;CMD:Y;MDL:Z 100;"
		// yields "Z 100"; a key ending in "MDL" or equal to "MODEL" matches.
		for (String field : id.split(";")) {
			String[] pair = field.split(":", 2);
			if (pair.length == 2 && (pair[0].trim().endsWith("MDL") || pair[0].trim().equals("MODEL"))) {
				return pair[1].trim();
			}
		}
		return null;
	}

	/**
	 * The fields sum to 16 bytes: 4 for "BJNP", 1 each for the fixed byte and the command, three
	 * shorts and an int. ByteBuffer writes them big-endian.
	 */
	private static byte[] packet(int command) {
		return ByteBuffer.allocate(16).put("BJNP".getBytes(StandardCharsets.US_ASCII)).put((byte) 0x01).put((byte) command)
				.putShort((short) 0).putShort((short) 1).putShort((short) 0).putInt(0).array();
	}
}
