/*
 * Wraps a Socket.IO client: ClientNodeInit builds the socket and binds each server event to one
 * method of ClientCallback, and connect and deconnect open and close the connection. Calls must
 * come in order. ClientNodeInit must run first, because connect and deconnect use the socket it
 * creates. setClientCallback must run before connect, because every listener calls the callback
 * field without a null check. Payloads are turned into strings before they reach the callback, so
 * its users parse the JSON text themselves.
 */
package dating.letchat.ltc;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Socket.IO connection to the site's socket server. The session goes in the handshake query,
 * and the server's events reach the callback on the client's own thread.
 */
public class ClientNode {
    private Socket socket;
    /**
     * Each listener reads this field when its event arrives, so replacing it later redirects only
     * the events that follow.
     */
    ClientCallback clientCallback;

    public interface ClientCallback {
        void onConnect();
        void onMessage(String message);
        void onAlerte(String alerte);
        void onPing();
        void onConnectError(String message);
        void onDisconnect(String message);
    }

    public void ClientNodeInit(String session, String url) throws URISyntaxException {
        IO.Options options = new IO.Options();
        // The server learns the session from the handshake query; a session of abc gives the query
        // session=abc.
        options.query = "session=" + session;
        socket = IO.socket(url, options);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                clientCallback.onConnect();
            }
        });
        // A message's payload is a JSON array, passed on as its JSON text.
        socket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only the first argument is passed on; any further arguments from the server are
                // dropped.
                clientCallback.onMessage(args[0].toString());
            }
        });
        // An alert's payload is a JSON object, passed on as its JSON text.
        socket.on("alerte", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                clientCallback.onAlerte(args[0].toString());
            }
        });
        socket.on("ping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                clientCallback.onPing();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A connect error may come with no argument, and the empty string is then passed;
                // String.valueOf turns a null first argument into the text "null".
                clientCallback.onConnectError(args.length > 0 ? String.valueOf(args[0]) : "");
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                clientCallback.onDisconnect(args.length > 0 ? String.valueOf(args[0]) : "");
            }
        });
    }

    public void setClientCallback(ClientCallback callback) {
        clientCallback = callback;
    }

    public void connect() {
        socket.connect();
    }

    public void deconnect() {
        // Closing from this side still fires the disconnect listener, which ClientNodeTest checks
        // with the reason io client disconnect.
        socket.close();
    }
}
