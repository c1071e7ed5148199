// Stand-in for the app's backend (wallpapers.example, api.example), which can't be had here. The app's
// JVM reaches it as its HTTP proxy (http.proxyHost/https.proxyHost); HTTPS CONNECTs are answered with
// a key pair made at start-up, which the app trusts through javax.net.ssl.trustStore. JDK only.
//
//   java stubs/backend/Backend.java <port> <work dir> [seconds to live]
//
// It writes <work dir>/backend.pid and <work dir>/backend.p12 (store password "changeit"), then serves
// every host by path: serwery.php, status/{fast,slow,down}, images/<id>.jpg, exit.php,
// report/{set,download,like}, powiadomienia_push.php and wallpapers.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class Backend {
    static final Path HERE = Paths.get(System.getProperty("backend.data", "stubs/backend"));
    static final Map<String, Integer> counts = new ConcurrentHashMap<>();
    static final Map<String, byte[]> images = new LinkedHashMap<>();
    static String config;
    static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path work = Paths.get(args[1]);
        Files.createDirectories(work);
        for (String line : Files.readAllLines(HERE.resolve("wallpapers.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.trim().split("\\s+");
            BufferedImage image = new BufferedImage(270, 480, BufferedImage.TYPE_INT_RGB);
            var g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(parts[1], 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            var out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            images.put(parts[0], out.toByteArray());
        }
        config = Files.readString(HERE.resolve("config.json"));
        tls = makeTls(work.resolve("backend.p12"));
        Files.writeString(work.resolve("backend.pid"), String.valueOf(ProcessHandle.current().pid()));
        if (args.length > 2) {
            Thread stop = new Thread(() -> {
                try { Thread.sleep(Long.parseLong(args[2]) * 1000); } catch (InterruptedException ignored) { }
                System.exit(0);
            });
            stop.setDaemon(true);
            stop.start();
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("backend stand-in on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static SSLSocketFactory makeTls(Path store) throws Exception {
        Files.deleteIfExists(store);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:wallpapers.example")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = readHead(in);
            if (request == null) return;
            if (request[0].equals("CONNECT")) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String host = request[1].split(":")[0];
                // A real proxy relays a CONNECT tunnel to the named host, but here TLS ends in
                // this process with its own key, and only the single request inside the tunnel is
                // answered as if that host had served it.
                try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, null, true)) {
                    secure.setUseClientMode(false);
                    String[] inner = readHead(secure.getInputStream());
                    if (inner != null) answer(inner[0], "https://" + host + inner[1], secure.getOutputStream());
                }
            } else {
                answer(request[0], request[1], socket.getOutputStream());
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    /** Reads the request line and headers; returns method and target, or null at end of stream. */
    static String[] readHead(InputStream in) throws IOException {
        // Headers are read past and dropped, and no request body is ever read, so only the method,
        // path and query string reach answer.
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        while (true) {
            String header = readLine(in);
            if (header == null || header.isEmpty()) break;
        }
        String[] parts = line.split(" ");
        return new String[] {parts[0], parts[1]};
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.append((char) c);
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    static void answer(String method, String target, OutputStream out) throws Exception {
        URI uri = URI.create(target);
        String path = uri.getPath();
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        System.out.println(method + " " + uri.getHost() + path + " " + query);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/serwery.php")) {
            send(out, 200, "application/json", initialResponse().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/status/")) {
            if (name.equals("down")) { send(out, 503, "text/plain", "down".getBytes()); return; }
            if (name.equals("slow")) Thread.sleep(300);
            send(out, 200, "text/plain", "ok".getBytes());
        } else if (path.startsWith("/images/") && images.containsKey(name.replace(".jpg", ""))) {
            send(out, 200, "image/jpeg", images.get(name.replace(".jpg", "")));
        } else if (path.endsWith("/exit.php")) {
            String messages = images.keySet().stream().limit(3)
                    .map(id -> "{\"img\":\"http://wallpapers.example/images/" + id + ".jpg\",\"adres\":\"market://details?id=com.example.app" + id + "\"}")
                    .collect(Collectors.joining(",", "[", "]"));
            send(out, 200, "application/json", messages.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/report/")) {
            String key = name + ":" + query.get("id") + ("like".equals(name) ? ":" + query.get("like") : "");
            int count = counts.merge(key, 1, Integer::sum);
            System.out.println("recorded " + key + " = " + count);
            send(out, 200, "application/json", ("{\"ok\":true,\"count\":" + count + "}").getBytes());
        } else if (path.endsWith("/powiadomienia_push.php")) {
            int count = counts.merge("token:" + query.get("token_fcm"), 1, Integer::sum);
            System.out.println("recorded token " + query.get("token_fcm") + " (" + query.get("opcja") + ") = " + count);
            send(out, 200, "application/json", ("{\"ok\":true,\"count\":" + count + "}").getBytes());
        } else if (path.endsWith("/wallpapers")) {
            String ids = images.keySet().stream().map(id -> "\"" + id + "\"").collect(Collectors.joining(",", "[", "]"));
            send(out, 200, "application/json", ids.getBytes());
        } else {
            send(out, 404, "text/plain", "not found".getBytes());
        }
    }

    /** The config with New (newest id first) and Top (most liked, downloaded and set first) filled in. */
    static String initialResponse() {
        List<String> ids = new ArrayList<>(images.keySet());
        Collections.reverse(ids);
        String listNew = String.join(",", ids);
        ids.sort(Comparator.comparingInt(id -> -counts.entrySet().stream()
                .filter(e -> e.getKey().contains(":" + id) && !e.getKey().endsWith(":false"))
                .mapToInt(Map.Entry::getValue).sum()));
        return config.replace("{{NEW}}", listNew).replace("{{TOP}}", String.join(",", ids));
    }

    static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
