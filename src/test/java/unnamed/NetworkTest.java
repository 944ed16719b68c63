/*
 * The probe is loaded once before all tests, and each job runs on the test thread through run().
 * told() and result() learn what the probe was told by resetting GameConfig.optionValue to -1 and
 * polling it. Socket tests accept the game's connection on a local ServerSocket, read its bytes
 * and write frames back with frame(); arrived() then catches the decoded packet in
 * GameConfig.currentPacket. HTTP tests go to a JDK HttpServer that logs each request into a list.
 * The RequestTask connection, debugFlag, optionValue and the Http-Gateway property are shared, so
 * tests reset them before use and closeProbe clears them at the end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Socket, HTTP, SMS and file download jobs against servers on 127.0.0.1. A probe script (Etf) named
 * game_world, the session the network tells of a disconnect, waits for job results (native 8193)
 * and hands them to native 24705 (GameConfig.optionValue); its DisConnected calls native 8210.
 * The server's file chunks reach the worker only through a world: WorldTest tries them.
 */
public class NetworkTest {
    static CommandChannel vm;

    @BeforeClass
    public static void loadProbe() throws Exception {
        Emulator.start();
        // Wait pushes 7, calls native 8193, then native 24705 with one argument; Sms ends with
        // this same code.
        String wait = Etf.i32(7) + Etf.nat(8193, 0, false) + Etf.nat(24705, 1, false) + Etf.RET;
        // The two atoms are the number and the text that Sms passes to native 8226.
        ScriptSession.loadScriptData("game_world", Etf.gz(0, new String[] { "5550100", "hi" }, Etf.events(
                Etf.fn("Wait", 0, wait), Etf.fn("DisConnected", 0, Etf.nat(8210, 0, false) + Etf.RET),
                // sends, counts a local down from 20000 (the job ends meanwhile), then waits
                Etf.fn("Sms", 1, Etf.atom(0, 0) + Etf.atom(0, 1) + Etf.nat(8226, 2, false) + Etf.i32(20000) + Etf.st(0)
                        + Etf.loc(0) + Etf.i8(1) + "02" + Etf.st(0) + Etf.loc(0) + Etf.jmp(0x22, 25) + wait))));
        // The probe's VM is looked up through ScriptSession.gameWorldHandle.
        vm = ScriptSession.findById(ScriptSession.gameWorldHandle).getVm();
    }

    @AfterClass
    public static void closeProbe() {
        // Clears the shared connection, the probe and the gateway property so later test classes
        // start without them.
        RequestTask.closeConnection();
        ScriptSession.closeScript("game_world");
        System.clearProperty("Http-Gateway");
    }

    @Test
    public void socketJobSendsAndReceivesFramedPacketsAfterTheToken() throws Exception {
        try (ServerSocket server = listen()) {
            // The twelve hex digits after # are expected as the first six bytes sent, an int then
            // a short.
            Socket s = connect(server, "#0123456789ab");
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals(0x01234567, in.readInt());
            assertEquals((short) 0x89ab, in.readShort());

            DataPacket out = new DataPacket(105, true);
            out.writeInt(77);
            out.writeString("hi");
            RequestTask.sendRequest(out);
            assertEquals('U', in.readByte());
            assertEquals('A', in.readByte());
            // Frame length 20: 6 for U, A and the 4-byte length, then 2 for the type, 4 for the
            // nonce, 4 for the int and 4 for the string (2-byte length plus hi).
            assertEquals(6 + 2 + 4 + 4 + 4, in.readInt());
            assertEquals(105, in.readShort());
            assertEquals(out.nonce, in.readInt());
            assertEquals(77, in.readInt());
            assertEquals("hi", in.readUTF());

            // 'A' frame: int, UTF-16 string (high-bit byte length), UTF string, byte array
            Out b = new Out();
            b.writeShort(4001);
            b.writeInt(42);
            // The high bit marks a UTF-16 string; the low bits give its byte length, 4 for the two
            // chars that follow.
            b.writeShort(0x8004);
            b.writeChars("\u56FDA");
            b.writeUTF("ok");
            b.writeInt(2);
            b.write(new byte[] { 7, 8 });
            frame(s, 'A', b);
            DataPacket p = arrived(4001);
            assertEquals(42, p.readInt());
            assertEquals("\u56FDA", p.readString());
            assertEquals("ok", p.readString());
            assertArrayEquals(new byte[] { 7, 8 }, p.readByteArray());

            // 'B' and 'C' frames carry 2- and 1-byte lengths
            b = new Out();
            b.writeShort(4002);
            // A 4-byte 'B' body gets length 2 + 2 + 4 = 8 in a 2-byte field.
            b.writeShort(9);
            frame(s, 'B', b);
            assertEquals(9, arrived(4002).readShort());
            b = new Out();
            b.writeShort(4003);
            b.writeUTF("x");
            frame(s, 'C', b);
            assertEquals("x", arrived(4003).readString());
        }
    }

