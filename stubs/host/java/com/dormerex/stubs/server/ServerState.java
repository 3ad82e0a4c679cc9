// Stand-in for the maker's web server: the state it keeps (accounts, issue numbers, tokens, admin users and sessions, configs, firmware, notebooks) and the answer it computes for each request the app makes.
package com.dormerex.stubs.server;

import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.stubs.server.StubServer.Reply;
import com.dormerex.stubs.server.StubServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Requests are handled one at a time (handle and the StubServer accessors lock this object).
 * Account names and admin logins are matched without regard to case.
 */
public final class ServerState {
    static final String DIAGNOSTICS_HOST = "diagnostics.example";
    private static final String FLEX_PATH = "/CyberAuditWeb/services/flex_assistant/";
    private static final String ADMIN_PATH = "/CyberAuditWeb/mobile/LockAdmin.act";
    private static final String NOTEBOOK_PATH = "/CyberAuditWeb/services/notebooks";
    private static final String[] FIRMWARE_COMPONENTS = {"g2-flexII-core", "g2-flexII-sys", "g2-flexII-vpagent"};
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final DateTimeFormatter NOTE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> issueNumbers = new HashMap<>();
    private final String defaultAccount;
    private final Map<String, List<String>> firmware = new LinkedHashMap<>();
    private final int firmwareFileSize;
    private final String diagnosticsToken;

    final Map<String, String> tokens = new LinkedHashMap<>(); // token -> account name
    final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    final List<DiagnosticsUpload> uploads = new ArrayList<>();
    final List<String> requestLog = new ArrayList<>();
    String lastTwoFactorCode;

    private int lastNoteId;
    private int lastItemId;
    private final SecureRandom random = new SecureRandom();

