// A stand-in for the native mail engine (aurora_mail_client): its SQLite store (accounts, folders, messages
// with their raw MIME, settings, notification arrivals, sender choices) and the local ops that read it.
package stubs.engine;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.engine.MailEngine.Failure;
import stubs.engine.MailEngine.Json;
import stubs.engine.MailEngine.Op;

final class Store {
    static final long GIB = 1024L * 1024L * 1024L;
    private final Connection db;
    private long changes;

    Store(String path) {
        try {
            File file = new File(path).getAbsoluteFile();
            file.getParentFile().mkdirs();
            // Not through DriverManager: it refuses a driver loaded by another class loader (the test sandbox).
            db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties());
            for (String sql : new String[] {
                "PRAGMA busy_timeout = 10000",
                "CREATE TABLE IF NOT EXISTS settings(name TEXT PRIMARY KEY, value)",
                "CREATE TABLE IF NOT EXISTS accounts(id TEXT PRIMARY KEY, name TEXT, email TEXT, sender_name TEXT,"
                    + " protocol TEXT, incoming TEXT, incoming_user TEXT, outgoing TEXT, outgoing_user TEXT, credential TEXT,"
                    + " interval_seconds INTEGER, retention INTEGER, sync_window TEXT, enabled INTEGER, last_sync INTEGER,"
                    + " created INTEGER)",
                "CREATE TABLE IF NOT EXISTS folders(account_id TEXT, name TEXT, role TEXT, delimiter TEXT,"
                    + " selectable INTEGER, PRIMARY KEY(account_id, name))",
                "CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, folder TEXT,"
                    + " uid_validity INTEGER, uid INTEGER, sender TEXT, sender_label TEXT, subject TEXT, preview TEXT,"
                    + " content TEXT, date INTEGER, unread INTEGER, starred INTEGER, replied INTEGER, attachments INTEGER,"
                    + " raw BLOB, UNIQUE(account_id, folder, uid_validity, uid))",
                "CREATE TABLE IF NOT EXISTS pop_uids(account_id TEXT, uidl TEXT, uid INTEGER, removed INTEGER,"
                    + " PRIMARY KEY(account_id, uidl))",
                "CREATE TABLE IF NOT EXISTS drafts(id TEXT PRIMARY KEY, account_id TEXT, revision INTEGER, state TEXT,"
                    + " queued INTEGER, updated INTEGER, document TEXT)",
                "CREATE TABLE IF NOT EXISTS signatures(account_id TEXT PRIMARY KEY, document TEXT)",
                "CREATE TABLE IF NOT EXISTS sender_images(account_id TEXT, sender TEXT, PRIMARY KEY(account_id, sender))",
                "CREATE TABLE IF NOT EXISTS move_choices(account_id TEXT, sender TEXT, folder TEXT,"
                    + " PRIMARY KEY(account_id, sender))",
                // A delivery cut off mid-way may or may not have reached the server.
                "UPDATE drafts SET state = 'unknown' WHERE state = 'sending'",
            }) {
                try (var statement = db.createStatement()) {
                    statement.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new Failure("storage", "Could not open the mail store: " + e.getMessage());
        }
    }

    // ---- SQL helpers (one connection; every call holds the store's lock) ----

    synchronized List<Map<String, Object>> rows(String sql, Object... args) {
        try (PreparedStatement statement = prepare(sql, args); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) row.put(meta.getColumnLabel(i), result.getObject(i));
                list.add(row);
            }
            return list;
        } catch (SQLException e) {
            throw new Failure("storage", e.getMessage());
        }
    }

    synchronized Map<String, Object> one(String sql, Object... args) {
        List<Map<String, Object>> list = rows(sql, args);
        return list.isEmpty() ? null : list.get(0);
    }

    synchronized int exec(String sql, Object... args) {
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new Failure("storage", e.getMessage());
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) statement.setObject(i + 1, args[i]);
        return statement;
    }

    /** Runs the work in one transaction. */
    synchronized <T> T tx(java.util.function.Supplier<T> work) {
        try {
            db.setAutoCommit(false);
            try {
                T result = work.get();
                db.commit();
                return result;
            } catch (RuntimeException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new Failure("storage", e.getMessage());
        }
    }

    static long num(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    static boolean bool(Object value) {
        return num(value) != 0;
    }

    // ---- settings ----

    long setting(String name, long otherwise) {
        Map<String, Object> row = one("SELECT value FROM settings WHERE name = ?", name);
        return row == null ? otherwise : num(row.get("value"));
    }

    JSONObject put(String name, long value) {
        exec("INSERT OR REPLACE INTO settings(name, value) VALUES(?, ?)", name, value);
        return new JSONObject();
    }

    long cacheUsed() {
        return num(one("SELECT COALESCE(SUM(LENGTH(raw)), 0) AS used FROM messages").get("used"));
    }

    // ---- accounts ----

    Map<String, Object> account(String id) {
        Map<String, Object> account = id == null ? null : one("SELECT * FROM accounts WHERE id = ?", id);
        if (account == null) throw new Failure("not_found", "This account no longer exists");
        return account;
    }

    JSONArray accounts() throws Exception {
        JSONArray list = new JSONArray();
        for (Map<String, Object> a : rows("SELECT * FROM accounts ORDER BY created, id")) {
            boolean imap = "imap".equals(a.get("protocol"));
            list.put(new JSONObject().put("id", a.get("id")).put("name", a.get("name")).put("email", a.get("email"))
                    .put("sender_name", a.get("sender_name")).put("protocol", a.get("protocol"))
                    .put("enabled", bool(a.get("enabled"))).put("can_send", !((String) a.get("outgoing")).isEmpty())
                    .put("credential", a.get("credential")).put("interval_seconds", num(a.get("interval_seconds")))
                    .put("pop3_delete_after_days", a.get("retention") == null ? JSONObject.NULL : num(a.get("retention")))
                    .put("window", a.get("sync_window")).put("idle", imap && bool(a.get("enabled")))
                    .put("incoming", new JSONObject().put("endpoint", a.get("incoming")).put("username", a.get("incoming_user")))
                    .put("outgoing", new JSONObject().put("endpoint", a.get("outgoing")).put("username", a.get("outgoing_user"))));
        }
        return list;
    }

    JSONObject prepareAccount(JSONObject c) throws Exception {
        String protocol = c.optString("protocol", "imap");
        if (!protocol.equals("imap") && !protocol.equals("pop3")) throw new Failure("invalid", "Unknown protocol " + protocol);
        String id = UUID.randomUUID().toString();
        String credential = UUID.randomUUID().toString().replace("-", "");
        Integer interval = Json.integer(c, "interval_seconds");
        exec("INSERT INTO accounts(id, name, email, sender_name, protocol, incoming, incoming_user, outgoing, outgoing_user,"
                + " credential, interval_seconds, retention, sync_window, enabled, last_sync, created)"
                + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'six_months', 0, 0, ?)",
                id, Json.text(c, "name"), c.getString("email"), Json.text(c, "sender_name"), protocol, c.getString("imap"),
                Json.text(c, "imap_user"), Json.text(c, "smtp"), Json.text(c, "smtp_user"), credential, interval == null ? 300 : Math.max(0, interval),
                Json.integer(c, "pop3_delete_after_days"), System.currentTimeMillis());
        return new JSONObject().put("id", id).put("credential", credential);
    }

    JSONObject accountSettings(String op, JSONObject c) throws Exception {
        String id = (String) account(c.getString("account")).get("id");
        if (op.equals("enable_account")) {
            exec("UPDATE accounts SET enabled = ? WHERE id = ?", c.getBoolean("enabled") ? 1 : 0, id);
        } else if (op.equals("account_sync_settings")) {
            exec("UPDATE accounts SET interval_seconds = ?, retention = ? WHERE id = ?",
                    Math.max(0, c.getInt("interval_seconds")), Json.integer(c, "pop3_delete_after_days"), id);
        } else {
            String window = c.getString("window");
            if (Remote.windowDays(window) == null && !window.equals("all")) throw new Failure("invalid", "Unknown window " + window);
            exec("UPDATE accounts SET sync_window = ? WHERE id = ?", window, id);
        }
        return new JSONObject();
    }

    // ---- folders and messages ----

    String folderWithRole(String account, String role) {
        Map<String, Object> row = one("SELECT name FROM folders WHERE account_id = ? AND role = ? ORDER BY name", account, role);
        return row == null ? null : (String) row.get("name");
    }

    synchronized void saveFolders(String account, List<String[]> folders) {
        tx(() -> {
            List<String> names = new ArrayList<>();
            for (String[] f : folders) {
                names.add(f[0]);
                exec("INSERT OR REPLACE INTO folders(account_id, name, role, delimiter, selectable) VALUES(?, ?, ?, ?, ?)",
                        account, f[0], f[1], f[2], Boolean.parseBoolean(f[3]) ? 1 : 0);
            }
            for (Map<String, Object> row : rows("SELECT name FROM folders WHERE account_id = ?", account)) {
                if (names.contains(row.get("name"))) continue;
                exec("DELETE FROM folders WHERE account_id = ? AND name = ?", account, row.get("name"));
                exec("DELETE FROM messages WHERE account_id = ? AND folder = ?", account, row.get("name"));
            }
            return null;
        });
    }

    /** Stored uid → flags bits (1 unread, 2 starred, 4 replied) of one folder; rows of an older validity go. */
    synchronized Map<Long, Integer> localUids(String account, String folder, long validity) {
        exec("DELETE FROM messages WHERE account_id = ? AND folder = ? AND uid_validity != ?", account, folder, validity);
        Map<Long, Integer> map = new HashMap<>();
        for (Map<String, Object> row : rows("SELECT uid, unread, starred, replied FROM messages WHERE account_id = ?"
                + " AND folder = ? AND uid_validity = ?", account, folder, validity)) {
            map.put(num(row.get("uid")), (int) (num(row.get("unread")) | num(row.get("starred")) << 1 | num(row.get("replied")) << 2));
        }
        return map;
    }

    synchronized void insert(String account, String folder, long validity, long uid, byte[] raw, Mime.Parsed parsed,
                             boolean unread, boolean starred, boolean replied) {
        String content = parsed.plain();
        exec("INSERT OR REPLACE INTO messages(account_id, folder, uid_validity, uid, sender, sender_label, subject, preview,"
                + " content, date, unread, starred, replied, attachments, raw) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                account, folder, validity, uid, parsed.sender, parsed.label, parsed.subject, parsed.preview(),
                content.length() > 65536 ? content.substring(0, 65536) : content, parsed.date, unread ? 1 : 0,
                starred ? 1 : 0, replied ? 1 : 0, parsed.attachments.isEmpty() ? 0 : 1, raw);
        changes++;
        notifyAll();
    }

    void setFlags(String account, String folder, long validity, long uid, Boolean seen, Boolean starred, Boolean replied) {
        if (seen != null) exec("UPDATE messages SET unread = ? WHERE account_id = ? AND folder = ? AND uid_validity = ? AND uid = ?",
                seen ? 0 : 1, account, folder, validity, uid);
        if (starred != null) exec("UPDATE messages SET starred = ? WHERE account_id = ? AND folder = ? AND uid_validity = ? AND uid = ?",
                starred ? 1 : 0, account, folder, validity, uid);
        if (replied != null) exec("UPDATE messages SET replied = ? WHERE account_id = ? AND folder = ? AND uid_validity = ? AND uid = ?",
                replied ? 1 : 0, account, folder, validity, uid);
    }

    Map<String, Object> message(JSONObject key) throws Exception {
        return one("SELECT * FROM messages WHERE account_id = ? AND folder = ? AND uid_validity = ? AND uid = ?",
                key.getString("account_id"), key.getString("folder"), key.getLong("uid_validity"), key.getLong("uid"));
    }

    synchronized void delete(String account, String folder, long validity, long uid) {
        exec("DELETE FROM messages WHERE account_id = ? AND folder = ? AND uid_validity = ? AND uid = ?", account, folder, validity, uid);
        changes++;
        notifyAll();
    }

    void relocate(JSONObject key, String folder, long validity, long uid) throws Exception {
        exec("UPDATE messages SET folder = ?, uid_validity = ?, uid = ? WHERE account_id = ? AND folder = ? AND uid_validity = ? AND uid = ?",
                folder, validity, uid, key.getString("account_id"), key.getString("folder"), key.getLong("uid_validity"), key.getLong("uid"));
    }

    void rememberMove(String account, String sender, String folder) {
        exec("INSERT OR REPLACE INTO move_choices(account_id, sender, folder) VALUES(?, ?, ?)", account, sender, folder);
    }

    private static JSONObject row(Map<String, Object> r) throws Exception {
        return Mime.row(Json.key((String) r.get("account_id"), (String) r.get("folder"), num(r.get("uid_validity")), num(r.get("uid"))),
                (String) r.get("sender"), (String) r.get("sender_label"), (String) r.get("subject"), (String) r.get("preview"),
                num(r.get("date")), bool(r.get("unread")), bool(r.get("starred")), bool(r.get("replied")), bool(r.get("attachments")));
    }

    // ---- snapshot ----

    /** The WHERE clause (over messages m) for a scope; appends its arguments. */
    static String scope(Object scope, List<Object> args) throws Exception {
        if (scope instanceof JSONObject) {
            JSONObject s = (JSONObject) scope;
            if (s.has("AccountInbox")) {
                args.add(s.getJSONObject("AccountInbox").getString("account_id"));
                return "m.account_id = ? AND m.folder IN (SELECT name FROM folders f WHERE f.account_id = m.account_id AND f.role = 'inbox')";
            }
            if (s.has("Folder")) {
                args.add(s.getJSONObject("Folder").getString("account_id"));
                args.add(s.getJSONObject("Folder").getString("name"));
                return "m.account_id = ? AND m.folder = ?";
            }
            if (s.has("Account")) {
                args.add(s.getJSONObject("Account").getString("account_id"));
                return "m.account_id = ?";
            }
        } else if ("UnifiedInbox".equals(scope)) {
            return "m.folder IN (SELECT name FROM folders f WHERE f.account_id = m.account_id AND f.role = 'inbox')";
        } else if ("Starred".equals(scope)) {
            return "m.starred = 1 AND m.folder NOT IN (SELECT name FROM folders f WHERE f.account_id = m.account_id AND f.role IN ('trash', 'spam'))";
        } else if ("All".equals(scope)) {
            return "m.folder NOT IN (SELECT name FROM folders f WHERE f.account_id = m.account_id AND f.role IN ('trash', 'spam'))";
        }
        throw new Failure("invalid", "Unknown scope " + scope);
    }

    synchronized JSONObject snapshot(JSONObject c) throws Exception {
        List<Object> args = new ArrayList<>();
        String where = scope(c.get("scope"), args);
        String query = c.optString("query", "").trim();
        if (!query.isEmpty()) {
            where += " AND (m.subject LIKE ? ESCAPE '\\' OR m.sender LIKE ? ESCAPE '\\' OR m.sender_label LIKE ? ESCAPE '\\'"
                    + " OR m.content LIKE ? ESCAPE '\\')";
            String like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            for (int i = 0; i < 4; i++) args.add(like);
        }
        if (Json.flag(c, "unread_only", false)) where += " AND m.unread = 1";
        Map<String, Object> counts = one("SELECT COUNT(*) AS total, COALESCE(SUM(m.unread), 0) AS unread FROM messages m WHERE "
                + where, args.toArray());
        JSONObject after = c.optJSONObject("after");
        if (after != null) {
            where += " AND (m.date < ? OR (m.date = ? AND m.id < ?))";
            args.add(after.getLong("date"));
            args.add(after.getLong("date"));
            args.add(after.getLong("id"));
        }
        List<Map<String, Object>> page = rows("SELECT m.* FROM messages m WHERE " + where
                + " ORDER BY m.date DESC, m.id DESC LIMIT 51", args.toArray());
        JSONArray messages = new JSONArray();
        for (int i = 0; i < Math.min(50, page.size()); i++) messages.put(row(page.get(i)));
        JSONArray folders = new JSONArray();
        for (Map<String, Object> f : rows("SELECT f.*, (SELECT COUNT(*) FROM messages m WHERE m.account_id = f.account_id AND"
                + " m.folder = f.name AND m.unread = 1) AS unread FROM folders f ORDER BY f.account_id, f.name")) {
            folders.put(new JSONObject().put("account_id", f.get("account_id")).put("name", f.get("name")).put("role", f.get("role"))
                    .put("unread", num(f.get("unread"))).put("selectable", bool(f.get("selectable")))
                    .put("delimiter", f.get("delimiter") == null ? JSONObject.NULL : f.get("delimiter")));
        }
        long limit = setting("cache_limit", GIB);
        JSONObject result = new JSONObject().put("accounts", accounts()).put("folders", folders).put("messages", messages)
                .put("total", num(counts.get("total"))).put("unread", num(counts.get("unread")))
                .put("drafts", num(one("SELECT COUNT(*) AS n FROM drafts WHERE state = 'draft'").get("n")))
                .put("outbox", num(one("SELECT COUNT(*) AS n FROM drafts WHERE state != 'draft'").get("n")))
                .put("confirm_trash", setting("confirm_trash", 1) != 0).put("read_delay", setting("read_delay", 0))
                .put("cache_limit", limit).put("cache_remaining", Math.max(0, limit - cacheUsed()));
        if (page.size() > 50) {
            Map<String, Object> last = page.get(49);
            result.put("next", new JSONObject().put("date", num(last.get("date"))).put("id", num(last.get("id"))));
        }
        return result;
    }

    // ---- reader ----

    private Map<String, Object> stored(JSONObject key) throws Exception {
        Map<String, Object> row = message(key);
        if (row == null) throw new Failure("not_found", "This message is no longer on this device");
        return row;
    }

    boolean remembered(String account, String sender) {
        return one("SELECT 1 FROM sender_images WHERE account_id = ? AND sender = ?", account, sender) != null;
    }

    synchronized JSONObject read(JSONObject c) throws Exception {
        JSONObject key = c.getJSONObject("key");
        Map<String, Object> row = stored(key);
        Mime.Parsed parsed = Mime.parse((byte[]) row.get("raw"));
        boolean remembered = remembered(key.getString("account_id"), parsed.sender);
        Boolean remote = c.has("remote") && !c.isNull("remote") ? c.getBoolean("remote") : null;
        return Mime.reader(key, parsed, remote != null ? remote : remembered, remembered, bool(row.get("unread")), false);
    }

    synchronized JSONObject attachment(JSONObject c) throws Exception {
        Mime.Parsed parsed = Mime.parse((byte[]) stored(c.getJSONObject("key")).get("raw"));
        int index = c.getInt("index");
        if (index < 0 || index >= parsed.attachments.size()) throw new Failure("not_found", "This attachment is no longer available");
        Mime.Piece piece = parsed.attachments.get(index);
        return new JSONObject().put("filename", piece.filename).put("mime_type", piece.mime)
                .put("base64", Base64.getEncoder().encodeToString(piece.bytes));
    }

    JSONObject suggestedMove(JSONObject c) throws Exception {
        JSONObject key = c.getJSONObject("key");
        Map<String, Object> row = stored(key);
        Map<String, Object> choice = one("SELECT c.folder FROM move_choices c JOIN folders f ON f.account_id = c.account_id"
                + " AND f.name = c.folder WHERE c.account_id = ? AND c.sender = ? AND c.folder != ? AND f.selectable = 1",
                key.getString("account_id"), row.get("sender"), key.getString("folder"));
        return choice == null ? new JSONObject() : new JSONObject().put("folder", choice.get("folder"));
    }

    JSONObject senderImages(JSONObject c) throws Exception {
        String account = c.getString("account");
        String sender = c.getString("sender");
        if (c.getBoolean("allowed")) {
            exec("INSERT OR IGNORE INTO sender_images(account_id, sender) VALUES(?, ?)", account, sender);
        } else {
            exec("DELETE FROM sender_images WHERE account_id = ? AND sender = ?", account, sender);
        }
        return new JSONObject().put("remembered_images", remembered(account, sender));
    }

    // ---- notifications: one head per enabled account; arrivals are Inbox rows newer than the cursor ----

    synchronized JSONObject notificationPoll(JSONArray after) throws Exception {
        Map<String, Long> seen = new HashMap<>();
        for (int i = 0; after != null && i < after.length(); i++) {
            JSONObject cursor = after.optJSONObject(i);
            // A cursor taken before the account's first check: its first download is not new mail.
            if (cursor != null && cursor.optJSONObject("key") != null && cursor.optBoolean("synced", true)) {
                seen.put(cursor.getJSONObject("key").optString("account_id"), cursor.optLong("arrival"));
            }
        }
        String inbox = "m.account_id = ? AND m.folder IN (SELECT name FROM folders f WHERE f.account_id = m.account_id AND f.role = 'inbox')";
        JSONArray heads = new JSONArray();
        for (Map<String, Object> account : rows("SELECT id, last_sync FROM accounts WHERE enabled = 1 ORDER BY created")) {
            String id = (String) account.get("id");
            Map<String, Object> now = one("SELECT COALESCE(MAX(m.id), 0) AS arrival, COALESCE(SUM(m.unread), 0) AS unread"
                    + " FROM messages m WHERE " + inbox, id);
            Long previous = seen.get(id);
            List<Map<String, Object>> fresh = previous == null ? List.of()
                    : rows("SELECT m.subject, m.sender_label FROM messages m WHERE " + inbox + " AND m.unread = 1 AND m.id > ?"
                    + " ORDER BY m.id DESC", id, previous);
            JSONObject head = new JSONObject().put("cursor", new JSONObject().put("key", new JSONObject().put("account_id", id))
                    .put("unread", num(now.get("unread"))).put("arrival", num(now.get("arrival"))).put("synced", num(account.get("last_sync")) > 0))
                    .put("new_unread", fresh.size());
            if (!fresh.isEmpty()) head.put("subject", fresh.get(0).get("subject")).put("sender_label", fresh.get(0).get("sender_label"));
            heads.put(head);
        }
        return new JSONObject().put("heads", heads);
    }

    /** The local wait (no server access; see wait_changes for that): ready once stored mail changes. */
    JSONObject idle(JSONObject c) throws Exception {
        String operation = Json.str(c, "operation");
        Op op = Op.enter(operation);
        try {
            account(c.getString("account"));
            Integer seconds = Json.integer(c, "interval_seconds");
            long deadline = System.currentTimeMillis() + 1000L * (seconds == null ? 300 : seconds);
            synchronized (this) {
                long start = changes;
                while (changes == start && System.currentTimeMillis() < deadline) {
                    op.check();
                    wait(250);
                }
                op.check();
                return new JSONObject().put("ready", changes != start);
            }
        } finally {
            Op.leave(operation, op);
        }
    }
}
