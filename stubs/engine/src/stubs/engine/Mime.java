// A stand-in for the native mail engine (aurora_mail_client): MIME reading (list rows, reader bodies,
// attachments) and writing (a draft's formatted body as HTML + text with inline pictures and attachments).
package stubs.engine;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimePartDataSource;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.activation.DataHandler;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.engine.MailEngine.Json;

/**
 * Parsing walks a message's parts depth first. The first non-attachment text/plain and text/html
 * parts become the body, and every other leaf is filed as an inline picture (keyed by Content-ID)
 * or as an attachment; reader then turns cid: pictures into data URIs and empties remote img
 * sources unless allowed. compose builds a text plus HTML alternative, puts body pictures in a
 * related part and files in a mixed part. html cuts the body at picture and style boundaries
 * counted in code points and wraps each slice in the tags of the styles that cover it.
 */
final class Mime {
    private static final Pattern REMOTE_IMAGE =
            Pattern.compile("(?i)(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])\\s*https?:[^\"']*\\2");
    private static final Pattern CID = Pattern.compile("(?i)([\"'])cid:([^\"']+)\\1");

    private Mime() {
    }

    static final class Piece {
        String filename;
        String mime;
        byte[] bytes;
    }

    static final class Parsed {
        String sender = "";
        String label = "";
        String to = "";
        String cc = "";
        String subject = "";
        String messageId;
        String references;
        String replyTo;
        long date;
        String text;
        String html;
        final List<Piece> attachments = new ArrayList<>();
        final Map<String, Piece> inline = new HashMap<>();

        String plain() {
            return text != null ? text : html != null ? stripHtml(html) : "";
        }

        String preview() {
            String value = plain().replaceAll("\\s+", " ").trim();
            return value.length() > 200 ? value.substring(0, value.offsetByCodePoints(0, value.codePointCount(0, 200))) : value;
        }
    }

    static Session session() {
        return Session.getInstance(new Properties());
    }

