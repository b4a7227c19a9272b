/*
 * Checks ClientNode end to end against a running Socket.IO server that also offers an HTTP /emit
 * endpoint. The test connects with a fresh session, has the server emit events to it, and reads
 * them from a queue that the callbacks fill. Each callback records its event name and payload as
 * one string, so the order and text of arrivals can be compared exactly. A five-second poll turns
 * a missing event into null, and the assertion then fails.
 */
package dating.letchat.ltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Needs the stand-in server: run through stubs/stand-in.sh, e.g.
 * bash stubs/stand-in.sh mvn -B test -Dtest=ClientNodeTest
 */
public class ClientNodeTest {
    /**
     * The Socket.IO server and its /emit endpoint share this base address.
     */
    static final String URL = "https://www.letchat.dating:8333";

    /**
     * Has the stand-in server emit an event with a JSON payload to every socket of a session,
     * and returns the number of sockets reached.
     */
    static int emit(String session, String event, String json) throws Exception {
        // Posts to /emit/<session>/<event> with the session and event placed in the path as they
        // are; the random UUIDs and plain event names used here need no encoding.
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/emit/" + session + "/" + event).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = connection.getInputStream();
        String reached = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // The response body is the count as plain text, trimmed before parsing.
        return Integer.parseInt(reached.trim());
    }

    @Test
    public void serverEventsReachTheirCallbacks() throws Exception {
        // The callbacks run on the client's thread, so a thread-safe queue carries their events to
        // the test thread.
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // A random session keeps this test's socket apart from any other socket on the server.
        String session = UUID.randomUUID().toString();
        ClientNode node = new ClientNode();
        node.ClientNodeInit(session, URL);
        // The callback is set after init but before connect, which is early enough because no
        // listener fires before connect.
        node.setClientCallback(new ClientNode.ClientCallback() {
            @Override
            public void onConnect() { events.add("connect"); }

            @Override
            public void onMessage(String message) { events.add("message " + message); }

            @Override
            public void onAlerte(String alerte) { events.add("alerte " + alerte); }

            @Override
            public void onPing() { events.add("ping"); }

            @Override
            public void onConnectError(String message) { events.add("connect_error " + message); }

            @Override
            public void onDisconnect(String message) { events.add("disconnect " + message); }
        });
        node.connect();
        assertEquals("connect", events.poll(5, TimeUnit.SECONDS));

        String message = "[{\"pseudo\":\"Zoe\",\"action\":\"visite\",\"to\":\"12\",\"ladate\":\"2024-05-01 10:00:00\"}]";
        // A count of 1 shows that the server delivered the event to this client's socket alone.
        assertEquals(1, emit(session, "message", message));
        assertEquals("message " + message, events.poll(5, TimeUnit.SECONDS));

        String alerte = "{\"p\":\"Zoe\",\"action\":\"invitation\",\"from\":\"12\"}";
        assertEquals(1, emit(session, "alerte", alerte));
        assertEquals("alerte " + alerte, events.poll(5, TimeUnit.SECONDS));

        // Events for another session don't arrive: the ping after them is the next event.
        assertEquals(0, emit(UUID.randomUUID().toString(), "message", message));
        assertEquals(0, emit(UUID.randomUUID().toString(), "alerte", alerte));
        assertEquals(1, emit(session, "ping", "{}"));
        assertEquals("ping", events.poll(5, TimeUnit.SECONDS));

        node.deconnect();
        // Closing from the client gives the reason io client disconnect; the last poll checks that
        // no further event follows within half a second.
        assertEquals("disconnect io client disconnect", events.poll(5, TimeUnit.SECONDS));
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
