// Stand-in for the plugin update server: serves the extension jars in one folder over HTTP on
// localhost. GET /extensions?version=V lists, a line each, "name<TAB>version<TAB>jar" of every
// jar whose manifest's Galvovan-Version is V or missing; GET /jars/NAME gives that jar.
// Start: java stubs/update-server/UpdateServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/extensions", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = query != null && query.startsWith("version=") ? query.substring(8) : "";
            StringBuilder listing = new StringBuilder();
            File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
            for (File jar : jars == null ? new File[0] : jars) {
                try (JarFile file = new JarFile(jar)) {
                    Attributes manifest = file.getManifest().getMainAttributes();
                    String wanted = manifest.getValue("Galvovan-Version");
                    if (wanted == null || wanted.equals(version)) {
                        listing.append(manifest.getValue("Bundle-SymbolicName")).append('\t')
                                .append(manifest.getValue("Bundle-Version")).append('\t').append(jar.getName()).append('\n');
                    }
                }
            }
            send(exchange, 200, listing.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/jars/", exchange -> {
            File jar = new File(folder, exchange.getRequestURI().getPath().substring("/jars/".length()));
            if (jar.isFile() && jar.getParentFile().equals(folder)) {
                send(exchange, 200, Files.readAllBytes(jar.toPath()));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