    @Test
    public void socketFailuresReleaseTheConnectionAndTellTheScripts() throws Exception {
        int port;
        // Binding and then closing a server leaves a local port where nothing listens, so the
        // connection is refused.
        try (ServerSocket closed = listen()) {
            port = closed.getLocalPort();
        }
        RequestTask.closeConnection();
        RequestTask.debugFlag = false;
        // Kind 1 is a socket job, as connect() uses; the probe is told 0, the state stays 0, and
        // debugFlag, cleared just before, is set.
        RequestTask refused = new RequestTask("socket://127.0.0.1:" + port, 1, vm, false);
        assertEquals(0, told(refused));
        assertEquals(0, refused.state);
        assertTrue(RequestTask.debugFlag);

        try (ServerSocket server = listen()) {
            Socket s = connect(server, "");
            RequestTask.debugFlag = false;
            // Closing the server's side should make the game drop RequestTask.connection and set
            // debugFlag; the loop waits up to 3 s for both.
            s.close();
            long end = System.currentTimeMillis() + 3000;
            while ((RequestTask.connection != null || !RequestTask.debugFlag) && System.currentTimeMillis() < end) Thread.sleep(10);
            assertNull(RequestTask.connection);
            assertTrue(RequestTask.debugFlag);
        }
    }

    @Test
    public void httpGetAndPostLandTheBodyAndTellTheWaitingScript() throws Exception {
        List<String> seen = new ArrayList<String>();
        HttpServer http = http(seen);
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // Kind 0 is HTTP: a waiting probe is told 1, the state becomes 2 and the body lands in
            // response.
            RequestTask get = new RequestTask(base + "/ok", 0, vm, false);
            assertEquals(1, told(get));
            assertEquals(2, get.state);
            assertEquals("got /ok", new String(get.response, "UTF-8"));

            // With no VM nothing is told; the headers map and post body turn this request into a
            // POST.
            RequestTask post = new RequestTask(base + "/post", 0, null, false);
            post.headers = new OrderedMap();
            post.headers.put("X-Tnet", "v1");
            post.postBody = "a=1".getBytes("UTF-8");
            post.run();
            assertEquals(2, post.state);
            // Each entry is method, path, X-Online-Host, X-Tnet and body; the GET had neither
            // header and an empty body, hence the trailing space.
            assertEquals("[GET /ok null null , POST /post null v1 a=1]", seen.toString());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void httpFollowsRedirectsThroughTheGatewayAndFailsOnOtherCodes() throws Exception {
        List<String> seen = new ArrayList<String>();
        HttpServer http = http(seen);
        try {
            // With the gateway property set, phttp URLs go to the local server with the URL's host
            // and port in X-Online-Host, as the log shows, and the 302 from /a is followed to /b
            // the same way.
            System.setProperty("Http-Gateway", "127.0.0.1:" + http.getAddress().getPort());
            RequestTask proxied = new RequestTask("phttp://tnet.invalid:81/a", 0, null, false);
            proxied.run();
            assertEquals(2, proxied.state);
            assertEquals("got /b", new String(proxied.response, "UTF-8"));
            assertEquals("[GET /a tnet.invalid:81 null , GET /b tnet.invalid:81 null ]", seen.toString());

            // A 404 tells the probe 0, leaves state 0 and stores no response.
            RequestTask missing = new RequestTask("phttp://tnet.invalid/missing", 0, vm, false);
            assertEquals(0, told(missing));
            assertEquals(0, missing.state);
            assertNull(missing.response);
        } finally {
            System.clearProperty("Http-Gateway");
            http.stop(0);
        }
    }

    @Test
    public void smsJobSendsTheTextToTheNumberAndFailsWithoutANewline() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream outbox = new ByteArrayOutputStream();
        // Standard output is captured because the SMS job's text is checked there; the original
        // stream is restored in finally.
        System.setOut(new PrintStream(outbox, true));
        try {
            GameConfig.optionValue = -1;
            // Sms starts the job, counts down and then waits, so its result arrives through
            // optionValue as in told().
            vm.callByName("Sms", null);
            assertEquals(1, result());
        } finally {
            System.setOut(out);
        }
        assertTrue(outbox.toString(), outbox.toString().contains("5550100: hi"));
        // Kind 2 is an SMS job; a target holding only a number, with no newline, ends in state 0.
        RequestTask noNewline = new RequestTask("5550100", 2, null, false);
        noNewline.run();
        assertEquals(0, noNewline.state);
    }

