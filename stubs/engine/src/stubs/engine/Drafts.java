// A stand-in for the native mail engine (aurora_mail_client): drafts with revisions, the Outbox states
// (draft → queued → sending → sent | failed | sent_unfiled | unknown) and per-account signature sets.
package stubs.engine;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.engine.MailEngine.Failure;
import stubs.engine.MailEngine.Json;

final class Drafts {
    private static final List<String> EDITABLE = List.of("draft", "failed");

    private Drafts() {
    }

    static JSONObject document(Map<String, Object> row) throws Exception {
        String state = (String) row.get("state");
        return new JSONObject((String) row.get("document")).put("id", row.get("id")).put("revision", Store.num(row.get("revision")))
                .put("state", state).put("account_id", row.get("account_id"))
                .put("outbox", EDITABLE.contains(state) ? JSONObject.NULL
                        : new JSONObject().put("state", state).put("queued", Store.num(row.get("queued"))));
    }

    static JSONObject load(Store store, String id) throws Exception {
        Map<String, Object> row = store.one("SELECT * FROM drafts WHERE id = ?", id);
        if (row == null) throw new Failure("not_found", "This draft no longer exists");
        return document(row);
    }

    private static void write(Store store, JSONObject doc, String account, long revision, String state, long queued) throws Exception {
        store.exec("INSERT OR REPLACE INTO drafts(id, account_id, revision, state, queued, updated, document) VALUES(?, ?, ?, ?, ?, ?, ?)",
                doc.getString("id"), account, revision, state, queued, System.currentTimeMillis(), doc.toString());
    }

    static JSONObject list(Store store, boolean outbox) throws Exception {
        JSONArray list = new JSONArray();
        String sql = outbox ? "SELECT * FROM drafts WHERE state != 'draft' ORDER BY queued, id"
                : "SELECT * FROM drafts WHERE state = 'draft' ORDER BY updated DESC";
        for (Map<String, Object> row : store.rows(sql)) {
            JSONObject doc = document(row);
            JSONObject item = new JSONObject().put("id", doc.get("id")).put("revision", doc.get("revision"))
                    .put("state", doc.get("state")).put("account_id", doc.get("account_id"))
                    .put("subject", doc.optString("subject")).put("to", doc.optString("to"));
            if (!outbox) item.put("body", doc.optString("body"));
            list.put(item);
        }
        return new JSONObject().put(outbox ? "messages" : "drafts", list);
    }

    static JSONObject newDraft(Store store, JSONObject c) throws Exception {
        Map<String, Object> account = store.account(c.getString("account"));
        if (((String) account.get("outgoing")).isEmpty()) throw new Failure("invalid", "This account cannot send mail");
        JSONObject source = c.optJSONObject("online_reply");
        JSONObject key = c.optJSONObject("reply");
        if (source == null && key != null) {
            Map<String, Object> row = store.message(key);
            if (row == null) throw new Failure("not_found", "This message is no longer on this device");
            source = Mime.replySource(key, Mime.parse((byte[]) row.get("raw")));
        }
        String id = UUID.randomUUID().toString();
        JSONObject doc = new JSONObject().put("id", id).put("to", "").put("cc", "").put("bcc", "").put("subject", "")
                .put("body", "").put("body_styles", new JSONArray()).put("body_images", new JSONArray())
                .put("attachments", new JSONArray()).put("importance", "normal").put("in_reply_to", "");
        if (source != null) {
            JSONObject original = source.getJSONObject("key");
            String subject = source.optString("subject");
            String messageId = Json.str(source, "message_id");
            doc.put("to", source.optString("reply_to")).put("subject", subject.matches("(?i)^re:.*") ? subject : "Re: " + subject)
                    .put("in_reply_to", messageId != null ? messageId : "<" + original.get("uid") + "." + original.get("uid_validity")
                            + "@" + original.getString("account_id") + ">")
                    .put("references", source.isNull("references") ? "" : source.getString("references"))
                    .put("reply", original).put("body", "\n\n" + Mime.quote(source));
        }
        String accountId = (String) account.get("id");
        doc.put("account_id", accountId);
        apply(store, doc, defaultSignature(set(store, accountId), doc));
        write(store, doc, accountId, 1, "draft", 0);
        return new JSONObject().put("draft", load(store, id));
    }

    static JSONObject save(Store store, JSONObject c) throws Exception {
        JSONObject doc = c.getJSONObject("draft");
        Map<String, Object> row = check(store, doc.getString("id"), c.getLong("expected_revision"), EDITABLE);
        String chosen = Json.str(doc, "account_id");
        String account = (String) store.account(chosen != null ? chosen : (String) row.get("account_id")).get("id");
        write(store, doc, account, Store.num(row.get("revision")) + 1, (String) row.get("state"), 0);
        return new JSONObject().put("draft", load(store, doc.getString("id")));
    }

