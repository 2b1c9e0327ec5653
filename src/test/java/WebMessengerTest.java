/*
 * Drives the WebMessenger applet through BrowserPage, which hands it NAME=VALUE parameters, runs
 * calls written as "name args" and records each call the applet makes back to the page. Each test
 * gets a fresh MBusServer on a free port, and afterwards the page is closed first and then the
 * server.
 */
import static org.junit.Assert.*;

import com.alvotro.ms.Messenger;
import java.io.IOException;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The applet's jobs, through the page stand-in and the MBus server stand-in. */
public class WebMessengerTest {
    private static final String ALL = "32|4|1|0.0.0.0_0";
    private MBusServer server;
    private BrowserPage page;

    @Before
    public void startServer() throws IOException {
        Messenger.ListenTimeoutMs = 200;
        server = new MBusServer(0);
    }

    @After
    public void stop() throws Exception {
        page.close();
        server.stop();
    }

    private BrowserPage open(String... params) throws IOException {
        String[] all = new String[params.length + 1];
        // Every page gets this test's server port ahead of the test's own parameters.
        all[0] = "SERVER_PORT=" + server.getPort();
        System.arraycopy(params, 0, all, 1, params.length);
        return new BrowserPage(all);
    }

    @Test
    public void nonblockingPageIsCalledBackForConnectReadyAndMessages() throws Exception {
        page = open("CLIENT_MODE=NONBLOCKING", "SUBSCRIPTION=" + ALL, "CALLBACK_NAME=onMessage",
                "CALLBACK_ONCONNECT=connected", "CALLBACK_ONAPPLETREADY=ready");
        // Both callbacks have already happened, in this order, by the time the page's constructor
        // returns.
        assertEquals(List.of("connected()", "ready()"), page.calls);

        Messenger other = new Messenger("localhost", server.getPort(), null);
        other.send(other.new Message(32, 4, 1, 0, "1.2.3.4_5", "hello"));
        // The message callback comes from another thread, so the test waits up to 5 seconds for a
        // third recorded call.
        for (long end = System.currentTimeMillis() + 5000; page.calls.size() < 3
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(3, page.calls.size());
        assertTrue(page.calls.get(2), page.calls.get(2).matches("onMessage\\(Message devID:1\\.2\\.3\\.4_5 .*body:hello\\)"));
        other.close();
    }

    @Test
    public void blockingPageSubscribesSendsAndReceives() throws Exception {
        page = open();
        assertEquals(true, page.callApplet("subscribe " + ALL));
        page.callApplet("send 32|4|1|0|1.2.3.4_5|hello");
        assertEquals("hello", ((Messenger.Message) page.callApplet("recv 2000")).body);

        assertEquals(true, page.callApplet("unsubscribe " + ALL));
        page.callApplet("send 32|4|1|0|1.2.3.4_5|again");
        assertNull(page.callApplet("recv 300"));

        assertEquals(true, page.callApplet("isConnected"));
        page.close();
        // Closing the page runs stop and destroy, and after that the applet reports no connection.
        assertEquals(false, page.callApplet("isConnected"));
    }

    @Test
    public void badInputFromThePageSendsNothing() throws Exception {
        page = open();
        page.callApplet("subscribe " + ALL);
        // A non-numeric class field and a device without an _ part are given here, and the test
        // expects nothing to come back from either.
        page.callApplet("send 32|x|1|0|1.2.3.4_5|hello");
        page.callApplet("send 32|4|1|0|1.2.3.4|hello");
        assertNull(page.callApplet("recv 300"));
        assertEquals(false, page.callApplet("subscribe 32|4|1|1.2.3.4"));
    }
}
