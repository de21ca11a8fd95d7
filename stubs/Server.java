/*
 * Stand-in for the servers the launcher names, for runs and tests on this machine (started by
 * stubs/start.sh; the JVMs of the start and of the tests reach it through a hosts file and a trust
 * store, with no change to the launcher's code). One HTTPS listener on port 443 serves, by the Host
 * header, the files under stubs/www/<host>/ and stubs/target/www/<host>/ (the APKs start.sh builds):
 * in served .json files {{sha256:<host>/<path>}}, {{sha12:...}} and {{signer}} become the real
 * digests of the served file and of the APK signing certificate. A file beside a path named
 * <path>.redirect answers with a 302 to the address it holds.
 *
 * It also plays the fleet management server (https://fleet.example/launcher/fleet.php), whose real
 * one commands many boxes and is not rebuilt: a plain stand-in answering what FleetManager sends,
 * with its state in memory. Its settings are files in stubs/fleet/: the notice, the fallback banners
 * and the origins handed on at each sync, the device ids it holds as revoked (HTTP 403) and those
 * whose registration links last 2 seconds instead of 15 minutes. The registration page
 * (https://aurora.example/launcher/cadastro/) marks a link complete once posted.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final String PREFIX = "https://aurora.example/launcher/cadastro/#";
    static Path stubs;
    /** Registration links by link id: device id, code, expiry in epoch seconds, completion. */
    static final Map<String, String[]> links = new ConcurrentHashMap<>();
    /** Profiles by device id, as register-profile or the registration page sent them. */
    static final Map<String, String> profiles = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        stubs = Path.of(args[0]).toAbsolutePath();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(stubs.resolve("target/server.p12").toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("Stand-in listening on 443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + host + path);
            if (host.equals("fleet.example") && path.equals("/launcher/fleet.php")) {
                fleet(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (host.equals("aurora.example") && path.equals("/launcher/cadastro/")
                    && exchange.getRequestMethod().equals("POST")) {
                registrationPage(exchange, new String(body, StandardCharsets.UTF_8));
            } else {
                file(exchange, host, path);
            }
        } catch (Exception error) {
            error.printStackTrace();
            send(exchange, 500, "text/plain", "erro".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    /** A served file under www or target/www, or null; no path leaves those folders. */
    static Path served(String relative) {
        if (relative.contains("..")) return null;
        for (String root : List.of("www", "target/www")) {
            Path file = stubs.resolve(root).resolve(relative);
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    static void file(HttpExchange exchange, String host, String path) throws Exception {
        Path redirect = served(host + path + ".redirect");
        if (redirect != null) {
            exchange.getResponseHeaders().set("Location", Files.readString(redirect).trim());
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        Path file = served(host + path);
        if (file == null) {
            send(exchange, 404, "text/plain", "não encontrado".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        byte[] data = name.endsWith(".json") ? template(Files.readString(file)).getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(file);
        send(exchange, 200, name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", data);
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte one : value) text.append(String.format("%02x", one & 0xff));
        return text.toString();
    }

    static String template(String text) throws Exception {
        Matcher tokens = Pattern.compile("\\{\\{(sha256|sha12):([^}]+)}}").matcher(text);
        StringBuilder result = new StringBuilder();
        while (tokens.find()) {
            Path file = served(tokens.group(2));
            if (file == null) throw new IOException("Arquivo do modelo ausente: " + tokens.group(2));
            String digest = hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            tokens.appendReplacement(result, tokens.group(1).equals("sha12") ? digest.substring(0, 12) : digest);
        }
        tokens.appendTail(result);
        return result.toString().replace("{{signer}}", Files.readString(stubs.resolve("target/signer")).trim());
    }

    /** A string field of the request's JSON, or "" when absent. */
    static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1) : "";
    }

    static String setting(String name) throws Exception {
        return template(Files.readString(stubs.resolve("fleet").resolve(name)).trim());
    }

    static boolean listed(String name, String id) throws IOException {
        return Files.readAllLines(stubs.resolve("fleet").resolve(name)).stream().map(String::trim).anyMatch(id::equals);
    }

    static void fleet(HttpExchange exchange, String request) throws Exception {
        String id = field(request, "id"), action = field(request, "action");
        if (!id.matches("[a-f0-9]{32}") || field(request, "token").isEmpty()) {
            send(exchange, 400, "text/plain", "pedido inválido".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (listed("revoked.txt", id)) {
            send(exchange, 403, "text/plain", "box desabilitada".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String response;
        switch (action) {
            case "" -> response = "{\"ok\":true,\"catalog\":" + template(Files.readString(served("downloads.example/launcher/catalogo.json")))
                    + ",\"notice\":" + setting("notice.json") + ",\"fallbackBanners\":" + setting("fallback-banners.json")
                    + ",\"origins\":" + setting("origins.json") + ",\"autoDownload\":true}";
            case "register-profile" -> {
                int start = request.indexOf("\"profile\"");
                profiles.put(id, start < 0 ? "{}" : request.substring(request.indexOf(':', start) + 1, request.lastIndexOf('}')));
                response = "{\"ok\":true,\"registered\":true}";
            }
            case "registration-link" -> {
                byte[] linkId = new byte[16], code = new byte[32];
                random.nextBytes(linkId);
                random.nextBytes(code);
                long expiresAt = now + (listed("short-links.txt", id) ? 2 : 900);
                links.put(hex(linkId), new String[] {id, hex(code), String.valueOf(expiresAt), "pending"});
                response = "{\"ok\":true,\"linkId\":\"" + hex(linkId) + "\",\"url\":\"" + PREFIX + hex(code)
                        + "\",\"expiresAt\":" + expiresAt + "}";
            }
            case "registration-status" -> {
                String[] link = links.get(field(request, "linkId"));
                if (link == null || !link[0].equals(id)) {
                    send(exchange, 404, "text/plain", "link desconhecido".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String status = link[3].equals("complete") ? "complete" : now > Long.parseLong(link[2]) ? "expired" : "pending";
                response = "{\"ok\":true,\"status\":\"" + status + "\"}";
            }
            default -> {
                send(exchange, 400, "text/plain", "ação desconhecida".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
    }

    /** The form of the registration page: code (the link's 64 hex digits), name, phone, city, state. */
    static void registrationPage(HttpExchange exchange, String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        long now = System.currentTimeMillis() / 1000;
        for (String[] link : links.values()) {
            if (link[1].equals(fields.get("code")) && now <= Long.parseLong(link[2])
                    && fields.getOrDefault("name", "").trim().length() >= 2
                    && fields.getOrDefault("phone", "").replaceAll("\\D", "").matches("[0-9]{10,15}")) {
                link[3] = "complete";
                profiles.put(link[0], fields.toString());
                send(exchange, 200, "text/html; charset=utf-8", "<p>Cadastro recebido. Volte para a TV.</p>".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 400, "text/html; charset=utf-8", "<p>Código vencido ou dados incompletos.</p>".getBytes(StandardCharsets.UTF_8));
    }
}