    private static Map<String, Object> check(Store store, String id, long revision, List<String> states) {
        Map<String, Object> row = store.one("SELECT * FROM drafts WHERE id = ?", id);
        if (row == null) throw new Failure("not_found", "This message no longer exists");
        if (Store.num(row.get("revision")) != revision) {
            throw new Failure("conflict", "This message changed in the meantime. Open it again to see the latest version.");
        }
        if (!states.contains(row.get("state"))) {
            throw new Failure("conflict", "This message is " + row.get("state") + " and cannot be changed that way now.");
        }
        return row;
    }

    static JSONObject transition(Store store, String op, JSONObject c) throws Exception {
        String id = c.getString("id");
        long revision = c.getLong("revision");
        List<String> from;
        String to;
        switch (op) {
            case "delete_draft": from = EDITABLE; to = null; break;
            case "queue": from = EDITABLE; to = "queued"; break;
            case "retry_outbox": from = List.of("failed", "unknown"); to = "queued"; break;
            case "return_to_drafts": from = List.of("queued", "failed", "unknown", "sent_unfiled"); to = "draft"; break;
            case "discard_outbox": from = List.of("queued", "failed", "unknown", "sent_unfiled"); to = null; break;
            default: from = List.of("failed"); to = "unknown"; break;
        }
        Map<String, Object> row = check(store, id, revision, from);
        if (to == null) {
            store.exec("DELETE FROM drafts WHERE id = ?", id);
            return new JSONObject();
        }
        JSONObject doc = new JSONObject((String) row.get("document"));
        if (to.equals("queued")) {
            if (doc.optString("to").isBlank()) throw new Failure("invalid", "Add at least one recipient");
            if (((String) store.account((String) row.get("account_id")).get("outgoing")).isEmpty()) {
                throw new Failure("invalid", "This account cannot send mail");
            }
        }
        write(store, doc, (String) row.get("account_id"), revision + 1, to,
                to.equals("queued") ? System.currentTimeMillis() : Store.num(row.get("queued")));
        return new JSONObject();
    }

    /** The oldest queued message, now marked sending; null when nothing is queued. */
    static Map<String, Object> takeQueued(Store store) {
        synchronized (store) {
            Map<String, Object> row = store.one("SELECT * FROM drafts WHERE state = 'queued' ORDER BY queued, id LIMIT 1");
            if (row == null) return null;
            store.exec("UPDATE drafts SET state = 'sending', revision = revision + 1 WHERE id = ?", row.get("id"));
            return row;
        }
    }

    static void delivered(Store store, String id, String state) {
        if (state.equals("sent")) store.exec("DELETE FROM drafts WHERE id = ?", id);
        else store.exec("UPDATE drafts SET state = ?, revision = revision + 1 WHERE id = ?", state, id);
    }

    // ---- signatures: {revision, signatures:[{id, name, text, styles}], default_new, default_reply} ----

    static JSONObject set(Store store, String account) throws Exception {
        Map<String, Object> row = store.one("SELECT document FROM signatures WHERE account_id = ?", account);
        return row != null ? new JSONObject((String) row.get("document"))
                : new JSONObject().put("revision", 0).put("signatures", new JSONArray())
                .put("default_new", JSONObject.NULL).put("default_reply", JSONObject.NULL);
    }

    static JSONObject signatures(Store store, String account) throws Exception {
        store.account(account);
        return new JSONObject().put("set", set(store, account));
    }

    static JSONObject saveSignatures(Store store, JSONObject c) throws Exception {
        String account = (String) store.account(c.getString("account")).get("id");
        JSONObject stored = set(store, account);
        JSONObject set = new JSONObject(c.getJSONObject("set").toString());
        long revision = stored.getLong("revision");
        if (set.optLong("revision", revision) != revision) {
            throw new Failure("conflict", "Signatures changed elsewhere; reload and try again");
        }
        JSONArray list = set.optJSONArray("signatures");
        if (list == null) set.put("signatures", list = new JSONArray());
        for (int i = 0; i < list.length(); i++) {
            JSONObject signature = list.getJSONObject(i);
            if (Json.str(signature, "id") == null || signature.getString("id").isEmpty()) signature.put("id", UUID.randomUUID().toString());
            if (!signature.has("name")) signature.put("name", "Signature " + (i + 1));
            if (Json.str(signature, "text") == null) signature.put("text", "");
            if (signature.optJSONArray("styles") == null) signature.put("styles", new JSONArray());
        }
        for (String name : new String[] {"default_new", "default_reply"}) {
            if (find(set, Json.str(set, name)) == null) set.put(name, JSONObject.NULL);
        }
        set.put("revision", revision + 1);
        store.exec("INSERT OR REPLACE INTO signatures(account_id, document) VALUES(?, ?)", account, set.toString());
        return new JSONObject().put("set", set);
    }

    static JSONObject selectSignature(Store store, JSONObject c) throws Exception {
        JSONObject doc = new JSONObject(c.getJSONObject("draft").toString());
        String account = Json.str(c, "account");
        if (account != null) {
            Map<String, Object> row = store.account(account);
            if (((String) row.get("outgoing")).isEmpty()) throw new Failure("invalid", "This account cannot send mail");
            doc.put("account_id", account);
        }
        String id = Json.flag(c, "use_default", false) ? defaultSignature(set(store, doc.getString("account_id")), doc)
                : Json.str(c, "signature");
        apply(store, doc, id);
        return new JSONObject().put("draft", doc);
    }