    static Parsed parse(byte[] raw) throws Exception {
        MimeMessage message = new MimeMessage(session(), new ByteArrayInputStream(raw));
        Parsed parsed = new Parsed();
        Address[] from = message.getFrom();
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
            InternetAddress address = (InternetAddress) from[0];
            parsed.sender = address.getAddress() == null ? "" : address.getAddress();
            String personal = address.getPersonal();
            parsed.label = personal == null || personal.isBlank() ? parsed.sender : personal;
        }
        parsed.to = join(message.getRecipients(Message.RecipientType.TO));
        parsed.cc = join(message.getRecipients(Message.RecipientType.CC));
        parsed.subject = message.getSubject() == null ? "" : message.getSubject();
        Date date = message.getSentDate();
        parsed.date = (date == null ? System.currentTimeMillis() : date.getTime()) / 1000;
        parsed.messageId = message.getMessageID();
        parsed.references = message.getHeader("References", " ");
        Address[] reply = message.getReplyTo();
        parsed.replyTo = reply != null && reply.length > 0 ? join(new Address[] {reply[0]}) : parsed.sender;
        walk(message, parsed);
        return parsed;
    }

    private static void walk(Part part, Parsed parsed) throws Exception {
        if (part.isMimeType("multipart/*")) {
            MimeMultipart multipart = new MimeMultipart(new MimePartDataSource((MimePart) part));
            for (int i = 0; i < multipart.getCount(); i++) walk(multipart.getBodyPart(i), parsed);
            return;
        }
        String cid = ((MimePart) part).getContentID();
        String filename = part.getFileName();
        if (filename != null) filename = MimeUtility.decodeText(filename);
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || filename != null && cid == null;
        if (!attachment && part.isMimeType("text/plain") && parsed.text == null) {
            parsed.text = text(part);
        } else if (!attachment && part.isMimeType("text/html") && parsed.html == null) {
            parsed.html = text(part);
        } else {
            Piece piece = new Piece();
            piece.mime = new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.ROOT);
            piece.filename = filename != null ? filename : part.isMimeType("message/rfc822") ? "message.eml" : "attachment";
            piece.bytes = part.getInputStream().readAllBytes();
            if (!attachment && cid != null) parsed.inline.put(cid.replaceAll("^<|>$", ""), piece);
            else parsed.attachments.add(piece);
        }
    }

    private static String text(Part part) throws Exception {
        byte[] bytes = part.getInputStream().readAllBytes();
        String charset = new ContentType(part.getContentType()).getParameter("charset");
        try {
            return new String(bytes, charset == null ? StandardCharsets.US_ASCII : Charset.forName(MimeUtility.javaCharset(charset)));
        } catch (Exception unknown) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static String join(Address[] addresses) {
        if (addresses == null) return "";
        List<String> list = new ArrayList<>();
        for (Address address : addresses) {
            list.add(address instanceof InternetAddress ? ((InternetAddress) address).toUnicodeString() : address.toString());
        }
        return String.join(", ", list);
    }

    static String stripHtml(String html) {
        return html.replaceAll("(?is)<(style|script|head)\\b.*?</\\1>", " ").replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n")
                .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("[ \\t]+", " ").trim();
    }

    static String avatar(String label) {
        String value = label == null ? "" : label.trim();
        return value.isEmpty() ? "?" : new String(Character.toChars(value.codePointAt(0))).toUpperCase(Locale.ROOT);
    }

    /** The message as a list row; fields come from the stored columns. */
    static JSONObject row(JSONObject key, String sender, String label, String subject, String preview, long date,
                          boolean unread, boolean starred, boolean replied, boolean attachments) throws Exception {
        return new JSONObject().put("key", key).put("sender", sender).put("sender_label", label)
                .put("sender_avatar", avatar(label)).put("subject", subject).put("preview", preview).put("date", date)
                .put("unread", unread).put("starred", starred).put("replied", replied).put("attachments", attachments);
    }

    /** A reader body. Remote images stay blocked unless allowed; cid: pictures become data: URIs. */
    static JSONObject reader(JSONObject key, Parsed parsed, boolean allowed, boolean remembered, boolean unread, boolean online) throws Exception {
        JSONObject body = new JSONObject().put("key", key).put("sender", parsed.sender)
                .put("sender_label", parsed.label).put("sender_avatar", avatar(parsed.label)).put("to", parsed.to)
                .put("cc", parsed.cc).put("date", parsed.date).put("subject", parsed.subject).put("text", parsed.plain())
                .put("unread", unread).put("remote_images", allowed).put("remembered_images", remembered);
        JSONArray attachments = new JSONArray();
        for (int i = 0; i < parsed.attachments.size(); i++) {
            Piece piece = parsed.attachments.get(i);
            JSONObject item = new JSONObject().put("filename", piece.filename).put("index", i)
                    .put("mime_type", piece.mime).put("size", piece.bytes.length);
            if (online) item.put("base64", Base64.getEncoder().encodeToString(piece.bytes));
            attachments.put(item);
        }
        body.put("attachments", attachments);
        if (parsed.html != null) {
            StringBuilder full = new StringBuilder();
            Matcher cid = CID.matcher(parsed.html);
            while (cid.find()) {
                Piece piece = parsed.inline.get(cid.group(2));
                String value = piece == null ? cid.group() : cid.group(1) + "data:" + piece.mime + ";base64,"
                        + Base64.getEncoder().encodeToString(piece.bytes) + cid.group(1);
                cid.appendReplacement(full, Matcher.quoteReplacement(value));
            }
            cid.appendTail(full);
            String blocked = REMOTE_IMAGE.matcher(full).replaceAll("$1$2$2");
            body.put("html", allowed ? full.toString() : blocked);
            if (!blocked.contentEquals(full)) body.put("image_sender", parsed.sender);
            if (online) body.put("html_allowed", full.toString()).put("html_blocked", blocked);
        }
        if (online) body.put("online", true).put("reply_source", replySource(key, parsed));
        return body;
    }

    /** What a reply needs from the original; new_draft reads it back as online_reply. */
    static JSONObject replySource(JSONObject key, Parsed parsed) throws Exception {
        return new JSONObject().put("key", key).put("message_id", parsed.messageId == null ? JSONObject.NULL : parsed.messageId)
                .put("references", parsed.references == null ? JSONObject.NULL : parsed.references)
                .put("subject", parsed.subject).put("sender_label", parsed.label).put("reply_to", parsed.replyTo)
                .put("date", parsed.date).put("text", parsed.plain());
    }

    static String quote(JSONObject source) throws Exception {
        String when = new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.US).format(new Date(source.getLong("date") * 1000));
        StringBuilder out = new StringBuilder("On ").append(when).append(", ").append(source.getString("sender_label")).append(" wrote:");
        for (String line : source.getString("text").split("\r?\n", -1)) out.append("\n> ").append(line);
        return out.toString();
    }

    /** The draft as a message: multipart/alternative of text and HTML, pictures as related parts, attachments mixed. */
    static MimeMessage compose(JSONObject draft, Map<String, Object> account) throws Exception {
        MimeMessage message = new MimeMessage(session());
        String senderName = (String) account.get("sender_name");
        message.setFrom(new InternetAddress((String) account.get("email"),
                senderName == null || senderName.isBlank() ? null : senderName, "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(draft.optString("to"), false));
        if (!draft.optString("cc").isBlank()) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(draft.optString("cc"), false));
        if (!draft.optString("bcc").isBlank()) message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(draft.optString("bcc"), false));
        message.setSubject(draft.optString("subject"), "UTF-8");
        message.setSentDate(new Date());
        String importance = draft.optString("importance", "normal");
        if (!importance.equals("normal") && !importance.isEmpty()) {
            message.setHeader("Importance", importance);
            message.setHeader("X-Priority", importance.equals("high") ? "1" : "5");
        }
        String inReplyTo = Json.str(draft, "in_reply_to");
        if (inReplyTo != null && !inReplyTo.isEmpty()) {
            message.setHeader("In-Reply-To", inReplyTo);
            String references = Json.str(draft, "references");
            message.setHeader("References", references == null || references.isEmpty() ? inReplyTo : references + " " + inReplyTo);
        }
        String body = draft.optString("body");
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(part(body.replace("\uFFFC", "").getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8", null));
        JSONArray images = draft.optJSONArray("body_images");
        MimeBodyPart html = part(html(draft).getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8", null);
        if (images != null && images.length() > 0) {
            MimeMultipart related = new MimeMultipart("related");
            related.addBodyPart(html);
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i).getJSONObject("image");
                MimeBodyPart picture = part(Base64.getMimeDecoder().decode(image.getString("bytes")), mime(image), image.optString("filename"));
                picture.setDisposition(Part.INLINE);
                picture.setContentID("<" + image.getString("content_id") + ">");
                related.addBodyPart(picture);
            }
            alternative.addBodyPart(wrap(related));
        } else {
            alternative.addBodyPart(html);
        }
        JSONArray attachments = draft.optJSONArray("attachments");
        if (attachments == null || attachments.length() == 0) {
            message.setContent(alternative);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(wrap(alternative));
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject item = attachments.getJSONObject(i);
                MimeBodyPart file = part(Base64.getMimeDecoder().decode(item.getString("bytes")), mime(item), item.optString("filename", "attachment"));
                file.setDisposition(Part.ATTACHMENT);
                mixed.addBodyPart(file);
            }
            message.setContent(mixed);
        }
        message.saveChanges();
        return message;
    }

    private static String mime(JSONObject item) throws Exception {
        String type = Json.str(item, "mime_type");
        if (type == null || type.isBlank()) type = java.net.URLConnection.guessContentTypeFromName(item.optString("filename"));
        return type == null ? "application/octet-stream" : type;
    }

    private static MimeBodyPart part(byte[] bytes, String type, String filename) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, type)));
        part.setHeader("Content-Type", type);
        if (filename != null) part.setFileName(MimeUtility.encodeText(filename, "UTF-8", null));
        return part;
    }

    private static MimeBodyPart wrap(MimeMultipart multipart) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(multipart);
        return part;
    }

    /** The body with its style ranges (code points) as HTML; U+FFFC at a picture offset becomes <img src="cid:…">. */
    static String html(JSONObject draft) throws Exception {
        int[] text = draft.optString("body").codePoints().toArray();
        JSONArray styles = draft.optJSONArray("body_styles");
        JSONArray images = draft.optJSONArray("body_images");
        Map<Integer, JSONObject> pictures = new HashMap<>();
        TreeSet<Integer> cuts = new TreeSet<>(List.of(0, text.length));
        for (int i = 0; images != null && i < images.length(); i++) {
            int offset = images.getJSONObject(i).getInt("offset");
            if (offset < 0 || offset >= text.length) continue;
            pictures.put(offset, images.getJSONObject(i).getJSONObject("image"));
            cuts.add(offset);
            cuts.add(offset + 1);
        }
        for (int i = 0; styles != null && i < styles.length(); i++) {
            JSONObject style = styles.getJSONObject(i);
            cuts.add(Math.max(0, Math.min(text.length, style.getInt("start"))));
            cuts.add(Math.max(0, Math.min(text.length, style.getInt("end"))));
        }
        StringBuilder out = new StringBuilder("<html><body><div>");
        Integer from = cuts.first();
        for (Integer to : cuts.tailSet(from, false)) {
            List<String[]> tags = new ArrayList<>();
            for (int i = 0; styles != null && i < styles.length(); i++) {
                JSONObject style = styles.getJSONObject(i);
                if (style.getInt("start") <= from && style.getInt("end") >= to) {
                    String[] tag = tag(style.opt("style"));
                    if (tag != null) tags.add(tag);
                }
            }
            tags.forEach(tag -> out.append(tag[0]));
            JSONObject picture = pictures.get(from);
            if (picture != null && to == from + 1) {
                out.append("<img src=\"cid:").append(escape(picture.getString("content_id"))).append("\" alt=\"")
                        .append(escape(picture.optString("filename"))).append("\">");
            } else {
                out.append(escape(new String(text, from, to - from)).replace("\n", "<br>"));
            }
            for (int i = tags.size() - 1; i >= 0; i--) out.append(tags.get(i)[1]);
            from = to;
        }
        return out.append("</div></body></html>").toString();
    }

    private static String[] tag(Object style) throws Exception {
        if (style instanceof String) {
            switch ((String) style) {
                case "bold": return new String[] {"<b>", "</b>"};
                case "italic": return new String[] {"<i>", "</i>"};
                case "underline": return new String[] {"<u>", "</u>"};
                case "strike": return new String[] {"<s>", "</s>"};
                case "code": return new String[] {"<code>", "</code>"};
                case "heading": return span("font-size:1.5em;font-weight:bold");
                case "subheading": return span("font-size:1.17em;font-weight:bold");
                default: return null;
            }
        }
        if (!(style instanceof JSONObject)) return null;
        JSONObject value = (JSONObject) style;
        if (value.has("link")) return new String[] {"<a href=\"" + escape(value.getString("link")) + "\">", "</a>"};
        if (value.has("color") && value.getString("color").matches("#[0-9A-Fa-f]{6}")) return span("color:" + value.getString("color"));
        if (value.has("font_size")) return span("font-size:" + Math.max(8, Math.min(72, value.getInt("font_size"))) + "pt");
        if (value.has("font_family")) {
            String family = value.getString("font_family");
            return span("font-family:" + (family.equals("serif") ? "serif" : family.equals("monospace") ? "monospace" : "sans-serif"));
        }
        return null;
    }

    private static String[] span(String css) {
        return new String[] {"<span style=\"" + css + "\">", "</span>"};
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
