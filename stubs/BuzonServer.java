/*
 * Stand-in (stubs/) for the site's buzón endpoint, which can't be had here. It stores each POSTed
 * body as a file in DIR and answers 201; a GET lists the files it holds, a name and its body a line.
 * Start: java stubs/BuzonServer.java PORT DIR   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class BuzonServer {
    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        Path dir = Files.createDirectories(Path.of(a[1]));
        AtomicInteger n = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            int code = 201;
            StringBuilder out = new StringBuilder();
            if ("POST".equals(x.getRequestMethod())) {
                Files.write(dir.resolve(System.currentTimeMillis() + "-" + n.incrementAndGet() + ".json"),
                        x.getRequestBody().readAllBytes());
            } else if ("GET".equals(x.getRequestMethod())) {
                code = 200;
                try (var fs = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) fs.sorted()::iterator)
                        out.append(f.getFileName()).append(' ').append(Files.readString(f)).append('\n');
                }
            } else code = 405;
            byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        System.out.println("BuzonServer en http://127.0.0.1:" + port + "/ guardando en " + dir);
    }
}
