/*
 * Checks the Messenger client against an MBusServer on a free loopback port, which is made before
 * each test and stopped after it. A client gets a message back when the server finds a matching
 * subscription in any session, its own included. Sink callbacks from a started listener go into a
 * queue that the test thread polls with timeouts. The last test skips the server and feeds a
 * malformed reply from a bare socket.
 */
import static org.junit.Assert.*;

import com.alvotro.ms.Messenger;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client library's jobs, against the MBus server stand-in on a free loopback port. */
public class MessengerTest {
    private static final String DEVICE = "1.2.3.4_5";
    private MBusServer server;
    /**
     * Written from the listener's thread and polled by the test thread; JUnit makes a new test
     * object for each test, so the queue starts empty every time.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Messenger.MessageSink sink = new Messenger.MessageSink() {
        public void on_new_message(Messenger.Message m) {
            events.add("message " + m.body);
        }

        public void on_connect() {
            events.add("connect");
        }

        public void on_disconnect(String reason) {
            events.add("disconnect");
        }

        public void on_send_error(Messenger.Message m) {
        }
    };

    @Before
    public void startServer() throws IOException {
        // The field is static and one test lowers it to 1, so it is reset here to keep that change
        // out of later tests.
        Messenger.ListenTimeoutMs = 200;
        // Port 0 picks a free port, and good-session is the only external session the server
        // accepts.
        server = new MBusServer(0, "good-session");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private Messenger open(Messenger.MessageSink aSink, String session) {
        Messenger messenger = new Messenger("localhost", server.getPort(), aSink, session, "test client");
        messenger.setRetryOptions(1, 0);
        return messenger;
    }

    @Test
    public void sendsAndReceivesMessageWithAttachments() throws Exception {
        Messenger m = open(null, null);
        m.subscribe(m.new Message(32, 4, 1, DEVICE));
        Messenger.Message message = m.new Message(32, 4, 1, DEVICE, "hello");
        message.addAttachment("first", new byte[] {1, 2});
        message.addAttachment("second", "x".getBytes());
        // Comes back to this same client, whose session holds the matching subscription made
        // above.
        m.send(message);
        // The message arrives ahead of this subscription's answer and is kept for recv().
        m.subscribe(m.new Message(32, 4, 1, "9.9.9.9_0"));

        Messenger.Message received = m.recv(2000);
        assertEquals("hello", received.body);
        assertEquals(DEVICE, received.getDevID());
        assertEquals(2, received.getAttachmentCount());
        assertEquals("second", received.getAttachmentDescriptor(1));
        assertArrayEquals(new byte[] {1, 2}, received.getAttachment(0));
        m.close();
    }

    @Test
    public void nothingArrivesAfterUnsubscribe() throws Exception {
        Messenger m = open(null, null);
        m.subscribe(m.new Message(32, 4, 1, DEVICE));
        // The server sends no answer to an unsubscribe; after it no subscription matches, so
        // recv(300) gives null.
        assertTrue(m.unsubscribe(m.new Message(32, 4, 1, DEVICE)));
        m.send(m.new Message(32, 4, 1, DEVICE, "hello"));
        assertNull(m.recv(300));
        m.close();
    }

    @Test
    public void listsSubscriptionsWithTheirSubscriber() throws Exception {
        Messenger m = open(null, null);
        int port = server.getPort();
        server.stop();
        // The client sees the stopped server as an IOException, and the new server on the same
        // port starts with no subscriptions.
        assertThrows(IOException.class, () -> m.recv(2000));
        server = new MBusServer(port);
        // Subscribing while disconnected connects first and subscribes once.
        m.subscribe(m.new Message(32, 4, 1, DEVICE));
        Messenger.Subscription[] list = m.subscriptionList();
        assertEquals(1, list.length);
        assertEquals(DEVICE, list[0].Spec.getDevID());
        // The server lists each subscription with the greeting its session sent at connect, which
        // is expected here to be the client's name.
        assertEquals("test client", list[0].Subscriber);
        m.close();
    }

    @Test
    public void listenerDeliversAndReconnectsWithItsSubscriptions() throws Exception {
        Messenger listener = open(sink, null);
        // No wait here: on_connect has already run by the time the constructor returns.
        assertEquals("connect", events.poll());
        listener.subscribe(listener.new Message(32, 4, 1, DEVICE));
        Messenger.ListenTimeoutMs = 1; // the listener probes the link all the time
        listener.start();
        assertEquals(1, listener.subscriptionList().length);
        for (int i = 0; i < 1000; i++) {
            // These sends share the link with the running listener thread; none of them matches
            // DEVICE, so the next event must be message first.
            listener.send(listener.new Message(32, 4, 1, 0, "9.9.9.9_1", "while probing"));
        }
        Messenger.ListenTimeoutMs = 200;
        Messenger sender = open(null, null);
        sender.send(sender.new Message(32, 4, 1, 0, DEVICE, "first"));
        assertEquals("message first", events.poll(5, TimeUnit.SECONDS));
        sender.close();

        int port = server.getPort();
        server.stop();
        // After a restart the new server holds no subscriptions, so message second reaches the
        // listener only if it reconnects and subscribes again.
        assertEquals("disconnect", events.poll(5, TimeUnit.SECONDS));
        server = new MBusServer(port);
        assertEquals("connect", events.poll(10, TimeUnit.SECONDS));
        sender = open(null, null);
        sender.send(sender.new Message(32, 4, 1, 0, DEVICE, "second"));
        assertEquals("message second", events.poll(5, TimeUnit.SECONDS));
        sender.close();
        listener.close();
    }

    @Test
    public void refusedSessionIsDeniedAndStopsReconnecting() throws Exception {
        Messenger good = open(null, "good-session");
        assertTrue(good.isConnected());
        good.close();

        Messenger m = open(sink, "bad-session");
        // A session that is not on the server's list gets RESULT_INVALID_SESSION_ID, which
        // surfaces here as AccessDeniedException.
        assertThrows(Messenger.AccessDeniedException.class, () -> m.subscribe(m.new Message(32, 4, 1, DEVICE)));
        m.start();
        // The listener thread must end within 2 seconds instead of retrying.
        m.join(2000);
        assertFalse(m.isAlive());
        assertFalse(events.contains("connect"));
    }

    @Test
    public void replyWithWrongCheckValueIsBadChunk() throws Exception {
        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = fake.accept()) {
                    int conn = Messenger.SIGN_CONN;
                    // Ten ints, 40 bytes. First comes a CONN reply of length 20 (4 plus four ints:
                    // sign, result 0, id 1, version 1) with check conn ^ 20. Then comes a DATA
                    // header of length 4 whose check field is 0.
                    ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
                    b.putInt(conn).putInt(20).putInt(conn ^ 20).putInt(conn).putInt(0).putInt(1).putInt(1);
                    b.putInt(Messenger.SIGN_DATA).putInt(4).putInt(0);
                    s.getOutputStream().write(b.array());
                    // Holds the socket open until the client closes it, so recv fails on the
                    // header and not on end of stream.
                    s.getInputStream().readAllBytes();
                } catch (IOException e) {
                    // the client closed
                }
            }).start();
            Messenger m = new Messenger("localhost", fake.getLocalPort(), null);
            assertTrue(m.isConnected());
            IOException e = assertThrows(IOException.class, () -> m.recv(2000));
            assertTrue(e.getMessage(), e.getMessage().startsWith("Bad chunk"));
            assertFalse(m.isConnected());
        }
    }
}
