package dfu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * STAND-IN for the DFU REST server that net.teltavia.update.DFUUpdate talks to, which can't be had here.
 * It serves the release files of a folder laid out as folder/serie/type/version.zip, on loopback only:
 *   POST /api/dfu/v1/token                          body {"date": ...} -> {"code":200,"data":{"token":"..."}}
 *   GET  /api/dfu/v1/release/serie/type/latest      -> {"code":200,"data":{"release":{"file_id":"..."}}}
 *   GET  /api/dfu/v1/files/file_id                  -> the release's bytes
 * Anything else answers 404 with {"code":404,"data":{"message":"..."}}.
 * Start: java stubs/dfu/DFUServer.java PORT FOLDER
 */
public class DFUServer {

    private static final String ROOT = "/api/dfu/v1";
    private static final Pattern DATE = Pattern.compile("\"date\"\\s*:\\s*\"[^\"]+\"");
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*\\.zip");

    private final Path folder;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public DFUServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DFUServer server = new DFUServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("DFU stand-in on http://127.0.0.1:" + server.getPort() + ROOT + " serving " + server.folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(ROOT + "/") ? path.substring(ROOT.length() + 1).split("/") : new String[0];
        try {
            if (method.equals("POST") && parts.length == 1 && parts[0].equals("token")) {
                token(exchange);
            } else if (method.equals("GET") && parts.length == 4 && parts[0].equals("release") && parts[3].equals("latest")) {
                latest(exchange, parts[1], parts[2]);
            } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("files")) {
                file(exchange, parts[1]);
            } else {
                error(exchange, 404, "Not found : " + method + " " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!DATE.matcher(body).find()) {
            error(exchange, 400, "The request needs a date");
            return;
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        json(exchange, 200, "{\"code\":200,\"data\":{\"token\":\"" + String.format("%032x", new BigInteger(1, token)) + "\"}}");
    }

    private void latest(HttpExchange exchange, String serie, String type) throws IOException {
        Path dir = inside(folder.resolve(serie).resolve(type));
        Path release = null;
        if (dir != null && Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                release = files.filter(f -> VERSION.matcher(f.getFileName().toString()).matches())
                        .max(Comparator.comparing(DFUServer::versionOf, Arrays::compare))
                        .orElse(null);
            }
        }
        if (release == null) {
            error(exchange, 404, "No release for " + serie + "/" + type);
            return;
        }
        String fileId = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(folder.relativize(release).toString().getBytes(StandardCharsets.UTF_8));
        json(exchange, 200, "{\"code\":200,\"data\":{\"release\":{\"file_id\":\"" + fileId + "\"}}}");
    }

    private void file(HttpExchange exchange, String fileId) throws IOException {
        Path release;
        try {
            release = inside(folder.resolve(new String(Base64.getUrlDecoder().decode(fileId), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException e) {
            release = null;
        }
        if (release == null || !Files.isRegularFile(release)) {
            error(exchange, 404, "No file " + fileId);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        send(exchange, 200, Files.readAllBytes(release));
    }

    /** Version numbers of a release file's name, compared part by part. */
    private static long[] versionOf(Path release) {
        String name = release.getFileName().toString();
        return Arrays.stream(name.substring(0, name.length() - ".zip".length()).split("\\."))
                .mapToLong(Long::parseLong).toArray();
    }

    /** The path, or null when it leaves the served folder. */
    private Path inside(Path path) {
        Path normal = path.normalize();
        return normal.startsWith(folder) ? normal : null;
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        json(exchange, code, "{\"code\":" + code + ",\"data\":{\"message\":\"" + escaped + "\"}}");
    }

    private void json(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
