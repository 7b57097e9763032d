// Stand-in for the game's web server, over the JDK's com.sun.net.httpserver: the program reaches it
// through Java's proxy properties (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests
// for any host land here. It answers the update check (lux/version/) with the version and change
// list it was started with ('~' marks a line break in the changes), takes tracker announcements
// (lux/tracker/?name=NAME&players=N&port=PORT) and checks back on the announcer's port with the
// LUXTRACKER- handshake, and logs ranking reports (lux/addranking.php). Anything else is a 404.
// Start: java -cp target/lux.jar WebStandIn PORT VERSION "CHANGES"

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Vector;

public class WebStandIn {
    private final HttpServer server;
    private final String version, changes;
    /** One line per request received, in order, e.g. "tracker Bob players=1 port=6619 verify". */
    final Vector log = new Vector();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "");
    }

    /** Port 0 picks a free port; port() tells which. */
    static WebStandIn start(int port, String version, String changes) throws IOException {
        return new WebStandIn(port, version, changes);
    }

    private WebStandIn(int port, String version, String changes) throws IOException {
        this.version = version;
        this.changes = changes;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("WebStandIn -> listening on port " + port() + ", version " + version);
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String answer;
        if (path.equals("/lux/version/")) {
            note("version " + query);
            answer = "<number>" + version + "</number><changes>" + changes + "</changes>";
        } else if (path.equals("/lux/tracker/")) {
            String name = param(query, "name"), port = param(query, "port");
            boolean ok = checkBack(ex, port);
            note("tracker " + name + " players=" + param(query, "players") + " port=" + port + (ok ? " verify" : " unreachable"));
            answer = "<message>" + (ok ? "Your game '" + name + "' is listed on the tracker" : "The tracker could not reach your game on port " + port) + "</message>";
        } else if (path.equals("/lux/addranking.php")) {
            note("ranking " + URLDecoder.decode(String.valueOf(query), "UTF-8"));
            answer = "<message>The game was added to the rankings</message>";
        } else {
            note("404 " + path);
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Connects to the announcer's address and port, sends the check and waits for the verify line. */
    private boolean checkBack(HttpExchange ex, String port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ex.getRemoteAddress().getAddress(), Integer.parseInt(port)), 3000);
            s.setSoTimeout(3000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            w.write("LUXTRACKER-0.1:check\n");
            w.flush();
            return "LUXTRACKER-0.1:verify".equals(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
        } catch (Exception e) {
            return false;
        }
    }

    private static String param(String query, String key) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private void note(String line) {
        log.add(line);
        System.out.println("WebStandIn -> " + line);
    }
}
