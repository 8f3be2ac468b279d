// A stand-in for the native mail engine (libaurora_mail_client): the JNI shim in stubs/native hands every
// NativeMail.execute / NativeMail.network call here. Requests and answers are the JSON envelopes the app's
// MailRepository writes and reads; the work is done against an SQLite store at `path` and real mail servers.
package stubs.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses each JSON request, rejects any api other than 1, and keeps one Store per path for the
 * life of the process. Network ops go to a fresh Remote built with the copied secrets and roots,
 * without locking; every other op runs while holding that Store's monitor. Any exception is mapped
 * through Remote.failure into an ok:false envelope. In every case the secrets copy is zeroed and
 * the thread's context class loader is restored. Op keeps named operations in a shared map and
 * drops one once it is finished or cancelled and no entered call is still running.
 */
public final class MailEngine {
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    private MailEngine() {
    }

    public static String execute(String path, String request) {
        return handle(path, request, new byte[0], new byte[0]);
    }

    /** The caller zeroes both arrays once this returns, so they are copied first. */
    public static String network(String path, String request, byte[] secrets, byte[] roots) {
        return handle(path, request, secrets == null ? new byte[0] : secrets.clone(),
                roots == null ? new byte[0] : roots.clone());
    }

    private static String handle(String path, String request, byte[] secrets, byte[] roots) {
        Thread thread = Thread.currentThread();
        ClassLoader prior = thread.getContextClassLoader();
        // jakarta.mail and jakarta.activation find their providers through the context loader.
        thread.setContextClassLoader(MailEngine.class.getClassLoader());
        try {
            JSONObject body = new JSONObject(request);
            if (body.optInt("api") != 1) throw new Failure("unsupported", "Unsupported request version");
            JSONObject command = body.getJSONObject("command");
            Store store = stores.computeIfAbsent(path, Store::new);
            JSONObject data = dispatch(store, new Remote(store, secrets, roots), command);
            return "{\"api\":1,\"ok\":true,\"data\":" + data + "}";
        } catch (Exception failure) {
            Failure mapped = Remote.failure(failure);
            return "{\"api\":1,\"ok\":false,\"error\":{\"kind\":" + JSONObject.quote(mapped.kind) + ",\"message\":"
                    + JSONObject.quote(mapped.getMessage() == null ? mapped.kind : mapped.getMessage()) + "}}";
        } finally {
            java.util.Arrays.fill(secrets, (byte) 0);
            thread.setContextClassLoader(prior);
        }
    }

    private static JSONObject dispatch(Store store, Remote remote, JSONObject c) throws Exception {
        String op = c.getString("op");
        switch (op) {
            case "probe": return remote.probe(c);
            case "discover": return remote.discover(c);
            case "sync": return remote.sync(c);
            case "open_online": return remote.openOnline(c);
            case "search_online": return remote.searchOnline(c);
            case "flags": return remote.flags(c);
            case "move": return remote.move(c);
            case "trash": return remote.trash(c);
            case "seen_online": return remote.seenOnline(c);
            case "wait_changes": return remote.waitChanges(c);
            case "deliver_outbox": return remote.deliverOutbox(c);
            case "idle": return store.idle(c);
            default:
        }
        synchronized (store) {
            switch (op) {
                case "begin": case "begin_idle": Op.begin(Json.str(c, "operation")); return new JSONObject();
                case "finish": Op.finish(Json.str(c, "operation")); return new JSONObject();
                case "cancel": Op.cancel(Json.str(c, "operation")); return new JSONObject();
                case "progress": return Op.progress(Json.str(c, "operation"));
                case "status": return Op.status(Json.str(c, "operation"));
                case "accounts": return new JSONObject().put("accounts", store.accounts());
                case "prepare_account": return store.prepareAccount(c);
                case "enable_account": case "account_sync_settings": case "sync_window":
                    return store.accountSettings(op, c);
                case "cache_limit": return store.put("cache_limit", c.getLong("bytes"));
                case "read_delay": return store.put("read_delay", c.getInt("seconds"));
                case "trash_confirmation": return store.put("confirm_trash", c.getBoolean("enabled") ? 1 : 0);
                case "notification_poll": return store.notificationPoll(c.optJSONArray("after"));
                case "snapshot": return store.snapshot(c);
                case "read": return store.read(c);
                case "attachment": return store.attachment(c);
                case "suggested_move": return store.suggestedMove(c);
                case "sender_images": return store.senderImages(c);
                case "signatures": return Drafts.signatures(store, c.getString("account"));
                case "save_signatures": return Drafts.saveSignatures(store, c);
                case "select_signature": return Drafts.selectSignature(store, c);
                case "new_draft": return Drafts.newDraft(store, c);
                case "draft": return new JSONObject().put("draft", Drafts.load(store, c.getString("id")));
                case "drafts": return Drafts.list(store, false);
                case "outbox": return Drafts.list(store, true);
                case "save_draft": return Drafts.save(store, c);
                case "delete_draft": case "queue": case "retry_outbox": case "return_to_drafts":
                case "discard_outbox": case "mark_uncertain":
                    return Drafts.transition(store, op, c);
                default: throw new Failure("unsupported", "Unknown operation " + op);
            }
        }
    }

