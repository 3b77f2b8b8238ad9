/*
 * Runs the Upload and Server jobs against stubs/JuggleInfoServlet.java, launched as a separate
 * java process on a free port before each test and destroyed after it. The MIDlet is started with
 * a JAD whose JuggleInfoServlet property names that port. The server keeps uploads only in memory
 * and gives each one its list index as its global id. So every test starts from an empty server,
 * and the first upload gets id 0.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.juggling.Pattern;
import app.juggling.Profile;

/** Upload and Server, against the pattern server's stand-in in stubs/, started as its README command does. */
public class ServerJobsTest {
    private Process server;
    private Phone phone;
    private int port;

    static int freePort() throws Exception {
        // The socket closes on return, which leaves the port free for the server process to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the MIDlet with its JuggleInfoServlet property pointing at this machine's port. */
    static Phone startWithServer(int port) throws Exception {
        File jad = File.createTempFile("juggling", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("JuggleInfoServlet: http://localhost:" + port + "/juggling/Juggling\n");
        }
        return Phone.start("--propertiesjad", jad.getPath());
    }

    @Before
    public void start() throws Exception {
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/JuggleInfoServlet.java",
                "" + port).inheritIO().start();
        // Tries to connect every 100 ms, for about 30 seconds, until the server is listening.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (Exception notYet) {
                if (i > 300) throw notYet;
                Thread.sleep(100);
            }
        }
        phone = startWithServer(port);
    }

    @After
    public void stop() {
        phone.menu.animation.stopAndJoin();
        server.destroy();
    }

    private void upload(String name) throws Exception {
        phone.choose("Menu", 2, "OK");
        phone.choose("Saved", Arrays.asList(phone.items("Saved")).indexOf(name), "Upload");
    }

    @Test
    public void uploadKeepsTheServersIdOnce() throws Exception {
        upload("5BallFlash");
        // Upload needs an owner profile. With one set, the server's id 0 is kept in the local
        // record, and a third upload is refused without adding a local record.
        assertEquals("Please set your owner id", phone.alert());
        phone.menu.store.saveProfile(new Profile("Ann", "Lee", "ann@example.org"));
        upload("5BallFlash");
        assertEquals("Server Allocated global Pattern ID of 0", phone.alert());
        assertEquals(0, phone.menu.store.findPattern("5BallFlash").globalId);
        upload("5BallFlash");
        assertEquals("Pattern already held on Server", phone.alert());
        assertEquals(1, phone.menu.store.loadPatterns().length);
    }

    @Test
    public void serverListsJugglesAndSavesPatterns() throws Exception {
        Pattern box = new Pattern();
        box.ballCount = 3;
        box.siteswap = "51";
        box.patternName = "Box";
        phone.menu.store.savePattern(box);
        phone.menu.store.saveProfile(new Profile("Ann", "Lee", "ann@example.org"));
        upload("5BallFlash");
        phone.alert();
        upload("Box");
        phone.alert();
        // Box is uploaded as id 1 and then deleted locally, so that it can be saved back from the
        // server's list.
        phone.menu.store.deletePattern("Box");

        phone.choose("Menu", 3, "OK");
        phone.command("Server", "Refresh");
        assertEquals("2 Server Patterns downloaded", phone.alert());
        List<String> items = Arrays.asList(phone.items("Server"));
        assertEquals(2, items.size());
        phone.choose("Server", items.indexOf("Box"), "OK");
        phone.shows("Juggling");
        phone.waitForBalls(3);
        phone.choose("Server", items.indexOf("Box"), "Save");
        // The saved record takes the server's id 1 and ball count 3. 5BallFlash is still held
        // locally, so saving it from the server is refused by name.
        assertEquals("Pattern Box saved ID = 5", phone.alert());
        Pattern saved = phone.menu.store.findPattern("Box");
        assertEquals(1, saved.globalId);
        assertEquals(3, saved.ballCount);
        phone.choose("Server", items.indexOf("5BallFlash"), "Save");
        assertEquals("Pattern of that name exists", phone.alert());
    }

    @Test
    public void unreachableServerShowsAFailure() throws Exception {
        // With the process gone, nothing listens on the port, so the connection is refused.
        server.destroy();
        server.waitFor();
        phone.choose("Menu", 3, "OK");
        phone.command("Server", "Refresh");
        assertEquals("Server Response Connection refused", phone.alert());
    }

    @Test
    public void commandsAreTakenWhileTheServerIsSlow() throws Exception {
        server.destroy();
        server.waitFor();
        phone.choose("Menu", 3, "OK");
        Command back = phone.commandOf("Server", "Back");
        // A socket on the same port accepts the Refresh request but never answers, so the request
        // hangs. Back is given from another thread and must return within two seconds, so
        // commandAction must not wait for the slow request.
        try (ServerSocket silent = new ServerSocket(port)) {
            phone.menu.commandAction(phone.commandOf("Server", "Refresh"), phone.screen("Server"));
            try (Socket request = silent.accept()) {
                Thread press = new Thread(() -> phone.menu.commandAction(back, phone.screen("Server")));
                press.start();
                press.join(2000);
                assertFalse("Back waits until the server answers", press.isAlive());
            }
        }
        phone.shows("Menu");
    }
}
