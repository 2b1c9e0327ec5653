/*
 * Stand-in for the MBus message server, which can't be had here. It speaks the protocol as the
 * client library com.alvotro.ms.Messenger speaks it (see mbus-protocol.md in the shared folder):
 * sessions (CONN), subscriptions (SUBS, UNSB, LIST), delivery of DATA to every session with a
 * matching subscription, and ECHO. It binds to localhost and runs one thread per connection.
 *
 * Run: java -cp target/classes MBusServer [port] [accepted external session ...]
 */
import static com.alvotro.ms.MBusServiceHelper.MSG_DEFAULT_PORT;
import static com.alvotro.ms.Messenger.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MBusServer {

    private static final int RESULT_OK = 0;
    private static final int RESULT_INVALID_SESSION_ID = 1;
    private static final int PROTOCOL_VERSION = 1;

    private final ServerSocket serverSocket;
    private final List<String> acceptedSessions;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastId = new AtomicInteger();
    private final Thread acceptor = new Thread(this::accept, "MBusServer");

    /** Starts serving on port (0 picks a free one); an external session is accepted only if listed. */
    public MBusServer(int port, String... acceptedSessions) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.acceptedSessions = Arrays.asList(acceptedSessions);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and, once nothing more can be accepted, every connection. */
    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        acceptor.join();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Session session = new Session(serverSocket.accept());
                sessions.add(session);
                session.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /** A subscription or message spec: device IP and ID, and the type masks. */
    private static class Spec {
        String devIP;
        String devID;
        int ctxType;
        int evtType;
        int procLvl;
        byte[] chunk;

        boolean matches(Spec message) {
            return (ctxType & message.ctxType) != 0 && (evtType & message.evtType) != 0
                    && (procLvl & message.procLvl) != 0
                    && (devIP.equals("0.0.0.0") || devIP.equals(message.devIP))
                    && (devID.equals("0") || devID.equals(message.devID));
        }
    }

    private class Session extends Thread {
        final Socket socket;
        String greeting;
        final Map<Integer, Spec> subscriptions = new ConcurrentHashMap<>();

        Session(Socket socket) {
            super("MBusServer session");
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] header = new byte[12];
                    in.readFully(header);
                    ByteBuffer h = buffer(header);
                    int sign = h.getInt();
                    int length = h.getInt();
                    if (h.getInt() != (sign ^ length) || length < 4) {
                        throw new IOException("Bad chunk");
                    }
                    byte[] payload = new byte[length - 4];
                    in.readFully(payload);
                    handle(sign, buffer(payload));
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                sessions.remove(this);
            }
        }

        private void handle(int sign, ByteBuffer request) throws IOException {
            if (sign == SIGN_CONN) {
                String extSession = request.getInt() == AUTH_EXTSESSION ? readString(request) : null;
                greeting = readString(request);
                if (extSession != null && !acceptedSessions.contains(extSession)) {
                    write(chunk(SIGN_CONN, ints(SIGN_CONN, RESULT_INVALID_SESSION_ID)));
                    return;
                }
                write(chunk(SIGN_CONN, ints(SIGN_CONN, RESULT_OK, lastId.incrementAndGet(), PROTOCOL_VERSION)));
            } else if (sign == SIGN_SUBS) {
                if (request.getInt(0) != SIGN_SPEC) {
                    request.getInt(); // session id
                }
                int subscriptionId = lastId.incrementAndGet();
                subscriptions.put(subscriptionId, readSpec(request));
                write(chunk(SIGN_SUBS, ints(SIGN_SUBS, RESULT_OK, subscriptionId)));
            } else if (sign == SIGN_UNSB) {
                subscriptions.remove(request.getInt(request.limit() - 4));
            } else if (sign == SIGN_DATA) {
                byte[] forward = chunk(SIGN_DATA, request.array());
                request.getInt(); // user id
                Spec message = readSpec(request);
                for (Session session : sessions) {
                    if (session.subscriptions.values().stream().anyMatch(sub -> sub.matches(message))) {
                        session.write(forward);
                    }
                }
            } else if (sign == SIGN_LIST) {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                int count = 0;
                for (Session session : sessions) {
                    for (Spec spec : session.subscriptions.values()) {
                        list.writeBytes(spec.chunk);
                        list.writeBytes(string(session.greeting));
                        count++;
                    }
                }
                write(chunk(SIGN_LIST, ints(SIGN_LIST, RESULT_OK),
                        chunk(SIGN_SLST, ints(count), list.toByteArray())));
            } else if (sign == SIGN_ECHO) {
                write(chunk(SIGN_ECHO_ACK, ints(0)));
            }
        }

        /** Writes a whole chunk at once, so chunks that other sessions forward do not interleave. */
        private void write(byte[] chunk) throws IOException {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(chunk);
                out.flush();
            }
        }
    }

    private static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = buffer(new byte[4 * values.length]);
        for (int value : values) {
            b.putInt(value);
        }
        return b.array();
    }

    private static byte[] chunk(int sign, byte[]... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            payload.writeBytes(part);
        }
        int length = payload.size() + 4;
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.writeBytes(ints(sign, length, sign ^ length));
        chunk.writeBytes(payload.toByteArray());
        return chunk.toByteArray();
    }

    private static byte[] string(String s) {
        byte[] bytes = s.getBytes();
        return chunk(SIGN_TEXT, ints(bytes.length), bytes);
    }

    /** Reads a sub-chunk of the given sign and returns its payload. */
    private static ByteBuffer readChunk(ByteBuffer in, int sign) throws IOException {
        int fSign = in.getInt();
        int length = in.getInt();
        if (fSign != sign || in.getInt() != (sign ^ length) || length < 4) {
            throw new IOException("Bad subchunk");
        }
        byte[] payload = new byte[length - 4];
        in.get(payload);
        return buffer(payload);
    }

    private static String readString(ByteBuffer in) throws IOException {
        ByteBuffer text = readChunk(in, SIGN_TEXT);
        byte[] bytes = new byte[text.getInt()];
        text.get(bytes);
        return new String(bytes);
    }

    private static Spec readSpec(ByteBuffer in) throws IOException {
        int start = in.position();
        ByteBuffer specChunk = readChunk(in, SIGN_SPEC);
        Spec spec = new Spec();
        spec.devIP = readString(specChunk);
        spec.devID = readString(specChunk);
        spec.ctxType = specChunk.getInt();
        spec.evtType = specChunk.getInt();
        spec.procLvl = specChunk.getInt();
        spec.chunk = Arrays.copyOfRange(in.array(), start, in.position());
        return spec;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : MSG_DEFAULT_PORT;
        MBusServer server = new MBusServer(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("MBus server stand-in listening on localhost:" + server.getPort());
    }
}
