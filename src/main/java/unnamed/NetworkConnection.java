/*
 * Opens one socket stream connection and runs it on two threads. The instance built from a URL
 * starts, once startThread is called, a reader child and a writer child that share its streams and
 * loop while its connected flag is set. The reader parses framed messages and hands each body to
 * RequestTask as a DataPacket. The writer drains the static pendingMessages queue and frames each
 * packet with the same header and a four-byte length. close clears the flag, which ends both loops
 * at their next pass; a loop that fails while still connected closes through RequestTask and calls
 * DisConnected in the script sessions.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkConnection implements Runnable {
	/**
	 * Outgoing packets shared by all instances; enqueue appends and writeLoop removes index 0, so
	 * packets go out in the order they were queued.
	 */
	private static Vector pendingMessages = new Vector();
	/**
	 * When set, writeLoop still takes and finishes each packet but writes nothing.
	 */
	public static boolean suppressSend = false;

	private StreamConnection connection;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;

	/**
	 * Sent before every outgoing frame; on input its second byte is not compared, since the switch
	 * in readLoop reads that byte as the length width.
	 */
	private byte[] header;
	/**
	 * Only its length is used: it sets how many leading header bytes readLoop compares, here one.
	 */
	private byte[] headerShort;

	/**
	 * volatile so the child threads see close() clearing it, since their loops test
	 * parent.connected.
	 */
	private volatile boolean connected;
	private Thread thread = null;

	/**
	 * Set only on the two child instances; null marks the instance that owns the streams. role 0
	 * reads and role 1 writes.
	 */
	private NetworkConnection parent;
	private byte role;
	private NetworkConnection reader;
	private NetworkConnection writer;

	public NetworkConnection(String url) {
		try {
			header = new byte[] { 85, 65 };
			headerShort = new byte[] { 85 };

			// An optional hex token after '#' is sent to the server as a 48-bit handshake.
			long tokenValue = 0L;
			int pos = url.indexOf("#");
			if (pos != -1) {
				String token = url.substring(pos + 1);
				url = url.substring(0, pos);
				// A token that is not hex makes parseLong throw; the catch below then closes and
				// rethrows it.
				tokenValue = Long.parseLong(token, 16);
			}

			connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
			inputStream = connection.openDataInputStream();
			outputStream = connection.openDataOutputStream();
			connected = true;

			// A new connection starts with an empty outgoing queue, dropping packets queued before
			// it.
			pendingMessages.removeAllElements();
			if (tokenValue != 0L) {
				// The 48-bit value goes out as its top 32 bits, then its low 16; e.g. token
				// 00010002abcd gives int 0x10002 and short 0xabcd. A zero token sends nothing.
				outputStream.writeInt((int) (tokenValue >> 16));
				outputStream.writeShort((short) tokenValue);
				outputStream.flush();
			}
		} catch (Throwable e) {
			// Releases whatever was opened before the failure, then rethrows the original error as
			// is.
			close();
			throw rethrow(e);
		}
	}

	/**
	 * Child instance: it opens nothing and reads and writes through parent's streams.
	 */
	private NetworkConnection(NetworkConnection parent, byte role) {
		header = new byte[] { 85, 65 };
		headerShort = new byte[] { 85 };

		this.parent = parent;
		this.role = role;
	}

	public final void run() {
		// The owning instance only starts the children and returns; the loops run on their
		// threads.
		if (parent == null) {
			reader = new NetworkConnection(this, (byte) 0);
			new Thread(reader).start();

			writer = new NetworkConnection(this, (byte) 1);
			new Thread(writer).start();
		} else if (role == 0) {
			readLoop();
		} else {
			writeLoop();
		}
	}

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public static void enqueue(DataPacket packet) {
		pendingMessages.addElement(packet);
	}

	/**
	 * Blocks until buf is full, and end of stream throws, so a normal return is always buf.length.
	 * An unfilled tail is zeroed on the way out.
	 */
	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int pos = 0;
		try {
			while (pos < buf.length) {
				int read;
				if ((read = in.read(buf, pos, buf.length - pos)) < 0) {
					throw new IOException("Wrong protocol");
				}
				pos += read;
			}
		} finally {
			for (int i = pos; i < buf.length; i++) {
				buf[i] = 0;
			}
		}
		return pos;
	}

	// Reads the body in chunks so that memory grows only with the bytes actually received.
	private static byte[] readBody(InputStream in, int length) throws IOException {
		// Example: length 10000 is read in pieces of at most 4096, i.e. 4096, 4096, 1808 or
		// smaller, as read returns.
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read < 0) {
				throw new IOException("Not enough input");
			}
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * Folds bytes most significant first, masking each with 255 so a negative byte counts as 128
	 * to 255; e.g. 0x01, 0x02 give 258.
	 */
	private static long readBigEndian(byte[] buf, int offset, int length) {
		long result = 0L;
		for (int i = 0; i < length; i++) {
			result = (result << 8) + (buf[i] & 255);
		}
		return result;
	}

	/**
	 * Each close is tried even if an earlier one failed, and fields are nulled, so a second call
	 * does nothing more.
	 */
	public final void close() {
		connected = false;
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		inputStream = null;
		outputStream = null;
		connection = null;
	}

	private void readLoop() {
		// Counts skipped passes while GameConfig.throttled is set; reset on each read pass.
		int sleepCounter = 0;

		// While throttled, two of every three passes only sleep 10 ms.
		while (parent.connected) {
			try {
				if (GameConfig.throttled) {
					if (sleepCounter < 2) {
						sleepCounter++;
						try {
							Thread.sleep(10L);
						} catch (Exception e2) {
						}
						continue;
					}
					sleepCounter = 0;
				}

				byte[] received = new byte[2];

				if (readFully(parent.inputStream, received) != received.length) {
					continue;
				}

				for (int i = 0; i < parent.headerShort.length; i++) {
					if (parent.header[i] != received[i]) {
						throw new IOException("Wrong protocol");
					}
				}

				// The second header byte selects the width of the length field.
				byte[] lenField = null;
				switch (received[1]) {
				case 65:
					lenField = new byte[4];
					break;
				case 66:
					lenField = new byte[2];
					break;
				case 67:
					lenField = new byte[1];
					break;
				default:
					throw new IOException("Wrong protocol");
				}

				if (readFully(parent.inputStream, lenField) != lenField.length) {
					continue;
				}

				// The length counts the whole frame, header and length field included; widths 2
				// and 1 are masked to stay unsigned.
				int payloadLen = 0;
				switch (received[1]) {
				case 65:
					payloadLen = (int) readBigEndian(lenField, 0, 4);
					break;
				case 66:
					payloadLen = (int) (readBigEndian(lenField, 0, 2) & 65535L);
					break;
				case 67:
					payloadLen = (int) (readBigEndian(lenField, 0, 1) & 255L);
					break;
				}

				// Example: header byte 65 with length 16 leaves 16 - (2 + 4) = 10 body bytes; a
				// frame of header and length alone gives a DataPacket with a null body.
				int bodyLen = payloadLen - (received.length + lenField.length);
				byte[] body = null;
				if (bodyLen > 0) {
					body = readBody(parent.inputStream, bodyLen);
				}
				RequestTask.enqueueRequest(new DataPacket(body));
			} catch (Exception e) {
				try {
					if (parent.connected) {
						// When close() caused the failure, connected is already false, so a
						// deliberate close reports no disconnect.
						RequestTask.closeConnection();

						// Without a game world session only game_init_once is told.
						ScriptSession session = ScriptSession.findById(ScriptSession.gameWorldHandle);
						CommandChannel vm = session != null ? session.getVm() : null;
						if (vm != null) synchronized (vm) {
							vm.callByName("DisConnected", null);
						}

						session = ScriptSession.findByName("game_init_once");
						if (session != null) {
							vm = session.vm;
							synchronized (vm) {
								vm.callByName("DisConnected", null);
							}
						}
					}
				} catch (Exception e3) {
				}
				// Any failure ends the reader thread; nothing reconnects here.
				return;
			}
		}
	}

	private void writeLoop() {
		while (parent.connected) {
			try {
				while (pendingMessages.size() != 0) {
					DataPacket packet = (DataPacket) pendingMessages.elementAt(0);
					pendingMessages.removeElementAt(0);

					// Finished even while suppressSend is set, so every dequeued packet goes
					// through finishWriting.
					packet.finishWriting();

					if (!suppressSend) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.write(parent.header);
						// Example: 10 data bytes give length 16, matching readLoop subtracting 6
						// for header byte 65.
						dos.writeInt(packet.data.length + parent.header.length + 4);
						dos.write(packet.data);
						dos.flush();

						// The frame is built in memory and written with one write and flush, so
						// header and data go out together.
						parent.outputStream.write(baos.toByteArray());
						parent.outputStream.flush();
						dos.close();
					}
				}
			} catch (Exception e) {
				try {
					if (parent.connected) {
						RequestTask.closeConnection();

						// Without a game world session only game_init_once is told.
						ScriptSession session = ScriptSession.findById(ScriptSession.gameWorldHandle);
						CommandChannel vm = session != null ? session.getVm() : null;
						if (vm != null) synchronized (vm) {
							vm.callByName("DisConnected", null);
						}

						session = ScriptSession.findByName("game_init_once");
						if (session != null) {
							vm = session.vm;
							synchronized (vm) {
								vm.callByName("DisConnected", null);
							}
						}
						return;
					}
				} catch (Exception e2) {
				}
				return;
			} finally {
				try {
					// Runs after every drain pass, including one that ends in failure, so an idle
					// writer polls the queue every 50 ms.
					Thread.sleep(50L);
				} catch (Exception e3) {
				}
			}
		}
	}

	// Lets the public constructor propagate checked I/O errors without declaring them.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the Throwable is thrown unchanged; the return type only
		// lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
