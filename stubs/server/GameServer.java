// Stand-in for the game's server, which is not rebuilt: it only serves the files of one folder.
// For each connection it reads the client's optional 6-byte token, then its frames ('U', 'A', a 4-byte
// length that counts the header and itself, the body), and prints a line for every packet. A file
// request (packet 2381: int session key, UTF name) is answered with the named file cut into 2382 frames
// (UTF name, int chunk id, int total size, int offset, int count and the bytes), the last chunk first:
// the client puts each chunk at its offset. A name the folder does not hold gets a line and no answer.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class GameServer implements Runnable {
    private final ServerSocket listener;
    private final File folder;
    private final int chunkSize;

    public GameServer(int port, File folder, int chunkSize) throws IOException {
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        this.chunkSize = chunkSize;
    }

    /** java server.GameServer PORT FOLDER [CHUNK_BYTES] */
    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 4096);
        System.out.println("serving " + server.folder + " on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void run() {
        while (true) {
            try {
                final Socket client = listener.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] head = new byte[2];
            in.readFully(head);
            if (head[0] != 'U' || head[1] != 'A') {
                in.readFully(new byte[4]); // the rest of the token
                in.readFully(head);
            }
            while (true) {
                int length = in.readInt();
                byte[] body = new byte[length - 6];
                in.readFully(body);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
                int type = packet.readShort();
                System.out.println("packet " + type + ", " + length + " bytes");
                if (type == 2381) {
                    packet.readInt(); // the session key
                    send(out, packet.readUTF());
                }
                in.readFully(head);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private void send(DataOutputStream out, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            System.out.println("no file " + name);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        for (int offset = Math.max(0, data.length - 1) / chunkSize * chunkSize; offset >= 0; offset -= chunkSize) {
            int count = Math.min(chunkSize, data.length - offset);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bytes);
            body.writeShort(2382);
            body.writeUTF(name);
            body.writeInt(0); // the chunk id, which the client keeps as the file's revision
            body.writeInt(data.length);
            body.writeInt(offset);
            body.writeInt(count);
            body.write(data, offset, count);
            out.writeByte('U');
            out.writeByte('A');
            out.writeInt(6 + bytes.size());
            bytes.writeTo(out);
        }
        out.flush();
    }
}