    /** An error the app sees as {kind, message}. */
    static final class Failure extends RuntimeException {
        final String kind;

        Failure(String kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    /** A running operation: begin … finish, with progress text, per-account status and cancellation. */
    static final class Op {
        private static final Map<String, Op> all = new ConcurrentHashMap<>();
        volatile boolean cancelled;
        volatile boolean finished;
        volatile int running;
        volatile String text;
        final Map<String, JSONObject> accounts = new java.util.LinkedHashMap<>();

        static Op begin(String id) {
            return id == null ? new Op() : all.computeIfAbsent(id, key -> new Op());
        }

        /** A call that works under the operation; leave() must follow. */
        static synchronized Op enter(String id) {
            Op op = begin(id);
            op.running++;
            return op;
        }

        static synchronized void leave(String id, Op op) {
            op.running--;
            if (op.running <= 0 && (op.finished || op.cancelled) && id != null) all.remove(id, op);
        }

        static synchronized void finish(String id) {
            Op op = id == null ? null : all.get(id);
            if (op == null) return;
            op.finished = true;
            if (op.running <= 0) all.remove(id, op);
        }

        static synchronized void cancel(String id) {
            Op op = id == null ? null : all.get(id);
            if (op == null) return;
            op.cancelled = true;
            if (op.running <= 0) all.remove(id, op);
        }

        static JSONObject progress(String id) throws Exception {
            Op op = id == null ? null : all.get(id);
            return op == null || op.text == null ? new JSONObject() : new JSONObject().put("text", op.text);
        }

        static JSONObject status(String id) throws Exception {
            Op op = id == null ? null : all.get(id);
            JSONArray list = new JSONArray();
            if (op != null) synchronized (op.accounts) {
                op.accounts.values().forEach(list::put);
            }
            return new JSONObject().put("accounts", list);
        }

        void check() {
            if (cancelled) throw new Failure("cancelled", "Cancelled");
        }

        void report(String account, String phase, String folder, int saved) throws Exception {
            synchronized (accounts) {
                accounts.put(account, new JSONObject().put("phase", phase).put("name", account)
                        .put("folder", folder == null ? "" : folder).put("saved", saved));
            }
            text = "Complete".equals(phase) ? account + " · " + saved + " downloaded"
                    : phase + " " + account + (folder == null ? "" : " · " + folder) + (saved > 0 ? " · " + saved + " saved" : "");
        }
    }

    /** org.json helpers that read explicit JSON null as absent. */
    static final class Json {
        static String str(JSONObject o, String key) throws Exception {
            return o == null || o.isNull(key) ? null : String.valueOf(o.get(key));
        }

        static String text(JSONObject o, String key) throws Exception {
            String value = str(o, key);
            return value == null ? "" : value;
        }

        static boolean flag(JSONObject o, String key, boolean otherwise) throws Exception {
            return o == null || o.isNull(key) ? otherwise : o.getBoolean(key);
        }

        static Integer integer(JSONObject o, String key) throws Exception {
            return o == null || o.isNull(key) ? null : o.getInt(key);
        }

        static JSONObject key(String account, String folder, long validity, long uid) throws Exception {
            return new JSONObject().put("account_id", account).put("folder", folder)
                    .put("uid_validity", validity).put("uid", uid);
        }
    }
}
