/*
 * Checks that HttpPoster refuses any answer other than an OK of type data/binary. Each test runs
 * against a fresh local HTTP server that answers every request under / with the status, type and
 * body given to post. post returns the exception's message, or null when the post goes through.
 */
package app.net.http;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Phone;

public class HttpPosterTest {
    private HttpServer server;

    /** Posts to a server that answers with that status, type and body. */
    private String post(int status, String type, String body) throws Exception {
        // Port 0 has the system pick a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        // The MIDlet runs in the emulator during the post, with its animation stopped.
        Phone.start().menu.animation.stopAndJoin();
        try {
            new HttpPoster().post("http://localhost:" + server.getAddress().getPort() + "/", new UrlHolder(), (short) 1, new byte[] {1});
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void anAnswerOtherThanOkIsRefused() throws Exception {
        assertEquals("Bad Response code [500]", post(500, "data/binary", "x"));
    }

    @Test
    public void anAnswerOfAnotherTypeIsRefusedWithItsText() throws Exception {
        assertEquals("Not a pattern", post(200, "text/plain", "Not a pattern"));
    }
}