    static ServerSocket listen() throws IOException {
        ServerSocket s = new ServerSocket();
        // A 5 s accept timeout makes a job that never connects fail the test instead of hanging
        // it; port 0 lets the system pick a free port.
        s.setSoTimeout(5000);
        s.bind(new InetSocketAddress("127.0.0.1", 0));
        return s;
    }

    /** Runs the socket job as native 8216 does and returns the server's side. */
    static Socket connect(ServerSocket server, String token) throws IOException {
        RequestTask.closeConnection();
        RequestTask task = new RequestTask("socket://127.0.0.1:" + server.getLocalPort() + token, 1, null, false);
        task.run();
        assertEquals(2, task.state);
        Socket s = server.accept();
        s.setSoTimeout(5000);
        return s;
    }

    /** A copy of the packet the game loop last handled, once it has the type. */
    static DataPacket arrived(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        DataPacket p;
        while (((p = GameConfig.currentPacket) == null || p.type != type) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(type, p.type);
        return new DataPacket(p.data);
    }

    /** What the job tells the probe waiting in native 8193. */
    static int told(RequestTask task) throws InterruptedException {
        GameConfig.optionValue = -1;
        // Wait is called before run so the probe is already waiting when the job finishes.
        vm.callByName("Wait", null);
        task.run();
        return result();
    }

    static int result() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (GameConfig.optionValue == -1 && System.currentTimeMillis() < end) Thread.sleep(10);
        return GameConfig.optionValue;
    }

    static HttpServer http(final List<String> seen) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /a answers 302 with /b on the same host and port, /missing answers 404 with no body
        // (-1), and any other path gets 200 with got and the path.
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("X-Online-Host") + " "
                    + ex.getRequestHeaders().getFirst("X-Tnet") + " " + new String(readAll(ex.getRequestBody()), "UTF-8"));
            if (path.equals("/a")) {
                ex.getResponseHeaders().set("Location", "http://tnet.invalid:81/b");
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/missing")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] out = ("got " + path).getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        http.start();
        return http;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // The protected out field is the ByteArrayOutputStream passed to super, so bytes()
            // returns everything written so far.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** 'U', kind, then a 4-, 2- or 1-byte length ('A', 'B', 'C') counting header and length. */
    static void frame(Socket s, char kind, Out body) throws IOException {
        // 'A' uses 4 length bytes; 'B' and 'C' get 'D' - kind, 2 and 1; the 'C' frame with type
        // 4003 and UTF x has a 5-byte body, so its length is 2 + 1 + 5 = 8.
        int width = kind == 'A' ? 4 : 'D' - kind, length = 2 + width + body.bytes().length;
        Out f = new Out();
        f.write(new byte[] { 'U', (byte) kind });
        // Length bytes go out high byte first; write(int) keeps only the low 8 bits of each shift.
        for (int i = width - 1; i >= 0; i--) f.write(length >> 8 * i);
        f.write(body.bytes());
        s.getOutputStream().write(f.bytes());
    }
}
