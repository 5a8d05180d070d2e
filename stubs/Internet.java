// Stand-in for the outside servers McVPN talks to, all on 127.0.0.1 and answering from stubs/proxies.tsv:
// the five proxy lists and flagcdn.com (HTTPS, port 443), ip-api.com and example.com (HTTP, port 80),
// and a game server (port 25565) that answers each line it receives with the same line.
// Run by stubs/internet: java stubs/Internet.java TABLE KEYSTORE PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers from one table read at start, so unlike the live services its lists and lookups never
 * change between requests; the game port only echoes lines back and speaks no Minecraft protocol.
 */
public class Internet {
    record Row(String ip, int port, String country, String region, List<String> sources) {
        String address() { return ip + ":" + port; }
        String countryName() { return new Locale("", country).getDisplayCountry(Locale.ENGLISH); }
    }

    static List<Row> rows;

    public static void main(String[] args) throws Exception {
        rows = Files.readAllLines(Path.of(args[0])).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.split("\t"))
                .map(f -> new Row(f[0], Integer.parseInt(f[1]), f[2], f[3].equals("-") ? null : f[3],
                        List.of(f[5].split(","))))
                .toList();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { keys.load(in, args[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", Internet::answer);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        try (ServerSocket game = new ServerSocket(25565, 50, InetAddress.getByName("127.0.0.1"))) {
            while (true) {
                Socket player = game.accept();
                new Thread(() -> echoLines(player)).start();
            }
        }
    }

    static void echoLines(Socket player) {
        try (player; BufferedReader in = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(player.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; out.flush()) out.write(line + "\n");
        } catch (IOException ignored) { }
    }

    static List<Row> listedBy(String source) {
        return rows.stream().filter(r -> r.sources().contains(source)).toList();
    }

    static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String lines(List<Row> listed) {
        return listed.stream().map(r -> r.address() + "\n").collect(Collectors.joining());
    }

    static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : Objects.toString(exchange.getRequestURI().getQuery(), "").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) query.put(kv[0], kv[1]);
        }
        byte[] body = null;
        switch (host + path) {
            case "raw.githubusercontent.com/sunny9577/proxy-scraper/master/proxies.json" -> body = listedBy("sunny").stream()
                    .map(r -> String.format("{\"ip\":%s,\"port\":%d,\"country\":%s}", json(r.ip()), r.port(), json(r.country())))
                    .collect(Collectors.joining(",", "{\"socks5\":[", "]}")).getBytes(StandardCharsets.UTF_8);
            case "proxylist.geonode.com/api/proxy-list" -> body = listedBy("geonode").stream()
                    .map(r -> String.format("{\"ip\":%s,\"port\":\"%d\",\"country\":%s,\"region\":%s}",
                            json(r.ip()), r.port(), json(r.country()), json(r.region())))
                    .collect(Collectors.joining(",", "{\"data\":[", "]}")).getBytes(StandardCharsets.UTF_8);
            case "www.proxyscan.io/api/proxy" -> {
                List<String> asked = List.of(query.getOrDefault("country", "").split(","));
                body = listedBy("proxyscan").stream().filter(r -> asked.contains(r.country()))
                        .map(r -> String.format("{\"Ip\":%s,\"Port\":%d,\"Location\":{\"countryCode\":%s,\"country\":%s}}",
                                json(r.ip()), r.port(), json(r.country()), json(r.countryName())))
                        .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
            }
            case "api.proxyscrape.com/v3/free-proxy-list/get" -> body = lines(listedBy("proxyscrape").stream()
                    .filter(r -> r.country().equals(query.get("country"))).toList()).getBytes(StandardCharsets.UTF_8);
            case "raw.githubusercontent.com/TheSpeedX/SOCKS-List/master/socks5.txt" ->
                    body = lines(listedBy("speedx")).getBytes(StandardCharsets.UTF_8);
            default -> {
                if (host.equals("ip-api.com") && path.startsWith("/json/")) {
                    String ip = path.substring("/json/".length());
                    body = rows.stream().filter(r -> r.ip().equals(ip)).findFirst()
                            .map(r -> String.format("{\"status\":\"success\",\"country\":%s,\"countryCode\":%s,\"regionName\":%s}",
                                    json(r.countryName()), json(r.country()), json(Objects.toString(r.region(), ""))))
                            .orElse("{\"status\":\"fail\"}").getBytes(StandardCharsets.UTF_8);
                } else if (host.equals("flagcdn.com") && path.matches("/w32/[a-z]{2}\\.png")
                        && Arrays.asList(Locale.getISOCountries()).contains(path.substring(5, 7).toUpperCase())) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // Every valid country code gets the same blank, fully transparent 32x32 PNG,
                    // where the real flag service returns that country's drawn flag.
                    ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
                    body = png.toByteArray();
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
