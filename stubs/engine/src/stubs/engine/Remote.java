// A stand-in for the native mail engine (aurora_mail_client): the network ops. IMAP, POP3 and SMTP go through
// jakarta.mail (Angus); TLS trusts only the PEM roots handed in and checks the server's identity.
package stubs.engine;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3Folder;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;
import jakarta.mail.search.SubjectTerm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import stubs.engine.MailEngine.Failure;
import stubs.engine.MailEngine.Json;
import stubs.engine.MailEngine.Op;

final class Remote {
    private static final long DAY = 86_400_000L;
    private final Store store;
    private final byte[] secretBytes;
    private final byte[] roots;
    private Map<String, String> secrets;
    private SSLSocketFactory factory;

    Remote(Store store, byte[] secrets, byte[] roots) {
        this.store = store;
        this.secretBytes = secrets;
        this.roots = roots;
    }

    private interface Work {
        JSONObject run(Op op) throws Exception;
    }

    /** Runs the work under the request's operation, so progress, status and cancel reach it. */
    private static JSONObject under(JSONObject c, Work work) throws Exception {
        String id = Json.str(c, "operation");
        Op op = Op.enter(id);
        try {
            op.check();
            return work.run(op);
        } catch (Exception e) {
            if (op.cancelled) throw new Failure("cancelled", "Cancelled");
            throw e;
        } finally {
            Op.leave(id, op);
        }
    }

    static Long windowDays(String window) {
        switch (window == null ? "" : window) {
            case "one_month": return 30L;
            case "three_months": return 91L;
            case "six_months": return 183L;
            case "twelve_months": return 365L;
            case "twenty_four_months": return 730L;
            case "thirty_six_months": return 1095L;
            default: return null;
        }
    }

    // ---- secrets, trust, endpoints ----

