/* Stand-in for the outside services the app talks to over HTTP: the maker's premium (licence) server that PremiumApi calls (it always refuses) and the Google Books volume lookup that HttpApi.searchGoogleBook calls (answered from books.json). Used by tests and the start command; point the app at it with the system properties premium.server.url and books.server.url. */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final String PREMIUM_PATH = "/app/premium";
    public static final String BOOKS_PATH = "/books/v1/volumes";

    // premium server status codes: request handled / promo code not valid / refused / not a paid user
    public static final int CODE_OK = 20000;
    public static final int CODE_PROMO_NOT_VALID = 40000;
    public static final int CODE_REFUSED = 40300;
    public static final int CODE_NOT_PAID = 40400;

    // "ISBN": { volumeInfo without nested objects }
    private static final Pattern BOOK_ENTRY = Pattern.compile("\"(\\d{10,13})\"\\s*:\\s*(\\{[^{}]*\\})");

    private final Path mBooksFile;
    private final Map<String, String> mBooks = new HashMap<>();
    private HttpServer mServer;

    /** Reads stubs/server/books.json relative to the working directory (the project folder). */
    public StubServer() {
        this(Paths.get("stubs", "server", "books.json"));
    }

    public StubServer(Path booksFile) {
        mBooksFile = booksFile;
    }

    /** Binds 127.0.0.1 on a free port and returns the base URL, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        Matcher m = BOOK_ENTRY.matcher(new String(Files.readAllBytes(mBooksFile), StandardCharsets.UTF_8));
        while (m.find()) {
            mBooks.put(m.group(1), m.group(2));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PREMIUM_PATH + "/", this::handlePremium);
        mServer.createContext(BOOKS_PATH, this::handleBooks);
        mServer.start();
        return getBaseUrl();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Value for premium.server.url. */
    public String getPremiumUrl() {
        return getBaseUrl() + PREMIUM_PATH;
    }

    /** Value for books.server.url. */
    public String getBooksUrl() {
        return getBaseUrl();
    }

    /** Every answer refuses: not a paid user, promo code not valid, add/update rejected, no purchases. */
    private void handlePremium(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring(PREMIUM_PATH.length() + 1);
        switch (command) {
            case "verify_paid_user":
                send(exchange, 200, "{\"code\":" + CODE_NOT_PAID + ",\"paid\":false,\"purchase_state\":-1}");
                break;
            case "add_paid_user":
            case "update_paid_user":
                send(exchange, 200, "{\"code\":" + CODE_REFUSED + "}");
                break;
            case "verify_promo_code":
                send(exchange, 200, "{\"code\":" + CODE_PROMO_NOT_VALID + ",\"valid\":false}");
                break;
            case "purchase_count":
                send(exchange, 200, "{\"code\":" + CODE_OK + ",\"count\":0}");
                break;
            default:
                send(exchange, 404, "{\"error\":\"unknown command: " + command + "\"}");
                break;
        }
    }

    /** GET /books/v1/volumes?q=isbn:N in the shape Google Books answers it. */
    private void handleBooks(HttpExchange exchange) throws IOException {
        String isbn = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String param = URLDecoder.decode(pair, StandardCharsets.UTF_8);
                if (param.startsWith("q=isbn:")) {
                    isbn = param.substring("q=isbn:".length()).replace("-", "").trim();
                }
            }
        }
        String volumeInfo = isbn == null ? null : mBooks.get(isbn);
        if (volumeInfo == null) {
            send(exchange, 200, "{\"kind\":\"books#volumes\",\"totalItems\":0}");
        } else {
            send(exchange, 200, "{\"kind\":\"books#volumes\",\"totalItems\":1,\"items\":[{\"kind\":\"books#volume\",\"volumeInfo\":"
                    + volumeInfo + "}]}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Starts the server and prints the settings that point the app at it; runs until killed. */
    public static void main(String[] args) throws IOException {
        StubServer server = args.length > 0 ? new StubServer(Paths.get(args[0])) : new StubServer();
        server.start();
        System.out.println("premium.server.url=" + server.getPremiumUrl());
        System.out.println("books.server.url=" + server.getBooksUrl());
    }
}
