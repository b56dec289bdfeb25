/*
 * Stand-in for the online translator service that MainActivity calls (it can't be had here):
 * an HTTPS server on 127.0.0.1:443 that issues tokens and translates word by word with the small
 * table in words.tsv beside it. A word it lacks comes back as it went. The hosts file beside it
 * points the service's host names here, and truststore.p12 trusts keystore.p12's certificate.
 */
package translator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TranslatorServer {
    private static final String DIR = "stubs/translator/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    private TranslatorServer() {
    }

    /** Starts the server once; a server already on the port (an earlier class loader's) serves too. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        final List<String[]> table = Files.readAllLines(Paths.get(DIR + "words.tsv"), StandardCharsets.UTF_8)
                .stream().map(line -> line.split("\t")).collect(java.util.stream.Collectors.toList());
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sts/v1.0/issueToken", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
                // Any non-empty subscription key gets a token here, whereas the real service
                // issues tokens only for keys it recognises.
                if (key == null || key.isEmpty()) {
                    reply(exchange, 401, "no subscription key");
                    return;
                }
                String token = UUID.randomUUID().toString();
                TOKENS.add(token);
                reply(exchange, 200, token);
            }
        });
        server.createContext("/v2/http.svc/Translate", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                String appid = query.getOrDefault("appid", "");
                if (!appid.startsWith("Bearer ") || !TOKENS.contains(appid.substring(7))) {
                    reply(exchange, 401, "invalid token");
                    return;
                }
                String text = translate(table, query.getOrDefault("text", ""), query.get("from"), query.get("to"));
                reply(exchange, 200, "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
                        + text.replace("&", "&amp;").replace("<", "&lt;") + "</string>");
            }
        });
        server.start();
    }

    /** Translates each word found in the from column (any column when from is not one) into to. */
    static String translate(List<String[]> table, String text, String from, String to) {
        List<String> languages = Arrays.asList(table.get(0));
        int source = languages.indexOf(from);
        int target = languages.indexOf(to);
        StringBuilder out = new StringBuilder();
        for (String token : text.split("(?<=\\s)|(?=\\s)")) {
            String word = token.replaceAll("\\p{Punct}+$", "");
            String translated = null;
            for (int row = 1; target >= 0 && translated == null && row < table.size(); row++) {
                for (int col = 0; col < table.get(row).length; col++) {
                    if ((source < 0 || col == source) && table.get(row)[col].equalsIgnoreCase(word)) {
                        translated = table.get(row)[target];
                    }
                }
            }
            if (translated == null || word.isEmpty()) {
                out.append(token);
            } else {
                if (Character.isUpperCase(word.charAt(0))) {
                    translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
                }
                out.append(translated).append(token.substring(word.length()));
            }
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