    ServerState(JsonObject data) {
        defaultAccount = str(data, "default_account");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("issue_numbers").entrySet()) {
            issueNumbers.put(e.getKey(), e.getValue().getAsString());
        }
        JsonObject fw = data.getAsJsonObject("firmware");
        firmwareFileSize = fw.get("file_size").getAsInt();
        for (String component : FIRMWARE_COMPONENTS) {
            List<String> versions = new ArrayList<>();
            for (JsonElement v : fw.getAsJsonArray(component)) {
                versions.add(v.getAsString());
            }
            firmware.put(component, versions);
        }
        diagnosticsToken = data.getAsJsonObject("diagnostics").get("auth_token").getAsString();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("accounts").entrySet()) {
            accounts.put(e.getKey(), new Account(e.getKey(), e.getValue().getAsJsonObject()));
        }
        for (Account a : accounts.values()) {
            for (Item item : a.items.values()) {
                lastItemId = Math.max(lastItemId, item.id);
                for (Note n : item.notes) {
                    lastNoteId = Math.max(lastNoteId, n.id);
                }
            }
        }
    }

    synchronized Reply handle(Request req) {
        requestLog.add(req.method + " " + req.host + " " + req.path);
        try {
            if (DIAGNOSTICS_HOST.equalsIgnoreCase(req.host)) {
                if (!req.path.equals("/upload/")) {
                    return Reply.text(404, "Error: no such resource " + req.path);
                }
                requireMethod(req, "PUT");
                return uploadDiagnostics(req);
            }
            if (req.path.startsWith(FLEX_PATH)) {
                requireMethod(req, "POST");
                switch (req.path.substring(FLEX_PATH.length())) {
                    case "ping":
                        return ping(req);
                    case "issue":
                        return issue(req);
                    case "config_toml":
                        return configToml(req);
                    case "firmware_download":
                        return firmwareDownload(req);
                    default:
                        break;
                }
            } else if (req.path.equals(ADMIN_PATH)) {
                return req.method.equals("GET") ? adminLogout(req) : adminLogin(req);
            } else if (req.path.equals(NOTEBOOK_PATH)) {
                requireMethod(req, "POST");
                return notebooks(req);
            }
            return Reply.text(404, "Error: no such resource " + req.path);
        } catch (Refusal r) {
            return r.reply;
        }
    }

    // ---- flex_assistant ----

    private Reply ping(Request req) throws Refusal {
        Account account = accountNamed(req.header("x-account-name"));
        return Reply.text(200, "Connected to account " + account.name + ".");
    }

    private Reply issue(Request req) {
        String number = nz(req.header("x-issue-number")).trim();
        String accountName = issueNumbers.get(number);
        String named = nz(req.header("x-account-name"));
        // An issue number belongs to one account; naming another account does not find it.
        if (accountName == null || (!named.isEmpty() && !named.equalsIgnoreCase(accountName))) {
            return new Reply(404, "issue number not found", "text/plain; charset=utf-8",
                    ("Error: issue number " + number + " is not known"
                            + (named.isEmpty() ? "" : " for account " + named) + ".").getBytes(StandardCharsets.UTF_8));
        }
        String token = randomHex(20);
        tokens.put(token, accountName);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("account_name", accountName);
        return Reply.json(200, o);
    }

    private Reply configToml(Request req) throws Refusal {
        Account account = requireToken(req);
        String serial = nz(req.header("x-flex-serial"));
        if (serial.isEmpty()) {
            return Reply.text(400, "Error: missing controller serial");
        }
        String toml = account.configs.get(serial);
        if (toml == null) {
            return Reply.text(404, "Error: no configuration for controller " + serial + " in account " + account.name);
        }
        return new Reply(200, "OK", "application/toml; charset=utf-8", toml.getBytes(StandardCharsets.UTF_8));
    }

    private Reply firmwareDownload(Request req) throws Refusal {
        requireToken(req);
        String filename = req.query.get("filename");
        if (filename == null) {
            JsonObject o = new JsonObject();
            for (String component : FIRMWARE_COMPONENTS) {
                o.addProperty(component, latestVersion(component));
            }
            return Reply.json(200, o);
        }
        byte[] data = firmwareFile(filename);
        if (data == null) {
            return Reply.text(404, "Error: no firmware file " + filename);
        }
        return new Reply(200, "OK", "application/octet-stream", data);
    }

    /** The newest of a component's versions, comparing major then minor as numbers. */
    String latestVersion(String component) {
        String best = null;
        for (String v : firmware.get(component)) {
            if (best == null || compareVersions(v, best) > 0) {
                best = v;
            }
        }
        return best;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("-");
        String[] y = b.split("-");
        int major = Integer.compare(Integer.parseInt(x[0]), Integer.parseInt(y[0]));
        return major != 0 ? major : Integer.compare(Integer.parseInt(x[1]), Integer.parseInt(y[1]));
    }

    /**
     * The file "component_version_tgz.tgz.enc" of every version held. Its contents are generated
     * from the name (SHA-256 blocks), so the same name always gives the same bytes.
     */
    byte[] firmwareFile(String filename) {
        for (Map.Entry<String, List<String>> e : firmware.entrySet()) {
            for (String version : e.getValue()) {
                if (filename.equals(e.getKey() + "_" + version + "_tgz.tgz.enc")) {
                    try {
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        byte[] out = new byte[firmwareFileSize];
                        byte[] name = filename.getBytes(StandardCharsets.UTF_8);
                        for (int off = 0; off < out.length; off += 32) {
                            sha.update(name);
                            sha.update(new byte[]{(byte) (off >> 24), (byte) (off >> 16), (byte) (off >> 8), (byte) off});
                            byte[] block = sha.digest();
                            System.arraycopy(block, 0, out, off, Math.min(32, out.length - off));
                        }
                        return out;
                    } catch (NoSuchAlgorithmException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        return null;
    }

    private Reply uploadDiagnostics(Request req) {
        String serial = nz(req.header("serial"));
        String token = nz(req.header("auth-token"));
        if (serial.isEmpty()) {
            return Reply.text(400, "Error: missing controller serial");
        }
        if (!token.equals(diagnosticsToken)) {
            return Reply.text(401, "Error: invalid auth-token");
        }
        DiagnosticsUpload upload = new DiagnosticsUpload(uploads.size() + 1, serial, token, req.body);
        uploads.add(upload);
        return Reply.text(200, "Diagnostics upload #" + upload.number + " received: " + req.body.length
                + " bytes from controller " + serial + ".");
    }

    // ---- LockAdmin.act ----

    private Reply adminLogin(Request req) throws Refusal {
        JsonObject body = jsonBody(req);
        String lockRequest = str(body, "lock_request");
        Account account = accounts.get(nz(str(body, "account")).isEmpty() ? nz(defaultAccount) : str(body, "account"));
        if (account == null) {
            return Reply.text(200, "ERROR :Account not found");
        }
        Admin admin = account.admins.get(nz(str(body, "login")));
        if (admin == null || !admin.password.equals(str(body, "pw"))) {
            return Reply.text(200, "ERROR :Invalid username or password");
        }
        String key = account.name + "/" + admin.login;
        if ("0".equals(lockRequest)) {
            if (admin.twoFactorContact != null) {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 11; i++) {
                    code.append(i == 5 ? '-' : CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                }
                pendingCodes.put(key, code.toString());
                lastTwoFactorCode = code.toString();
                System.out.println("StubServer: two-factor code for " + key + " sent to " + admin.twoFactorContact + ": " + code);
                return Reply.text(200, "Two-Factor:" + admin.twoFactorContact);
            }
        } else if ("1".equals(lockRequest)) {
            if (admin.twoFactorContact != null) {
                String code = pendingCodes.get(key);
                if (code == null || !code.equalsIgnoreCase(nz(req.header("otp")).trim())) {
                    return Reply.text(200, "ERROR :Invalid two-factor code");
                }
                pendingCodes.remove(key);
            }
        } else {
            return Reply.text(200, "ERROR :Unsupported lock_request " + lockRequest);
        }
        Session session = new Session(randomHex(16).toUpperCase(), account.name, admin);
        sessions.put(session.id, session);
        // The body is the session id alone: the app stores it and sends it back as JSESSIONID.
        return Reply.text(200, session.id);
    }

    private Reply adminLogout(Request req) {
        if (!"4".equals(req.header("lock_request"))) {
            return Reply.text(400, "ERROR :Unsupported lock_request " + req.header("lock_request"));
        }
        Session session = sessions.remove(nz(sessionId(req)));
        return Reply.text(200, session == null ? "No open session." : "Logged out " + session.admin.login + ".");
    }

    // ---- notebooks ----

    private Reply notebooks(Request req) throws Refusal {
        String action = null;
        for (TaskActionTypes t : TaskActionTypes.values()) {
            if (String.valueOf(t.getValue()).equals(req.header("type"))) {
                action = t.name();
            }
        }
        if (action == null) {
            throw jsonRefusal(400, "Unknown notebook request type " + req.header("type"));
        }
        String tokenAccount = tokens.get(nz(req.header("x-auth-token")));
        if (tokenAccount == null || !tokenAccount.equalsIgnoreCase(nz(req.header("x-account-name")))) {
            throw jsonRefusal(403, "wrong authentication token");
        }
        Account account = accounts.get(tokenAccount);
        if (action.equals("GetSettings")) {
            return Reply.json(200, settingsJson(account));
        }
        if (!account.allowNotebook) {
            throw jsonRefusal(403, "The notebook is not enabled for account " + account.name);
        }
        Session session = sessions.get(nz(sessionId(req)));
        if (session != null && !session.account.equalsIgnoreCase(account.name)) {
            session = null;
        }
        if (account.loginRequired && session == null) {
            throw jsonRefusal(401, "Admin login required");
        }
        String itemKey = nz(req.header("itemid"));
        if (itemKey.isEmpty()) {
            throw jsonRefusal(400, "Missing itemId");
        }
        // An item the account has no notebook for yet gets an empty one.
        Item item = account.items.computeIfAbsent(itemKey, k -> new Item(++lastItemId, "Controller " + k));
        String now = LocalDateTime.now().format(NOTE_TIME);
        Note note;
        switch (action) {
            case "GetNotesByItem":
                return Reply.json(200, notebookJson(account, item, item.notes));
            case "AddNote":
                note = new Note();
                note.id = ++lastNoteId;
                note.personId = session != null ? session.admin.personId : 0;
                note.personName = session != null ? session.admin.name : "Flex Assistant " + nz(req.header("x-comm-serial"));
                note.created = now;
                note.modified = now;
                applyEdit(account, note, jsonBody(req));
                item.notes.add(note);
                return Reply.json(200, notebookJson(account, item, Collections.singletonList(note)));
            case "EditNote":
                if (!account.allowEdit) {
                    throw jsonRefusal(403, "Editing notes is not allowed for account " + account.name);
                }
                note = noteOf(req, item);
                applyEdit(account, note, jsonBody(req));
                note.modified = now;
                return Reply.json(200, notebookJson(account, item, Collections.singletonList(note)));
            case "DeleteNote":
                if (!account.allowDelete) {
                    throw jsonRefusal(403, "Deleting notes is not allowed for account " + account.name);
                }
                item.notes.remove(noteOf(req, item));
                return Reply.json(200, notebookJson(account, item, Collections.<Note>emptyList()));
            default: // GetNoteImg
                note = noteOf(req, item);
                if (note.photo == null) {
                    throw jsonRefusal(404, "Note " + note.id + " has no photo");
                }
                return new Reply(200, "OK", "image/jpeg", note.photo);
        }
    }

    private Note noteOf(Request req, Item item) throws Refusal {
        String id = nz(req.header("notebookid"));
        for (Note n : item.notes) {
            if (String.valueOf(n.id).equals(id)) {
                return n;
            }
        }
        throw jsonRefusal(404, "Note " + id + " not found");
    }

    /** Body fields are all strings; absent fields leave the note's value as it was. */
    private static void applyEdit(Account account, Note note, JsonObject body) throws Refusal {
        if (body.has("text")) {
            note.text = str(body, "text");
        }
        if (body.has("category")) {
            int category = Integer.parseInt(str(body, "category"));
            category = Math.max(category, 0);
            if (category != 0 && !account.categories.containsKey(category)) {
                throw jsonRefusal(400, "Unknown category " + category);
            }
            note.categoryId = category;
        }
        if (body.has("latitude")) {
            note.latitude = Double.parseDouble(str(body, "latitude"));
        }
        if (body.has("longitude")) {
            note.longitude = Double.parseDouble(str(body, "longitude"));
        }
        if (body.has("photo")) {
            note.photo = Base64.getMimeDecoder().decode(str(body, "photo"));
        }
    }

    private static JsonObject settingsJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("name", a.name);
        o.addProperty("allowNotebook", a.allowNotebook);
        o.addProperty("isLoginRequired", a.loginRequired);
        o.addProperty("allowEdit", a.allowEdit);
        o.addProperty("allowDelete", a.allowDelete);
        o.addProperty("viewGPS", a.viewGPS);
        return o;
    }

    /** The flags, the item's name, and the notes and categories each as a string holding a JSON array. */
    private static JsonObject notebookJson(Account a, Item item, List<Note> notes) {
        JsonObject o = settingsJson(a);
        o.addProperty("name", item.name);
        JsonArray list = new JsonArray();
        for (Note n : notes) {
            JsonObject j = new JsonObject();
            j.addProperty("id", n.id);
            j.addProperty("itemId", item.id);
            j.addProperty("personId", n.personId);
            j.addProperty("personName", n.personName);
            j.addProperty("note", n.text);
            j.addProperty("hasPicture", n.photo != null);
            if (n.latitude != null && n.longitude != null) {
                j.addProperty("latitude", n.latitude);
                j.addProperty("longitude", n.longitude);
            }
            j.addProperty("created", n.created);
            j.addProperty("modified", n.modified);
            j.addProperty("categoryId", n.categoryId);
            Category c = a.categories.get(n.categoryId);
            if (c != null) {
                j.addProperty("categoryName", c.name);
                j.addProperty("categoryBgColor", c.bgColor);
                j.addProperty("categoryTextColor", c.textColor);
            }
            list.add(j);
        }
        o.addProperty("notes", list.toString());
        JsonArray cats = new JsonArray();
        JsonObject none = new JsonObject();
        none.addProperty("id", 0);
        none.addProperty("name", "None");
        none.addProperty("bgColor", "FFFFFF");
        none.addProperty("textColor", "000000");
        cats.add(none);
        for (Category c : a.categories.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", c.id);
            j.addProperty("name", c.name);
            j.addProperty("bgColor", c.bgColor);
            j.addProperty("textColor", c.textColor);
            cats.add(j);
        }
        o.addProperty("categories", cats.toString());
        return o;
    }

    List<Note> notesCopy(String account, String itemKey) {
        Account a = accounts.get(account);
        Item item = a == null ? null : a.items.get(itemKey);
        List<Note> copies = new ArrayList<>();
        if (item != null) {
            for (Note n : item.notes) {
                copies.add(n.copy());
            }
        }
        return copies;
    }

    // ---- checks ----

    /** The account a request names; an empty name means the server's default account. */
    private Account accountNamed(String name) throws Refusal {
        String n = nz(name).isEmpty() ? defaultAccount : name;
        if (n == null) {
            throw new Refusal(Reply.text(400, "Error: missing account name"));
        }
        Account account = accounts.get(n);
        if (account == null) {
            throw new Refusal(Reply.text(404, "Error: account not found: " + n));
        }
        return account;
    }

    /** The token (x-auth-token, else the raw Cookie) must be one issued for the named account. */
    private Account requireToken(Request req) throws Refusal {
        String value = nz(req.header("x-auth-token"));
        if (value.isEmpty()) {
            value = nz(req.header("cookie"));
        }
        if (value.isEmpty()) {
            throw new Refusal(Reply.text(401, "Error: missing authentication token"));
        }
        String tokenAccount = tokens.get(value);
        if (tokenAccount == null || !tokenAccount.equalsIgnoreCase(nz(req.header("x-account-name")))) {
            throw new Refusal(Reply.text(403, "Error: wrong authentication token"));
        }
        return accounts.get(tokenAccount);
    }

    private static void requireMethod(Request req, String method) throws Refusal {
        if (!req.method.equals(method)) {
            throw new Refusal(Reply.text(405, "Error: use " + method));
        }
    }

    /** JSESSIONID from any of the request's Cookie headers. */
    private static String sessionId(Request req) {
        for (String header : req.headers("cookie")) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("JSESSIONID=")) {
                    return part.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static JsonObject jsonBody(Request req) throws Refusal {
        String text = new String(req.body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(Reply.text(400, "Error: body is not a JSON object"));
        }
    }

    private static Refusal jsonRefusal(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        o.addProperty("code", String.valueOf(code));
        return new Refusal(Reply.json(code, o));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---- state records ----

    /** A request that ends early with the given answer. */
    private static final class Refusal extends Exception {
        final Reply reply;

        Refusal(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    static final class Account {
        final String name;
        final boolean allowNotebook;
        final boolean loginRequired;
        final boolean allowEdit;
        final boolean allowDelete;
        final boolean viewGPS;
        final Map<String, Admin> admins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<Integer, Category> categories = new LinkedHashMap<>();
        final Map<String, String> configs = new HashMap<>();
        final Map<String, Item> items = new LinkedHashMap<>();

        Account(String name, JsonObject o) {
            this.name = name;
            JsonObject nb = o.getAsJsonObject("notebook");
            allowNotebook = nb.get("allowNotebook").getAsBoolean();
            loginRequired = nb.get("isLoginRequired").getAsBoolean();
            allowEdit = nb.get("allowEdit").getAsBoolean();
            allowDelete = nb.get("allowDelete").getAsBoolean();
            viewGPS = nb.get("viewGPS").getAsBoolean();
            for (JsonElement e : o.getAsJsonArray("admins")) {
                Admin admin = new Admin(e.getAsJsonObject());
                admins.put(admin.login, admin);
            }
            for (JsonElement e : o.getAsJsonArray("categories")) {
                Category c = new Category(e.getAsJsonObject());
                categories.put(c.id, c);
            }
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("configs").entrySet()) {
                configs.put(e.getKey(), e.getValue().getAsString());
            }
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("items").entrySet()) {
                JsonObject i = e.getValue().getAsJsonObject();
                Item item = new Item(i.get("id").getAsInt(), i.get("name").getAsString());
                for (JsonElement n : i.getAsJsonArray("notes")) {
                    item.notes.add(new Note(n.getAsJsonObject()));
                }
                items.put(e.getKey(), item);
            }
        }
    }

    static final class Admin {
        final String login;
        final String password;
        final int personId;
        final String name;
        final String twoFactorContact;

        Admin(JsonObject o) {
            login = o.get("login").getAsString();
            password = o.get("pw").getAsString();
            personId = o.get("personId").getAsInt();
            name = o.get("name").getAsString();
            twoFactorContact = str(o, "two_factor_contact");
        }
    }

    static final class Category {
        final int id;
        final String name;
        final String bgColor;
        final String textColor;

        Category(JsonObject o) {
            id = o.get("id").getAsInt();
            name = o.get("name").getAsString();
            bgColor = o.get("bgColor").getAsString();
            textColor = o.get("textColor").getAsString();
        }
    }

    static final class Item {
        final int id;
        final String name;
        final List<Note> notes = new ArrayList<>();

        Item(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** One note; tests get copies. A null latitude/longitude means no location, a null photo none. */
    public static final class Note {
        public int id;
        public int personId;
        public String personName;
        public String text = "";
        public int categoryId;
        public Double latitude;
        public Double longitude;
        public String created;
        public String modified;
        public byte[] photo;

        Note() {
        }

        Note(JsonObject o) {
            id = o.get("id").getAsInt();
            personId = o.get("personId").getAsInt();
            personName = o.get("personName").getAsString();
            text = o.get("note").getAsString();
            categoryId = o.get("categoryId").getAsInt();
            latitude = o.has("latitude") ? o.get("latitude").getAsDouble() : null;
            longitude = o.has("longitude") ? o.get("longitude").getAsDouble() : null;
            created = o.get("created").getAsString();
            modified = o.get("modified").getAsString();
            photo = o.has("photo") ? Base64.getDecoder().decode(o.get("photo").getAsString()) : null;
        }

        Note copy() {
            Note c = new Note();
            c.id = id;
            c.personId = personId;
            c.personName = personName;
            c.text = text;
            c.categoryId = categoryId;
            c.latitude = latitude;
            c.longitude = longitude;
            c.created = created;
            c.modified = modified;
            c.photo = photo == null ? null : photo.clone();
            return c;
        }
    }

    static final class Session {
        final String id;
        final String account;
        final Admin admin;

        Session(String id, String account, Admin admin) {
            this.id = id;
            this.account = account;
            this.admin = admin;
        }
    }

    /** One diagnostics upload: its number, the serial and auth-token headers, and the bytes. */
    public static final class DiagnosticsUpload {
        public final int number;
        public final String serial;
        public final String authToken;
        public final byte[] data;

        DiagnosticsUpload(int number, String serial, String authToken, byte[] data) {
            this.number = number;
            this.serial = serial;
            this.authToken = authToken;
            this.data = data;
        }
    }
}
