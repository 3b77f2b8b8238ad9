// Stand-in for the pattern server (the JuggleInfoServlet), which can't be had: a small working
// replacement on the JDK alone. It serves POST /juggling/Juggling in the protocol that the MIDlet's
// HttpPoster and PatternMenu write and read, and keeps the uploaded patterns in memory while it runs.
// Start: java stubs/JuggleInfoServlet.java [port]   (port 8080 by default)

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class JuggleInfoServlet {
    static class Upload {
        int ballCount;
        String siteswap, name, firstName, lastName, email;
    }

    /** The uploaded patterns; a pattern's global id is its index. */
    static final List<Upload> patterns = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/juggling/Juggling", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            short opcode = in.readShort();
            String action = in.readUTF();
            synchronized (patterns) {
                if (opcode == 2 && action.equals("add")) {
                    Upload p = new Upload();
                    p.ballCount = in.readInt();
                    p.siteswap = in.readUTF();
                    p.name = in.readUTF();
                    p.firstName = in.readUTF();
                    p.lastName = in.readUTF();
                    p.email = in.readUTF();
                    patterns.add(p);
                    out.writeUTF("OK");
                    out.writeInt(patterns.size() - 1);
                } else if (opcode == 1 && action.equals("list")) {
                    in.readInt();
                    out.writeUTF("OK");
                    out.writeInt(patterns.size());
                    for (int id = 0; id < patterns.size(); id++) {
                        Upload p = patterns.get(id);
                        out.writeInt(id);
                        out.writeInt(p.ballCount);
                        out.writeUTF(p.siteswap);
                        out.writeUTF(p.name);
                    }
                } else {
                    out.writeUTF("Unknown action " + action);
                }
            }
            byte[] body = bytes.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "data/binary");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("JuggleInfoServlet stand-in listening on port " + port);
    }
}
