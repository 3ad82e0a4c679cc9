// Stand-in for the maker's web server and its diagnostics upload host: HTTPS with HTTP/1.1 on this machine's port 443, answering from the state kept in ServerState.
package com.dormerex.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server is written on a plain TLS server socket rather than com.sun.net.httpserver, because
 * that server writes only its own fixed reason phrases and the app reads custom ones (an unknown
 * issue number is told by the phrase "issue number not found").
 * <p>
 * The key store comes from the system properties stub.tls.keystore and stub.tls.password (PKCS12).
 * The data it starts from is the class path file server/stub-server-data.json.
 */
public final class StubServer {
    public static final int PORT = 443;
    static final String DATA_FILE = "/server/stub-server-data.json";

    // Each Robolectric sandbox loads its own copy of this class, so a server started from another
    // sandbox is found by its accept thread's name and stopped before the port is taken again.
    private static final String ACCEPT_THREAD = "StubServer-accept-" + PORT;
    private static final int IDLE_MILLIS = 30000;

    private static StubServer instance;

    private final ServerState state;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());

    private StubServer() throws Exception {
        JsonObject data;
        try (InputStream in = StubServer.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException("class path resource " + DATA_FILE + " is missing");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        state = new ServerState(data);

        String keyStorePath = System.getProperty("stub.tls.keystore");
        String password = System.getProperty("stub.tls.password");
        if (keyStorePath == null || password == null) {
            throw new IllegalStateException("system properties stub.tls.keystore and stub.tls.password are required");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password.toCharArray());
        // Robolectric puts Conscrypt first in the provider list, and the JDK's own TLS then fails
        // (its EC lookups reach Conscrypt). So TLS is Conscrypt's own provider object whenever the
        // class is there, whether or not it is installed yet, and the JDK's otherwise.
        Provider provider;
        try {
            provider = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            provider = Security.getProvider("SunJSSE");
        }
        SSLContext tls = SSLContext.getInstance("TLS", provider);
        tls.init(kmf.getKeyManagers(), null, null);

        serverSocket = tls.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        serverSocket.setSoTimeout(200);
        acceptThread = new Thread(this::acceptLoop, ACCEPT_THREAD);
        acceptThread.setDaemon(true);
        acceptThread.start();
        System.out.println("StubServer: listening on https://localhost:" + PORT + " (and " + ServerState.DIAGNOSTICS_HOST + ")");
    }

    /**
     * Starts the server, or returns the one already running. The state is loaded fresh from the
     * data file whenever a new server starts.
     */
    public static synchronized StubServer start() {
        if (instance != null && instance.acceptThread.isAlive()) {
            return instance;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (ACCEPT_THREAD.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            instance = new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("StubServer failed to start: " + e, e);
        }
        return instance;
    }

    /** Closes the port and every open connection. A later start() begins again from the data file. */
    public void stop() {
        acceptThread.interrupt();
        try {
            acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    // ---- what tests read ----

    /** The last two-factor code the server made (also printed to System.out), or null. */
    public String lastTwoFactorCode() {
        synchronized (state) {
            return state.lastTwoFactorCode;
        }
    }

    /** The diagnostics uploads received, oldest first. */
    public List<ServerState.DiagnosticsUpload> diagnosticsUploads() {
        synchronized (state) {
            return new ArrayList<>(state.uploads);
        }
    }

    /** Every token handed out by the issue call, oldest first. */
    public List<String> issuedTokens() {
        synchronized (state) {
            return new ArrayList<>(state.tokens.keySet());
        }
    }

    /** The ids of the admin sessions now open. */
    public List<String> adminSessions() {
        synchronized (state) {
            return new ArrayList<>(state.sessions.keySet());
        }
    }

    /** The newest version ("major-minor") the server has of a component such as g2-flexII-core. */
    public String latestFirmwareVersion(String component) {
        synchronized (state) {
            return state.latestVersion(component);
        }
    }

    /** The bytes the server sends for a firmware file name, or null when it has no such file. */
    public byte[] firmwareFile(String filename) {
        synchronized (state) {
            return state.firmwareFile(filename);
        }
    }

    /** The config TOML the server holds for a controller of an account, or null. */
    public String configToml(String account, String controllerSerial) {
        synchronized (state) {
            ServerState.Account a = state.accounts.get(account);
            return a == null ? null : a.configs.get(controllerSerial);
        }
    }

    /** Copies of the notes of one item (the app's itemId, i.e. the controller serial) of an account. */
    public List<ServerState.Note> notes(String account, String itemKey) {
        synchronized (state) {
            return state.notesCopy(account, itemKey);
        }
    }

    /** "METHOD host path" of every request received, oldest first. */
    public List<String> requests() {
        synchronized (state) {
            return new ArrayList<>(state.requestLog);
        }
    }

    // ---- HTTP/1.1 over TLS ----

    private void acceptLoop() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                connections.add(socket);
                Thread t = new Thread(() -> serve(socket), "StubServer-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            System.out.println("StubServer: accept failed: " + e);
        } finally {
            closeQuietly(serverSocket);
            synchronized (connections) {
                for (Socket s : connections) {
                    closeQuietly(s);
                }
                connections.clear();
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(IDLE_MILLIS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                Request request = readRequest(in);
                if (request == null) {
                    break;
                }
                Reply reply;
                try {
                    reply = state.handle(request);
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out);
                    reply = Reply.text(500, "Error: " + e);
                }
                boolean close = "close".equalsIgnoreCase(request.header("connection"));
                writeReply(out, reply, close);
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            // The client went away, timed out, or failed the handshake.
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    private static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length != 3) {
            throw new IOException("bad request line: " + line);
        }
        Request r = new Request();
        r.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                r.query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                        .add(line.substring(colon + 1).trim());
            }
        }
        String host = r.header("host");
        host = host == null ? "" : host;
        r.host = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;

        String length = r.header("content-length");
        if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("chunked body cut short");
                }
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                body.write(readFully(in, n));
                readLine(in);
            }
            r.body = body.toByteArray();
        } else if (length != null) {
            r.body = readFully(in, Integer.parseInt(length));
        }
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) {
            throw new IOException("body cut short");
        }
        return b;
    }

    private static void writeReply(OutputStream out, Reply reply, boolean close) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(reply.code).append(' ').append(reply.reason).append("\r\n");
        head.append("Content-Type: ").append(reply.contentType).append("\r\n");
        head.append("Content-Length: ").append(reply.body.length).append("\r\n");
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** One request as read from the wire; header names are lower case. */
    static final class Request {
        String method;
        String host;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, List<String>> headers = new HashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> headers(String name) {
            List<String> values = headers.get(name);
            return values == null ? Collections.emptyList() : values;
        }
    }

    /** One answer: status, reason phrase, content type and body. */
    static final class Reply {
        final int code;
        final String reason;
        final String contentType;
        final byte[] body;

        Reply(int code, String reason, String contentType, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int code, String text) {
            return new Reply(code, reason(code), "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int code, JsonObject json) {
            return new Reply(code, reason(code), "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static String reason(int code) {
            switch (code) {
                case 200: return "OK";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                default: return "Internal Server Error";
            }
        }
    }
}
