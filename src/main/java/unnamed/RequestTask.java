/*
 * Runs one background request per instance on a thread. Type 0 does an HTTP GET or POST and
 * follows 302 redirects, type 1 opens the shared NetworkConnection, and type 2 sends an SMS. state
 * moves from 1 to 2 on success or to 0 on failure, and a non-silent listener gets 1 or 0. Static
 * members also hold shared input bitmasks that the key methods write and consumeKey reads, a clock
 * anchored to server ticks by syncTime, and the font chosen at class load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RequestTask implements Runnable {
	public static NetworkConnection connection = null;

	private String payload;

	private int requestType;

	public CommandChannel listener;

	public byte[] response;

	public byte[] postBody;

	public OrderedMap headers;

	private boolean silent;

	public int state;// 0 failed, 1 pending, 2 done
	
	public static Vector requestQueue = new Vector();

	public static long keyState;// two bits per key slot: low bit latched press, high bit held down

	public static long activeKeys;

	public static Font font;

	public static int fontHeight;

	public static int fontOffset;

	public static int maxHeight;

	public static Graphics graphics;

	public static long idleTime;// how long no key has been pressed; the main loop throttles on it

	static {
		// Takes the smallest system font at least 12 pixels high, trying small, then medium, then
		// large; a large font under 12 is kept anyway.
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		if(font.getHeight()<12){
			font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
			if(font.getHeight()<12){
				font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
			}
		}

		fontHeight = font.getHeight();
		fontOffset = 0;
		maxHeight = fontHeight;
		
		font.stringWidth("\u56FD");
	}

	/**
	 * Returns milliseconds since startTime; if the clock has gone backwards, startTime is moved to
	 * now, so the result is 0 rather than negative.
	 */
	public static int getElapsedTime() {
		long now=GameUtil.nowMillis();
		if(now<startTime){
			startTime=now;
		}
		return (int)(now-startTime);
		
	}

	private static long startTime=GameUtil.nowMillis();
	

	private static long timeOffset;

	private static int baseTime;
	
	private static long firstTick;
	private static long wallClockStart;
	// switches to the Date clock when local time runs more than 40s ahead of the server ticks
	private static boolean useWallClock;

	/**
	 * The first call only records the tick and the wall time. Later calls compare real progress
	 * with server progress, so ticks count in milliseconds. Example: 100000 ms real against 50000
	 * ticks is 50000 ahead, which switches to the Date clock if the last sync was under 40 s ago.
	 * A gap under 40000 switches back, and exactly 40000 leaves the mode unchanged.
	 */
	public static void syncTime(int tick) {
		if(firstTick==0){
			firstTick=tick;
			wallClockStart=System.currentTimeMillis();
		}
		else{
			long realProgress=System.currentTimeMillis()-wallClockStart;
			long serverProgress=tick-firstTick;
			if(realProgress-serverProgress>40000 && System.currentTimeMillis()-timeOffset<40000){
				useWallClock=true;
			}else if(realProgress-serverProgress<40000){
				useWallClock=false;
			}
		}
		// Re-anchors getCurrentTime at this tick; for example, syncTime(5000) followed 250 ms
		// later by getCurrentTime gives 5250.
		timeOffset = getClockMillis();
		baseTime = tick;
	}

	public static int getCurrentTime(){
		return baseTime+(int)(getClockMillis()-timeOffset);
	}
	
	public static long getClockMillis(){
		if(useWallClock){
			return new Date().getTime();
		}else{
			return System.currentTimeMillis();
		}
	}
	public static boolean debugFlag = false;

	public RequestTask(String payload, int type, CommandChannel listener, boolean silent) {
		this.payload = payload;
		this.requestType = type;
		this.listener = listener;
		this.silent = silent;

		this.state = 1;
	}

	public final void run() {
        boolean succeeded=false;
		try {
			// The loop repeats only on a 302. A 2xx reply reads the body and exits, and any other
			// code throws IOException, which the outer catch turns into state 0. A 302 without
			// Location leaves payload null, so the next startsWith throws and the request fails.
			if (this.requestType == 0) {
				while(true){
					HttpConnection conn = null;
					OutputStream out = null;
					DataInputStream in = null;
					try {
						boolean proxy=false;
						// A leading "p" is stripped and passed as true to openConnection; it is
						// added back after a redirect so the mode lasts across hops.
						if(this.payload.startsWith("p")){
							proxy=true;
							conn=DataPacket.openConnection(this.payload.substring(1),true);
						}else{
							conn = DataPacket.openConnection(this.payload,false);
						}
						
						if(postBody!=null){
							conn.setRequestMethod("POST");
						}else{
							conn.setRequestMethod("GET");
						}
						if(headers!=null){
							Object[] arr=headers.keyArray();
							for(int i=0;i<arr.length;i++){
								String k=(String)arr[i];
								conn.setRequestProperty(k, (String)headers.get(k));
							}
						}
						// The body is written after the headers and before getResponseCode, which
						// under HttpConnection sends the request.
						if(postBody!=null){
							out=conn.openOutputStream();
							out.write(postBody);
							out.close();
						}

						int code = conn.getResponseCode();
						if (code >= 200 && code < 300) {
							in = conn.openDataInputStream();
							this.response = readAll(in);
							in.close();
							break;
						}
						else if(code==302){
							this.payload=conn.getHeaderField("Location");
							if(proxy){
								this.payload="p"+payload;
							}
						}
						else{
							throw new IOException();
						}
					} finally {
						if (out != null)
							try {out.close();} catch (IOException ex1) {}
						if (in != null)
							try {in.close();} catch (IOException ex1) {}
						if (conn != null)
							try {conn.close();} catch (IOException ex1) {}
					}
				}
			} else if (this.requestType == 1) {
				// When a connection already exists, nothing is opened and the request still counts
				// as a success.
				if (connection == null) {

					connection = new NetworkConnection(this.payload);
					connection.startThread();
				}
			} else if (this.requestType == 2) {
				// payload is "<number>\n<text>"
				int newline=this.payload.indexOf('\n');
				// Without a newline, indexOf gives -1 and substring throws, which is reported as
				// failure.
				String dest=this.payload.substring(0,newline);
				String content=this.payload.substring(newline+1);
				MessageConnection msgCon = null;
				TextMessage msg = null;
				try {
					msgCon = (MessageConnection) Connector.open("sms://"+dest);
					msg = (TextMessage) msgCon.newMessage(MessageConnection.TEXT_MESSAGE);
					msg.setPayloadText(content);
					msgCon.send(msg);    
				} finally {
					if (msgCon != null)
						try {msgCon.close();} catch (IOException ex1) {}
				}
			}
			this.state = 2;
			succeeded=true;
		} catch (Throwable ex) {
			this.state = 0;
			if(this.requestType==1){
				{
					ScriptSession session= ScriptSession.findById(ScriptSession.gameWorldHandle);
					if(session!=null){
						CommandChannel vm=session.getVm();
						synchronized(vm){
							vm.callByName("DisConnected",null);
						}
					}
				}
				{
					ScriptSession session= ScriptSession.findByName("game_init_once");
					if(session!=null){
						CommandChannel vm=session.vm;
						synchronized(vm){
							vm.callByName("DisConnected",null);
						}
					}
				}
			}
			
		}
		if (this.listener != null) {
			// A silent request still sets state but never calls back; success is reported as 1,
			// failure as 0. The VM lock makes a fast job wait until the script has suspended.
			if (!silent) synchronized (this.listener) { this.listener.setLastValue( succeeded ? 1 : 0); }
		}
	}
	
	public static void closeConnection(){
		if(connection!=null) {
			try{
				NetworkConnection conn=connection;
				// The static field is cleared before close, so sendRequest made meanwhile already
				// sees no connection.
				connection=null;
				conn.close();
			}catch(Exception ex){
				
			}
		}
		System.gc();
	}

	public static int sendRequest(DataPacket p) {
			if (connection != null)
				NetworkConnection.enqueue(p);
			else {
				System.out.println("==============warning: connection is null. request not sent");
			}
		// The nonce is returned even when nothing was queued.
		return p.nonce;
	}
	
	public static void enqueueRequest(DataPacket p) {
		// Only queues the packet; nothing here sends it.
		requestQueue.addElement(p);
	}

	/**
	 * Slot s owns bits 2s and 2s+1; for example, slot 3 sets 3L<<6, bits 6 and 7. Codes are taken
	 * as absolute values, and the two maps share no codes, so at most one slot is set.
	 */
	public static void pressKey(int keyCode) {
		keyCode=Math.abs(keyCode);
		try {
			int slot = actionKeySlot(keyCode);
			if (slot >= 0) {
				keyState |= 3L << (slot << 1);
			}
			slot=keypadKeySlot(keyCode);

			if (slot >= 0) {
				keyState |= 3L << (slot << 1);
			}
			// a key sequence toggles the debug mode and then the send suppression
			if(keyCode!=GameConfig.debugKeySequence[GameConfig.debugKeyIndex]){
				GameConfig.debugKeyIndex=0;
			}else{
				GameConfig.debugKeyIndex++;
				if(GameConfig.debugKeyIndex>=GameConfig.debugKeySequence.length-1){
					GameConfig.debugMode=!GameConfig.debugMode;
					GameUtil.setGlobal("varDebugModel", new Integer(GameConfig.debugMode?1:0));
				}
				if(GameConfig.debugKeyIndex>=GameConfig.debugKeySequence.length){
					GameConfig.debugKeyIndex=0;
					NetworkConnection.suppressSend = !NetworkConnection.suppressSend;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears only the held bit, so a press released before it is read stays latched.
	 */
	public static void releaseKey(int keyCode) {
		keyCode=Math.abs(keyCode);
		try {
			int slot = actionKeySlot(keyCode);

			if (slot >= 0) {
				keyState &= ~(2L << (slot << 1));
			}
			slot=keypadKeySlot(keyCode);

			if (slot >= 0) {
				keyState &= ~(2L << (slot << 1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets both bits and then clears the held one, leaving a latched press only.
	 */
	public static void setKeyTap( int slot) {
		if (slot >= 0) {
			keyState |= 3L << (slot << 1);
		}
		if (slot >= 0) {
			keyState &= ~(2L << (slot << 1));
		}
	}

	public static void setKeyDown(int slot) {
		if (slot >= 0) {
			keyState |= 3L << (slot << 1);
		}
	}

	public static void setKeyUp(int slot) {
		if (slot >= 0) {
			keyState &= ~(2L << (slot << 1));
		}
	}
	private static int actionKeySlot(int keyCode) {
		switch (keyCode) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		case 5:
			return 4;
		}
		return -1;
	}

	/**
	 * Digit codes 0x30 to 0x39 map to slots 11 to 20; for example, 0x35 gives 11+5=16. The highest
	 * slot, 22, uses bits 44 and 45.
	 */
	private static int keypadKeySlot(int keyCode) {
		switch (keyCode) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:			
			return 11+(keyCode-48);
		case 0x15:
			return 9;
		case 0x16:
			return 10;
		case 0x23:
			return 21;
		case 0x2A:
			return 22;
		}
		return -1;
	}

	public static final boolean isActive() {
		return activeKeys != 0;
	}

	/**
	 * Reads activeKeys, not keyState; when taken and pressed, both bits are cleared in both masks,
	 * so a second call returns false.
	 */
	public static final boolean consumeKey(int slot, boolean taken) {
		long bits = 3L << (slot << 1);
		boolean pressed = (activeKeys & bits) != 0;
		if (taken && pressed) {
			keyState &= ~bits;
			activeKeys &= ~bits;
		}
		return pressed;
	}

	public static void reset() {
		activeKeys = 0;
		keyState = 0;
	}

	/**
	 * Returns the first slot, in array order, that is pressed; with taken, only that slot is
	 * cleared. Returns -1 for none or an empty array.
	 */
	public static int consumeAny(int[] slots, boolean taken) {
		for (int i = 0; i < slots.length; i++)
			if (consumeKey(slots[i], taken))
				return slots[i];
		return -1;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int len = 0;
		byte[] tmp = new byte[64];
		// Reads in 64-byte chunks until read returns -1.
		while ((len = in.read(tmp)) !=-1)
			bout.write(tmp, 0, len);
		tmp = bout.toByteArray();
		bout.close();
		return tmp;
	}
}