    private static String defaultSignature(JSONObject set, JSONObject doc) throws Exception {
        return Json.str(set, doc.optString("in_reply_to").isEmpty() ? "default_new" : "default_reply");
    }

    private static JSONObject find(JSONObject set, String id) throws Exception {
        JSONArray list = set.optJSONArray("signatures");
        for (int i = 0; id != null && list != null && i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).optString("id"))) return list.getJSONObject(i);
        }
        return null;
    }

    /**
     * Replaces the draft's signature (when its text is still intact, with the blank line before it) by the chosen
     * one: appended after a blank line to new mail (alone in a blank body), at the start of a reply. Code points.
     */
    private static void apply(Store store, JSONObject doc, String id) throws Exception {
        int at = -1;
        JSONObject old = doc.optJSONObject("signature");
        int[] body = doc.optString("body").codePoints().toArray();
        if (old != null) {
            int start = old.optInt("start", -1);
            int end = old.optInt("end", -1);
            if (start >= 0 && end > start && end <= body.length && new String(body, start, end - start).equals(old.optString("text"))) {
                at = start >= 2 && body[start - 1] == '\n' && body[start - 2] == '\n' ? start - 2 : start;
                cut(doc, at, end);
            }
        }
        doc.remove("signature");
        doc.remove("signature_id");
        JSONObject signature = find(set(store, doc.getString("account_id")), id);
        if (signature == null) return;
        String text = signature.optString("text");
        String rest = doc.optString("body");
        boolean reply = !doc.optString("in_reply_to").isEmpty();
        if (at < 0) at = reply ? 0 : rest.codePointCount(0, rest.length());
        String block = rest.isBlank() ? text : at == 0 && reply && !rest.startsWith("\n\n") ? "\n\n" + text + "\n\n" : "\n\n" + text;
        if (rest.isBlank()) {
            at = 0;
            doc.put("body", "").put("body_styles", new JSONArray());
        }
        int offset = rest.isBlank() ? 0 : 2;
        insert(doc, at, block, block.codePointCount(0, block.length()));
        JSONArray styles = signature.optJSONArray("styles");
        for (int i = 0; styles != null && i < styles.length(); i++) {
            JSONObject style = styles.getJSONObject(i);
            doc.getJSONArray("body_styles").put(new JSONObject().put("start", style.getInt("start") + at + offset)
                    .put("end", style.getInt("end") + at + offset).put("style", style.get("style")));
        }
        if (styles != null && styles.length() > 0) doc.put("body_format", "html");
        int start = at + offset;
        doc.put("signature", new JSONObject().put("start", start).put("end", start + text.codePointCount(0, text.length())).put("text", text));
        doc.put("signature_id", signature.getString("id"));
    }

    private static void cut(JSONObject doc, int start, int end) throws Exception {
        int[] body = doc.optString("body").codePoints().toArray();
        int gone = end - start;
        doc.put("body", new String(body, 0, start) + new String(body, end, body.length - end));
        JSONArray styles = new JSONArray();
        JSONArray old = doc.optJSONArray("body_styles");
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject style = old.getJSONObject(i);
            int s = style.getInt("start") <= start ? style.getInt("start") : Math.max(start, style.getInt("start") - gone);
            int e = style.getInt("end") <= start ? style.getInt("end") : Math.max(start, style.getInt("end") - gone);
            if (e > s) styles.put(style.put("start", s).put("end", e));
        }
        doc.put("body_styles", styles);
        JSONArray images = new JSONArray();
        JSONArray oldImages = doc.optJSONArray("body_images");
        for (int i = 0; oldImages != null && i < oldImages.length(); i++) {
            JSONObject image = oldImages.getJSONObject(i);
            int offset = image.getInt("offset");
            if (offset >= start && offset < end) continue;
            images.put(offset >= end ? image.put("offset", offset - gone) : image);
        }
        doc.put("body_images", images);
    }

    private static void insert(JSONObject doc, int at, String text, int length) throws Exception {
        int[] body = doc.optString("body").codePoints().toArray();
        doc.put("body", new String(body, 0, at) + text + new String(body, at, body.length - at));
        JSONArray styles = doc.optJSONArray("body_styles");
        if (styles == null) doc.put("body_styles", styles = new JSONArray());
        for (int i = 0; i < styles.length(); i++) {
            JSONObject style = styles.getJSONObject(i);
            if (style.getInt("start") >= at) style.put("start", style.getInt("start") + length);
            if (style.getInt("end") > at) style.put("end", style.getInt("end") + length);
        }
        JSONArray images = doc.optJSONArray("body_images");
        if (images == null) doc.put("body_images", images = new JSONArray());
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (image.getInt("offset") >= at) image.put("offset", image.getInt("offset") + length);
        }
    }
}