    private String secret(String credential, String service) throws Exception {
        if (secrets == null) {
            secrets = new HashMap<>();
            String text = new String(secretBytes, StandardCharsets.UTF_8).trim();
            JSONArray list = text.isEmpty() ? new JSONArray() : new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                JSONArray values = entry.getJSONArray("bytes");
                byte[] bytes = new byte[values.length()];
                for (int b = 0; b < bytes.length; b++) bytes[b] = (byte) values.getInt(b);
                secrets.put(entry.getString("credential") + "\u0000" + entry.getString("service"), new String(bytes, StandardCharsets.UTF_8));
                Arrays.fill(bytes, (byte) 0);
            }
        }
        String secret = secrets.get(credential + "\u0000" + service);
        if (secret == null) {
            throw new Failure("secret_not_found", "No saved " + service.toUpperCase() + " password for this account. Sign in again in Settings.");
        }
        return secret;
    }

    private SSLSocketFactory tls() throws Exception {
        if (factory != null) return factory;
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        int count = 0;
        if (roots.length > 0) {
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(roots))) {
                trusted.setCertificateEntry("root" + count++, certificate);
            }
        }
        if (count == 0) throw new Failure("tls", "No trusted certificate authorities were handed to the mail engine");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return factory = context.getSocketFactory();
    }

    /** scheme://host:port; imaps/pop3s/smtps use TLS from the start, imap/pop3/smtp require STARTTLS. */
    private static final class Endpoint {
        String protocol;
        String host;
        int port;
        boolean implicit;
    }

    private static Endpoint endpoint(String url) {
        Endpoint endpoint = new Endpoint();
        try {
            URI uri = new URI(url.trim());
            endpoint.protocol = uri.getScheme().toLowerCase();
            endpoint.host = uri.getHost();
            endpoint.port = uri.getPort();
        } catch (Exception e) {
            throw new Failure("invalid", "Not a server address: " + url);
        }
        List<String> schemes = List.of("imap", "imaps", "pop3", "pop3s", "smtp", "smtps");
        int index = schemes.indexOf(endpoint.protocol);
        if (index < 0 || endpoint.host == null) throw new Failure("invalid", "Not a server address: " + url);
        endpoint.implicit = index % 2 == 1;
        if (endpoint.port < 0) endpoint.port = new int[] {143, 993, 110, 995, 587, 465}[index];
        return endpoint;
    }

    private Session session(Endpoint endpoint) throws Exception {
        Properties properties = new Properties();
        String prefix = "mail." + endpoint.protocol + ".";
        properties.put(prefix + "ssl.socketFactory", tls());
        properties.put(prefix + "ssl.checkserveridentity", "true");
        // No retry with the JVM's default socket factory, which would trust more than the roots handed in.
        properties.put(prefix + "socketFactory.fallback", "false");
        if (!endpoint.implicit) {
            properties.put(prefix + "starttls.enable", "true");
            properties.put(prefix + "starttls.required", "true");
        }
        properties.put(prefix + "connectiontimeout", "20000");
        properties.put(prefix + "timeout", "60000");
        properties.put(prefix + "peek", "true");
        properties.put(prefix + "auth", "true");
        return Session.getInstance(properties);
    }

    private jakarta.mail.Store connect(String url, String user, String password) throws Exception {
        Endpoint endpoint = endpoint(url);
        jakarta.mail.Store remote = session(endpoint).getStore(endpoint.protocol);
        remote.connect(endpoint.host, endpoint.port, user, password);
        return remote;
    }

    private Transport transport(String url, String user, String password) throws Exception {
        Endpoint endpoint = endpoint(url);
        if (!endpoint.protocol.startsWith("smtp")) throw new Failure("invalid", "Not an SMTP server address: " + url);
        Transport transport = session(endpoint).getTransport(endpoint.protocol);
        transport.connect(endpoint.host, endpoint.port, user, password);
        return transport;
    }

    private jakarta.mail.Store open(Map<String, Object> account) throws Exception {
        return connect((String) account.get("incoming"), (String) account.get("incoming_user"),
                secret((String) account.get("credential"), (String) account.get("protocol")));
    }

    /** Maps a failure to the error kinds the app tells apart. */
    static Failure failure(Exception e) {
        if (e instanceof Failure) return (Failure) e;
        if (e instanceof AuthenticationFailedException) {
            return new Failure("authentication", "The server refused the sign-in" + (e.getMessage() == null ? "" : ": " + e.getMessage().trim()));
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof GeneralSecurityException) {
                return new Failure("tls", "Secure connection failed: " + t.getMessage());
            }
            if (t instanceof UnknownHostException) return new Failure("network", "Server not found: " + t.getMessage());
            if (t instanceof IOException) return new Failure("network", "Could not reach the server: " + t.getMessage());
        }
        String message = String.valueOf(e.getMessage());
        if (message.contains("STARTTLS")) return new Failure("tls", message);
        if (e instanceof MessagingException) return new Failure("server", message);
        if (e instanceof org.json.JSONException) return new Failure("invalid", message);
        return new Failure("internal", e.toString());
    }

    // ---- probe and discover ----

    JSONObject probe(JSONObject c) throws Exception {
        return under(c, op -> {
            String credential = c.getString("credential");
            String protocol = c.getString("protocol");
            if (!endpoint(c.getString("imap")).protocol.startsWith(protocol)) {
                throw new Failure("invalid", "The incoming server address does not match " + protocol.toUpperCase());
            }
            op.text = "Checking " + protocol.toUpperCase();
            connect(c.getString("imap"), c.optString("imap_user"), secret(credential, protocol)).close();
            op.check();
            String smtp = Json.str(c, "smtp");
            if (smtp != null && !smtp.isEmpty()) {
                op.text = "Checking SMTP";
                transport(smtp, c.optString("smtp_user"), secret(credential, "smtp")).close();
            }
            return new JSONObject();
        });
    }

    JSONObject discover(JSONObject c) throws Exception {
        return under(c, op -> {
            String email = c.getString("email").trim();
            String protocol = c.optString("protocol", "imap");
            String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
            String local = email.substring(0, Math.max(0, email.indexOf('@')));
            String template = System.getProperty("aurora.autoconfig.url",
                    "https://autoconfig.{domain}/mail/config-v1.1.xml?emailaddress={email}");
            URL url = new URL(template.replace("{domain}", domain).replace("{email}", URLEncoder.encode(email, StandardCharsets.UTF_8)));
            Element config;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection instanceof HttpsURLConnection) ((HttpsURLConnection) connection).setSSLSocketFactory(tls());
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
                builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                try (InputStream in = connection.getInputStream()) {
                    config = builder.newDocumentBuilder().parse(in).getDocumentElement();
                }
            } catch (Failure f) {
                throw f;
            } catch (Exception e) {
                throw new Failure("not_found", "No settings were found for " + domain + ". Enter them yourself.");
            }
            JSONObject incoming = server(config.getElementsByTagName("incomingServer"), protocol, email, local, domain);
            JSONObject outgoing = server(config.getElementsByTagName("outgoingServer"), "smtp", email, local, domain);
            if (incoming == null || outgoing == null) {
                throw new Failure("not_found", "No secure " + protocol.toUpperCase() + " and SMTP settings were found for " + domain + ".");
            }
            return new JSONObject().put("incoming", incoming).put("outgoing", outgoing).put("source", url.getAuthority());
        });
    }

    private static JSONObject server(NodeList servers, String type, String email, String local, String domain) throws Exception {
        for (int i = 0; i < servers.getLength(); i++) {
            Element server = (Element) servers.item(i);
            String socket = text(server, "socketType");
            if (!type.equals(server.getAttribute("type")) || !(socket.equals("SSL") || socket.equals("STARTTLS"))) continue;
            String username = text(server, "username").replace("%EMAILADDRESS%", email).replace("%EMAILLOCALPART%", local)
                    .replace("%EMAILDOMAIN%", domain);
            return new JSONObject().put("endpoint", type + (socket.equals("SSL") ? "s" : "") + "://"
                    + text(server, "hostname").replace("%EMAILDOMAIN%", domain) + ":" + text(server, "port")).put("username", username);
        }
        return null;
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    // ---- sync ----

    private static final class Tally {
        int downloaded;
        int base;
        boolean limited;
        long budget;
    }

    JSONObject sync(JSONObject c) throws Exception {
        return under(c, op -> {
            String only = Json.str(c, "account");
            boolean background = Json.flag(c, "background", false);
            List<Map<String, Object>> accounts = only != null ? List.of(store.account(only)) : store.rows("SELECT * FROM accounts ORDER BY created");
            Tally tally = new Tally();
            tally.budget = store.setting("cache_limit", Store.GIB) - store.cacheUsed();
            int checked = 0;
            Failure first = null;
            for (Map<String, Object> account : accounts) {
                long interval = Store.num(account.get("interval_seconds")) * 1000;
                if (!Store.bool(account.get("enabled"))) continue;
                if (background && (interval <= 0 || System.currentTimeMillis() - Store.num(account.get("last_sync")) < interval)) continue;
                checked++;
                String name = (String) account.get("name");
                try {
                    op.report(name, "Connecting", null, 0);
                    tally.base = tally.downloaded;
                    if ("pop3".equals(account.get("protocol"))) syncPop(account, op, tally);
                    else syncImap(account, only == null ? null : Json.str(c, "folder"), Json.flag(c, "inbox_only", false), op, tally);
                    store.exec("UPDATE accounts SET last_sync = ? WHERE id = ?", System.currentTimeMillis(), account.get("id"));
                    op.report(name, "Complete", null, tally.downloaded - tally.base);
                } catch (Exception e) {
                    op.check();
                    Failure failure = failure(e);
                    op.report(name, "Failed", null, 0);
                    if (first == null) first = failure;
                }
            }
            if (first != null) throw first;
            return new JSONObject().put("accounts", checked).put("downloaded", tally.downloaded).put("cache_limited", tally.limited);
        });
    }

    private static String role(Folder folder) throws MessagingException {
        String name = folder.getFullName();
        if (name.equalsIgnoreCase("INBOX")) return "inbox";
        if (folder instanceof IMAPFolder) {
            for (String attribute : ((IMAPFolder) folder).getAttributes()) {
                switch (attribute.toLowerCase()) {
                    case "\\sent": return "sent";
                    case "\\trash": return "trash";
                    case "\\drafts": return "drafts";
                    case "\\junk": return "spam";
                    case "\\archive": case "\\all": return "archive";
                    default:
                }
            }
        }
        switch (folder.getName().toLowerCase()) {
            case "sent": case "sent items": case "sent messages": case "sent mail": return "sent";
            case "trash": case "deleted items": case "deleted messages": case "bin": return "trash";
            case "drafts": return "drafts";
            case "junk": case "spam": case "junk e-mail": return "spam";
            case "archive": case "archives": case "all mail": return "archive";
            default: return "";
        }
    }

    /** Each folder as {name, role, delimiter, selectable}. */
    private static List<String[]> folders(jakarta.mail.Store remote) throws MessagingException {
        List<String[]> list = new ArrayList<>();
        for (Folder folder : remote.getDefaultFolder().list("*")) {
            char separator = folder.getSeparator();
            list.add(new String[] {folder.getFullName(), role(folder), separator == 0 ? null : String.valueOf(separator),
                String.valueOf((folder.getType() & Folder.HOLDS_MESSAGES) != 0)});
        }
        return list;
    }

    private void syncImap(Map<String, Object> account, String only, boolean inboxOnly, Op op, Tally tally) throws Exception {
        String id = (String) account.get("id");
        Long days = windowDays((String) account.get("sync_window"));
        Date since = days == null ? null : new Date(System.currentTimeMillis() - days * DAY);
        try (jakarta.mail.Store remote = open(account)) {
            List<String[]> folders = folders(remote);
            store.saveFolders(id, folders);
            for (String[] folder : folders) {
                if (!Boolean.parseBoolean(folder[3]) || only != null && !only.equals(folder[0])
                        || only == null && inboxOnly && !folder[1].equals("inbox")) continue;
                op.check();
                op.report((String) account.get("name"), "Fetching", folder[0], tally.downloaded - tally.base);
                syncFolder((IMAPFolder) remote.getFolder(folder[0]), account, since, op, tally);
            }
        }
    }

    private static int bits(Flags flags) {
        return (flags.contains(Flags.Flag.SEEN) ? 0 : 1) | (flags.contains(Flags.Flag.FLAGGED) ? 2 : 0)
                | (flags.contains(Flags.Flag.ANSWERED) ? 4 : 0);
    }

    private void syncFolder(IMAPFolder folder, Map<String, Object> account, Date since, Op op, Tally tally) throws Exception {
        String id = (String) account.get("id");
        String name = folder.getFullName();
        folder.open(Folder.READ_ONLY);
        try {
            long validity = folder.getUIDValidity();
            Map<Long, Integer> local = store.localUids(id, name, validity);
            Message[] all = folder.getMessages();
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            profile.add(FetchProfile.Item.FLAGS);
            folder.fetch(all, profile);
            Set<Long> wanted = new HashSet<>();
            for (Message message : since == null ? all : folder.search(new SentDateTerm(ComparisonTerm.GE, since))) {
                wanted.add(folder.getUID(message));
            }
            for (Long uid : local.keySet()) if (!wanted.contains(uid)) store.delete(id, name, validity, uid);
            for (int i = all.length - 1; i >= 0; i--) {
                long uid = folder.getUID(all[i]);
                if (!wanted.contains(uid)) continue;
                int bits = bits(all[i].getFlags());
                Integer known = local.get(uid);
                if (known != null) {
                    if (known != bits) store.setFlags(id, name, validity, uid, (bits & 1) == 0, (bits & 2) != 0, (bits & 4) != 0);
                    continue;
                }
                if (tally.limited) continue;
                op.check();
                byte[] raw = bytes(all[i]);
                if (raw.length > tally.budget) {
                    tally.limited = true;
                    continue;
                }
                tally.budget -= raw.length;
                store.insert(id, name, validity, uid, raw, Mime.parse(raw), (bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0);
                tally.downloaded++;
                op.report((String) account.get("name"), "Fetching", name, tally.downloaded - tally.base);
            }
        } finally {
            folder.close(false);
        }
    }

    private static byte[] bytes(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /** POP3: Inbox only, a stable local uid per UIDL; with retention N, server copies older than N days are deleted. */
    private void syncPop(Map<String, Object> account, Op op, Tally tally) throws Exception {
        String id = (String) account.get("id");
        List<String[]> inbox = new ArrayList<>();
        inbox.add(new String[] {"INBOX", "inbox", null, "true"});
        store.saveFolders(id, inbox);
        Long days = windowDays((String) account.get("sync_window"));
        long since = days == null ? Long.MIN_VALUE : System.currentTimeMillis() / 1000 - days * 86_400;
        Long retention = account.get("retention") == null ? null : Store.num(account.get("retention"));
        Map<String, Long> known = new HashMap<>();
        for (Map<String, Object> row : store.rows("SELECT uidl, uid FROM pop_uids WHERE account_id = ?", id)) {
            known.put((String) row.get("uidl"), Store.num(row.get("uid")));
        }
        try (jakarta.mail.Store remote = open(account)) {
            POP3Folder folder = (POP3Folder) remote.getFolder("INBOX");
            folder.open(retention == null ? Folder.READ_ONLY : Folder.READ_WRITE);
            boolean expunge = false;
            try {
                Message[] all = folder.getMessages();
                FetchProfile profile = new FetchProfile();
                profile.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(all, profile);
                for (int i = all.length - 1; i >= 0; i--) {
                    op.check();
                    String uidl = folder.getUID(all[i]);
                    Date sent = all[i].getSentDate();
                    long date = (sent == null ? System.currentTimeMillis() : sent.getTime()) / 1000;
                    if (!known.containsKey(uidl)) {
                        if (date < since || tally.limited) continue;
                        byte[] raw = bytes(all[i]);
                        if (raw.length > tally.budget) {
                            tally.limited = true;
                            continue;
                        }
                        tally.budget -= raw.length;
                        long uid;
                        synchronized (store) {
                            uid = Store.num(store.one("SELECT COALESCE(MAX(uid), 0) + 1 AS uid FROM pop_uids WHERE account_id = ?", id).get("uid"));
                            store.exec("INSERT INTO pop_uids(account_id, uidl, uid, removed) VALUES(?, ?, ?, 0)", id, uidl, uid);
                        }
                        known.put(uidl, uid);
                        store.insert(id, "INBOX", 1, uid, raw, Mime.parse(raw), true, false, false);
                        tally.downloaded++;
                        op.report((String) account.get("name"), "Fetching", "INBOX", tally.downloaded - tally.base);
                    }
                    if (retention != null && date < System.currentTimeMillis() / 1000 - retention * 86_400) {
                        all[i].setFlag(Flags.Flag.DELETED, true);
                        expunge = true;
                    }
                }
            } finally {
                folder.close(expunge);
            }
        }
    }

    // ---- message actions ----

    private static boolean pop(Map<String, Object> account) {
        return "pop3".equals(account.get("protocol"));
    }

    /** Keys grouped by account, then by folder and uid validity. */
    private static Map<String, Map<String, List<JSONObject>>> group(JSONArray keys) throws Exception {
        Map<String, Map<String, List<JSONObject>>> groups = new LinkedHashMap<>();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            groups.computeIfAbsent(key.getString("account_id"), a -> new LinkedHashMap<>())
                    .computeIfAbsent(key.getString("folder") + "\u0000" + key.getLong("uid_validity"), f -> new ArrayList<>()).add(key);
        }
        return groups;
    }

    private static long[] uids(List<JSONObject> keys) throws Exception {
        long[] uids = new long[keys.size()];
        for (int i = 0; i < uids.length; i++) uids[i] = keys.get(i).getLong("uid");
        return uids;
    }

    /** Opens the key's folder when its uid validity still holds; null when it changed. */
    private static IMAPFolder folder(jakarta.mail.Store remote, JSONObject key, int mode) throws Exception {
        IMAPFolder folder = (IMAPFolder) remote.getFolder(key.getString("folder"));
        folder.open(mode);
        if (folder.getUIDValidity() == key.getLong("uid_validity")) return folder;
        folder.close(false);
        return null;
    }

    JSONObject flags(JSONObject c) throws Exception {
        return under(c, op -> {
            Boolean seen = c.isNull("seen") ? null : c.getBoolean("seen");
            Boolean starred = c.isNull("starred") ? null : c.getBoolean("starred");
            for (Map.Entry<String, Map<String, List<JSONObject>>> group : group(c.getJSONArray("keys")).entrySet()) {
                Map<String, Object> account = store.account(group.getKey());
                if (!pop(account)) {
                    try (jakarta.mail.Store remote = open(account)) {
                        for (List<JSONObject> keys : group.getValue().values()) {
                            IMAPFolder folder = folder(remote, keys.get(0), Folder.READ_WRITE);
                            if (folder == null) continue;
                            try {
                                Message[] messages = Arrays.stream(folder.getMessagesByUID(uids(keys))).filter(m -> m != null).toArray(Message[]::new);
                                if (seen != null) folder.setFlags(messages, new Flags(Flags.Flag.SEEN), seen);
                                if (starred != null) folder.setFlags(messages, new Flags(Flags.Flag.FLAGGED), starred);
                            } finally {
                                folder.close(false);
                            }
                        }
                    }
                }
                for (List<JSONObject> keys : group.getValue().values()) {
                    for (JSONObject key : keys) {
                        store.setFlags(key.getString("account_id"), key.getString("folder"), key.getLong("uid_validity"),
                                key.getLong("uid"), seen, starred, null);
                    }
                }
            }
            return new JSONObject();
        });
    }

    /**
     * Moves (destination) or deletes (null) the keys' messages of one folder on the server. Returns uid → new
     * place (null when unknown) for every key that is gone from the folder now; empty when the folder changed.
     */
    private static Map<Long, AppendUID> transfer(jakarta.mail.Store remote, List<JSONObject> keys, String destination) throws Exception {
        Map<Long, AppendUID> gone = new HashMap<>();
        IMAPFolder folder = folder(remote, keys.get(0), Folder.READ_WRITE);
        if (folder == null) return gone;
        try {
            Message[] found = folder.getMessagesByUID(uids(keys));
            List<Message> present = new ArrayList<>();
            for (int i = 0; i < found.length; i++) {
                if (found[i] != null) present.add(found[i]);
                else gone.put(keys.get(i).getLong("uid"), null);
            }
            if (present.isEmpty()) return gone;
            Message[] messages = present.toArray(new Message[0]);
            IMAPStore imap = (IMAPStore) remote;
            boolean uidplus = imap.hasCapability("UIDPLUS");
            AppendUID[] placed = null;
            if (destination != null) {
                Folder target = remote.getFolder(destination);
                if (!target.exists()) throw new Failure("not_found", "The folder " + destination + " is no longer on the server");
                if (imap.hasCapability("MOVE")) {
                    if (uidplus) placed = folder.moveUIDMessages(messages, target);
                    else folder.moveMessages(messages, target);
                } else {
                    if (uidplus) placed = folder.copyUIDMessages(messages, target);
                    else folder.copyMessages(messages, target);
                    destination = null;
                }
            }
            if (destination == null) {
                folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                if (uidplus) folder.expunge(messages);
                else folder.expunge();
            }
            for (int i = 0; i < present.size(); i++) {
                gone.put(folder.getUID(present.get(i)), placed != null && i < placed.length ? placed[i] : null);
            }
        } finally {
            if (folder.isOpen()) folder.close(false);
        }
        return gone;
    }

    /** Records the outcome of transfer() in the store: moved rows follow to their new uid, others go. */
    private void settle(JSONObject key, String destination, Map<Long, AppendUID> gone) throws Exception {
        AppendUID placed = gone.get(key.getLong("uid"));
        if (destination != null && placed != null) {
            store.relocate(key, destination, placed.uidvalidity, placed.uid);
        } else {
            store.delete(key.getString("account_id"), key.getString("folder"), key.getLong("uid_validity"), key.getLong("uid"));
        }
    }

    JSONObject move(JSONObject c) throws Exception {
        return under(c, op -> {
            JSONObject key = c.getJSONObject("key");
            String destination = c.getString("destination");
            Map<String, Object> account = store.account(key.getString("account_id"));
            if (destination.equals(key.getString("folder"))) return new JSONObject().put("moved", false);
            if (pop(account)) throw new Failure("invalid", "POP accounts keep their mail in the Inbox only");
            Map<String, Object> row = store.message(key);
            Map<Long, AppendUID> gone;
            try (jakarta.mail.Store remote = open(account)) {
                gone = transfer(remote, List.of(key), destination);
            }
            if (!gone.containsKey(key.getLong("uid"))) {
                throw new Failure("not_found", "This folder changed on the server. Check mail and try again.");
            }
            settle(key, destination, gone);
            JSONObject result = new JSONObject().put("moved", true);
            if (row != null) {
                try {
                    store.rememberMove(key.getString("account_id"), (String) row.get("sender"), destination);
                } catch (Failure f) {
                    result.put("remember_warning", f.getMessage());
                }
            }
            return result;
        });
    }

    JSONObject trash(JSONObject c) throws Exception {
        return under(c, op -> {
            JSONArray moved = new JSONArray();
            for (Map.Entry<String, Map<String, List<JSONObject>>> group : group(c.getJSONArray("keys")).entrySet()) {
                Map<String, Object> account = store.account(group.getKey());
                if (pop(account)) {
                    for (List<JSONObject> keys : group.getValue().values()) {
                        for (JSONObject key : keys) {
                            if (store.message(key) == null) continue;
                            store.delete(group.getKey(), key.getString("folder"), key.getLong("uid_validity"), key.getLong("uid"));
                            store.exec("UPDATE pop_uids SET removed = 1 WHERE account_id = ? AND uid = ?", group.getKey(), key.getLong("uid"));
                            moved.put(key);
                        }
                    }
                    continue;
                }
                try (jakarta.mail.Store remote = open(account)) {
                    String trash = store.folderWithRole(group.getKey(), "trash");
                    for (String[] folder : trash == null ? folders(remote) : List.<String[]>of()) {
                        if (folder[1].equals("trash") && trash == null) trash = folder[0];
                    }
                    for (List<JSONObject> keys : group.getValue().values()) {
                        op.check();
                        String folder = keys.get(0).getString("folder");
                        String destination = trash == null || trash.equals(folder) ? null : trash;
                        Map<Long, AppendUID> gone = transfer(remote, keys, destination);
                        for (JSONObject key : keys) {
                            if (!gone.containsKey(key.getLong("uid"))) continue;
                            settle(key, destination, gone);
                            moved.put(key);
                        }
                    }
                }
            }
            return new JSONObject().put("moved", moved);
        });
    }

    JSONObject seenOnline(JSONObject c) throws Exception {
        return under(c, op -> {
            JSONObject key = c.getJSONObject("key");
            Map<String, Object> account = store.account(key.getString("account_id"));
            if (!pop(account)) {
                try (jakarta.mail.Store remote = open(account)) {
                    IMAPFolder folder = folder(remote, key, Folder.READ_WRITE);
                    if (folder == null) throw new Failure("not_found", "This message is no longer on the server");
                    try {
                        Message message = folder.getMessageByUID(key.getLong("uid"));
                        if (message != null) message.setFlag(Flags.Flag.SEEN, true);
                    } finally {
                        folder.close(false);
                    }
                }
            }
            store.setFlags(key.getString("account_id"), key.getString("folder"), key.getLong("uid_validity"), key.getLong("uid"), true, null, null);
            return new JSONObject();
        });
    }

    JSONObject openOnline(JSONObject c) throws Exception {
        return under(c, op -> {
            JSONObject key = c.getJSONObject("key");
            Map<String, Object> account = store.account(key.getString("account_id"));
            if (pop(account)) return store.read(c);
            try (jakarta.mail.Store remote = open(account)) {
                IMAPFolder folder = folder(remote, key, Folder.READ_ONLY);
                Message message = folder == null ? null : folder.getMessageByUID(key.getLong("uid"));
                try {
                    if (message == null) throw new Failure("not_found", "This message is no longer on the server");
                    Mime.Parsed parsed = Mime.parse(bytes(message));
                    boolean remembered = store.remembered(key.getString("account_id"), parsed.sender);
                    return Mime.reader(key, parsed, remembered, remembered, !message.isSet(Flags.Flag.SEEN), true);
                } finally {
                    if (folder != null) folder.close(false);
                }
            }
        });
    }

    // ---- search on the server ----

    private static final class Hit {
        String account;
        IMAPFolder folder;
        Message message;
        long date;
    }

    JSONObject searchOnline(JSONObject c) throws Exception {
        return under(c, op -> {
            Object scope = c.get("scope");
            String query = c.getString("query").trim();
            int offset = c.optJSONObject("after") == null ? 0 : c.getJSONObject("after").getInt("offset");
            SearchTerm term = new OrTerm(new SearchTerm[] {new SubjectTerm(query), new FromStringTerm(query),
                new RecipientStringTerm(Message.RecipientType.TO, query), new BodyTerm(query)});
            if (Json.flag(c, "unread_only", false)) term = new AndTerm(term, new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            if ("Starred".equals(scope)) term = new AndTerm(term, new FlagTerm(new Flags(Flags.Flag.FLAGGED), true));
            // The scope's folders, as the local store knows them from the last sync.
            List<Object> args = new ArrayList<>();
            String where = Store.scope(scope, args).replace("m.folder", "m.name").replace("m.starred = 1 AND ", "");
            Map<String, List<String>> targets = new LinkedHashMap<>();
            for (Map<String, Object> row : store.rows("SELECT m.account_id, m.name FROM folders m JOIN accounts a ON a.id = m.account_id"
                    + " WHERE a.enabled = 1 AND a.protocol = 'imap' AND m.selectable = 1 AND " + where + " ORDER BY a.created, m.name", args.toArray())) {
                targets.computeIfAbsent((String) row.get("account_id"), a -> new ArrayList<>()).add((String) row.get("name"));
            }
            List<jakarta.mail.Store> open = new ArrayList<>();
            List<Hit> hits = new ArrayList<>();
            try {
                for (Map.Entry<String, List<String>> target : targets.entrySet()) {
                    jakarta.mail.Store remote = open(store.account(target.getKey()));
                    open.add(remote);
                    for (String name : target.getValue()) {
                        op.check();
                        op.text = "Searching " + name;
                        IMAPFolder folder = (IMAPFolder) remote.getFolder(name);
                        folder.open(Folder.READ_ONLY);
                        Message[] found = folder.search(term);
                        FetchProfile profile = new FetchProfile();
                        profile.add(FetchProfile.Item.ENVELOPE);
                        profile.add(FetchProfile.Item.FLAGS);
                        profile.add(UIDFolder.FetchProfileItem.UID);
                        folder.fetch(found, profile);
                        for (Message message : found) {
                            Hit hit = new Hit();
                            hit.account = target.getKey();
                            hit.folder = folder;
                            hit.message = message;
                            Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
                            hit.date = date == null ? 0 : date.getTime() / 1000;
                            hits.add(hit);
                        }
                    }
                }
                hits.sort((a, b) -> Long.compare(b.date, a.date));
                JSONArray messages = new JSONArray();
                for (Hit hit : hits.subList(Math.min(offset, hits.size()), Math.min(offset + 50, hits.size()))) {
                    JSONObject key = Json.key(hit.account, hit.folder.getFullName(), hit.folder.getUIDValidity(), hit.folder.getUID(hit.message));
                    Map<String, Object> row = store.message(key);
                    if (row != null) {
                        messages.put(Mime.row(key, (String) row.get("sender"), (String) row.get("sender_label"), (String) row.get("subject"),
                                (String) row.get("preview"), Store.num(row.get("date")), Store.bool(row.get("unread")),
                                Store.bool(row.get("starred")), Store.bool(row.get("replied")), Store.bool(row.get("attachments"))));
                        continue;
                    }
                    Mime.Parsed parsed = Mime.parse(bytes(hit.message));
                    int bits = bits(hit.message.getFlags());
                    messages.put(Mime.row(key, parsed.sender, parsed.label, parsed.subject, parsed.preview(), parsed.date,
                            (bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0, !parsed.attachments.isEmpty()).put("online", true));
                }
                JSONObject result = new JSONObject().put("messages", messages);
                if (offset + 50 < hits.size()) result.put("next", new JSONObject().put("offset", offset + 50));
                return result;
            } finally {
                for (jakarta.mail.Store remote : open) {
                    try {
                        remote.close();
                    } catch (MessagingException ignored) {
                        // The results are complete; a failed logout changes nothing.
                    }
                }
            }
        });
    }

    // ---- waiting for Inbox changes (polling the Inbox status) ----

    JSONObject waitChanges(JSONObject c) throws Exception {
        return under(c, op -> {
            Map<String, Object> account = store.account(c.getString("account"));
            if (pop(account)) throw new Failure("unsupported", "Only IMAP accounts report changes");
            Integer seconds = Json.integer(c, "seconds");
            long deadline = System.currentTimeMillis() + 1000L * (seconds == null ? 300 : seconds);
            String inbox = store.folderWithRole((String) account.get("id"), "inbox");
            try (jakarta.mail.Store remote = open(account)) {
                IMAPFolder folder = (IMAPFolder) remote.getFolder(inbox == null ? "INBOX" : inbox);
                long[] start = {folder.getMessageCount(), folder.getUIDNext(), folder.getUnreadMessageCount()};
                long poll = System.currentTimeMillis() + 2000;
                while (System.currentTimeMillis() < deadline) {
                    op.check();
                    Thread.sleep(200);
                    if (System.currentTimeMillis() < poll) continue;
                    poll = System.currentTimeMillis() + 2000;
                    long[] now = {folder.getMessageCount(), folder.getUIDNext(), folder.getUnreadMessageCount()};
                    if (!Arrays.equals(start, now)) return new JSONObject().put("changed", true);
                }
                return new JSONObject().put("changed", false);
            }
        });
    }

    // ---- the Outbox: one message per call ----

    JSONObject deliverOutbox(JSONObject c) throws Exception {
        return under(c, op -> {
            Map<String, Object> row = Drafts.takeQueued(store);
            if (row == null) return new JSONObject();
            String id = (String) row.get("id");
            JSONObject draft = Drafts.document(row);
            String state = "failed";
            Map<String, Object> account = null;
            MimeMessage message = null;
            Transport transport = null;
            try {
                account = store.account((String) row.get("account_id"));
                message = Mime.compose(draft, account);
                op.text = "Sending " + draft.optString("subject");
                transport = transport((String) account.get("outgoing"), (String) account.get("outgoing_user"),
                        secret((String) account.get("credential"), "smtp"));
                try {
                    transport.sendMessage(message, message.getAllRecipients());
                    state = "sent";
                } catch (SendFailedException refused) {
                    state = "failed";
                } catch (MessagingException broken) {
                    // The connection broke while the message was on its way: it may have been delivered.
                    state = "unknown";
                }
            } catch (Exception e) {
                state = "failed";
            } finally {
                if (transport != null) {
                    try {
                        transport.close();
                    } catch (MessagingException ignored) {
                        // Delivery is decided by then.
                    }
                }
            }
            if (state.equals("sent")) state = file(account, message, draft.optJSONObject("reply"));
            Drafts.delivered(store, id, state);
            return new JSONObject().put("update", new JSONObject().put("id", id).put("state", state));
        });
    }

    /** Appends the sent copy to the Sent folder (IMAP) and marks the original answered; "sent_unfiled" when filing fails. */
    private String file(Map<String, Object> account, MimeMessage message, JSONObject reply) throws Exception {
        if (reply != null) {
            store.setFlags(reply.getString("account_id"), reply.getString("folder"), reply.getLong("uid_validity"), reply.getLong("uid"), null, null, true);
        }
        if (pop(account)) return "sent";
        try (jakarta.mail.Store remote = open(account)) {
            String sent = null;
            for (String[] folder : folders(remote)) if (folder[1].equals("sent") && sent == null) sent = folder[0];
            if (sent != null) {
                message.setFlag(Flags.Flag.SEEN, true);
                remote.getFolder(sent).appendMessages(new Message[] {message});
            }
            if (reply != null && reply.getString("account_id").equals(account.get("id"))) {
                IMAPFolder folder = folder(remote, reply, Folder.READ_WRITE);
                if (folder != null) {
                    Message original = folder.getMessageByUID(reply.getLong("uid"));
                    if (original != null) original.setFlag(Flags.Flag.ANSWERED, true);
                    folder.close(false);
                }
            }
            return "sent";
        } catch (Exception e) {
            return "sent_unfiled";
        }
    }
}
