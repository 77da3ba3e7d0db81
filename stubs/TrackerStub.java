// Stand-in for the tracking server that NetLogger talks to (tracker.example, logserver.example,
// server1-3.example). Not the real server, only a small local replacement for tests and tries:
// it serves the files of a data folder and stores what the app sends there (and each request's
// line in requests.log).
// Run: java stubs/TrackerStub.java [port, 80] [data folder, stubs/data]
//   GET  /data/<file>, /yachtrace/data/<file>   that file of the data folder (androidver.txt, yachtlist.txt)
//   GET  /gpspos/gpspos?cmd=dbserver&name=N     the host name it was reached under
//   POST /gpspos/register                       register.txt of the data folder if present, else OK
//   POST /gpspos/Gpsposv2                       cmd=deviceid: data kept in device-<name>.txt, answers msg.txt or OK;
//                                               positions: appended to track-<name>.txt, answers OK
//   POST /Gpsdatapost/Gpsdatapost (multipart)   the file kept as upload-<name>.log, answers ok
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class TrackerStub {
    static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("TrackerStub listening on 127.0.0.1:" + port + ", data " + data.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String line = ex.getRequestMethod() + " " + host + path
                + (query == null ? "" : "?" + ex.getRequestURI().getQuery());
        System.out.println(line);
        Files.write(data.resolve("requests.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (path.startsWith("/data/") || path.startsWith("/yachtrace/data/")) {
            Path f = data.resolve(path.substring(path.lastIndexOf('/') + 1));
            if (Files.isRegularFile(f)) {
                reply(ex, 200, Files.readAllBytes(f));
            } else {
                reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/gpspos/gpspos") && "dbserver".equals(form(query).get("cmd"))) {
            reply(ex, 200, host.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/gpspos/register")) {
            reply(ex, 200, fileOr("register.txt", "OK"));
        } else if (path.equals("/gpspos/Gpsposv2")) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            String text = f.getOrDefault("data", "");
            String name = text.startsWith("name=") ? text.substring(5, (text + "\n").indexOf('\n')) : "";
            boolean device = "deviceid".equals(f.get("cmd"));
            Files.write(data.resolve((device ? "device-" : "track-") + fileName(name) + ".txt"),
                    text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(ex, 200, device ? fileOr("msg.txt", "OK") : "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/Gpsdatapost/Gpsdatapost")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
            // ISO-8859-1 keeps every byte of the uploaded file as it is
            String all = new String(body, StandardCharsets.ISO_8859_1);
            Map<String, String> parts = new HashMap<>();
            for (String part : all.split(boundary)) {
                int head = part.indexOf("\r\n\r\n");
                int at = part.indexOf("name=\"");
                if (head < 0 || at < 0) {
                    continue;
                }
                String key = part.substring(at + 6, part.indexOf('"', at + 6));
                parts.put(key, part.substring(head + 4, part.length() - 2));
            }
            String name = new String(parts.getOrDefault("name", "").getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            Files.write(data.resolve("upload-" + fileName(name) + ".log"),
                    parts.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1));
            reply(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String fileName(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    static byte[] fileOr(String file, String otherwise) throws IOException {
        Path f = data.resolve(file);
        return Files.isRegularFile(f) ? Files.readAllBytes(f) : otherwise.getBytes(StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
