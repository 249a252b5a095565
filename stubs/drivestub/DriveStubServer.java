// Stand-in for the Google Drive v2 REST service (www.googleapis.com/drive/v2 and /upload/drive/v2),
// which cannot be had here. A small HTTP server on 127.0.0.1 that keeps the files, their contents,
// properties and the change log in memory and answers the calls the Drive sync makes: files
// list (q, orderBy, pageToken, maxResults) / get (alt=media) / insert / update / delete,
// resumable uploads, properties get / insert / update, changes list and about. Request bodies may
// be gzip-encoded. Every call needs a bearer token. The app reaches it through the preference
// preference_google_drive_sync_root_url set to rootUrl().
package drivestub;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveStubServer implements AutoCloseable {

    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    static final int PAGE_SIZE = 100;

    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final HttpServer server;
    private final String rootUrl;
    private final String appDataId;
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Map<String, Property>> properties = new HashMap<>();
    private final Map<String, Change> changes = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long quotaBytesTotal = 15L * 1024 * 1024 * 1024;
    private long lastChangeId = 0;
    private long lastId = 0;

    static class Upload {
        File meta;
        String fileId;
        String mimeType;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    static class HttpError extends Exception {
        final int code;
        final String reason;

        HttpError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** Starts a server on 127.0.0.1, on the given port or a free one when 0. */
    public static DriveStubServer start(int port) throws IOException {
        return new DriveStubServer(port);
    }

    private DriveStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        appDataId = newId();
        File appData = new File().setId(appDataId).setTitle("Application Data").setMimeType(FOLDER_MIME)
                .setParents(new ArrayList<ParentReference>()).setCreatedDate(now()).setModifiedDate(now())
                .setLabels(new File.Labels().setTrashed(false));
        files.put(appDataId, appData);
    }

    /** The root URL the Drive client is built with; it ends with a slash. */
    public String rootUrl() {
        return rootUrl;
    }

    public synchronized void setQuotaBytesTotal(long total) {
        quotaBytesTotal = total;
    }

    /** The files whose parent is the folder with this title, with their titles as keys. */
    public synchronized Map<String, byte[]> contentsIn(String folderTitle) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (File folder : files.values())
            if (folderTitle.equals(folder.getTitle()) && FOLDER_MIME.equals(folder.getMimeType()))
                for (File f : files.values())
                    if (f.getParents().size() > 0 && folder.getId().equals(f.getParents().get(0).getId()))
                        result.put(f.getTitle(), contents.get(f.getId()));
        return result;
    }


    @Override
    public void close() {
        server.stop(0);
    }

    private String newId() {
        // Ids come from a counter, so each run hands out the same predictable sequence, unlike
        // Drive's opaque ids.
        return "0B" + Long.toString(1000003L * ++lastId, 36) + "x" + lastId;
    }

    private static DateTime now() {
        return new DateTime(System.currentTimeMillis());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Object answer;
            synchronized (this) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Any non-empty bearer token passes here, where Drive rejects one it cannot verify
                // with this same 401.
                if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
                    throw new HttpError(401, "authError", "Invalid Credentials");
                answer = route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex));
            }
            if (answer instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) answer);
            } else if (answer == null) {
                ex.sendResponseHeaders(204, -1);
            } else if (!(answer instanceof Integer)) {
                send(ex, 200, "application/json; charset=UTF-8", json.toString(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (HttpError e) {
            String body = "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"" + e.reason + "\",\"message\":"
                    + json.toString(e.getMessage()) + "}],\"code\":" + e.code + ",\"message\":" + json.toString(e.getMessage()) + "}}";
            send(ex, e.code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return result;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private <T> T parse(HttpExchange ex, Class<T> type) throws IOException {
        byte[] bytes = body(ex);
        try {
            return bytes.length == 0 ? type.getDeclaredConstructor().newInstance()
                    : json.fromString(new String(bytes, StandardCharsets.UTF_8), type);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private Object route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        if (p.length >= 3 && p[0].equals("upload") && p[1].equals("drive") && p[2].equals("v2"))
            return upload(ex, method, p, q);
        if (p.length < 3 || !p[0].equals("drive") || !p[1].equals("v2"))
            throw new HttpError(404, "notFound", "Not Found");
        String what = p[2];
        if (what.equals("about") && p.length == 3 && method.equals("GET")) return about();
        if (what.equals("changes") && p.length == 3 && method.equals("GET")) return listChanges(q);
        if (!what.equals("files")) throw new HttpError(404, "notFound", "Not Found");
        if (p.length == 3) {
            if (method.equals("GET")) return listFiles(q);
            if (method.equals("POST")) return store(null, parse(ex, File.class), null, null);
        } else if (p.length == 4) {
            File file = file(p[3]);
            if (method.equals("GET")) {
                if ("media".equals(q.get("alt"))) {
                    if (!contents.containsKey(file.getId())) throw new HttpError(404, "notFound", "File has no content");
                    return contents.get(file.getId());
                }
                return file.clone();
            }
            if (method.equals("PUT") || method.equals("PATCH")) return store(file.getId(), parse(ex, File.class), null, null);
            if (method.equals("DELETE")) return delete(file);
        } else if (p[4].equals("properties")) {
            Map<String, Property> props = properties.computeIfAbsent(file(p[3]).getId(), k -> new LinkedHashMap<>());
            String visibility = q.containsKey("visibility") ? q.get("visibility") : "PRIVATE";
            if (p.length == 5 && method.equals("GET")) return new com.google.api.services.drive.model.PropertyList()
                    .setItems(new ArrayList<>(props.values()));
            if (p.length == 5 && method.equals("POST")) return putProperty(props, parse(ex, Property.class), null);
            Property found = props.get(p[5] + "/" + visibility);
            if (p.length == 6 && method.equals("GET") && found != null) return found;
            if (p.length == 6 && (method.equals("PUT") || method.equals("PATCH")) && found != null)
                return putProperty(props, parse(ex, Property.class), found);
            if (p.length == 6 && method.equals("DELETE") && found != null) {
                props.remove(p[5] + "/" + visibility);
                return null;
            }
            throw new HttpError(404, "notFound", "Property not found: key = " + p[5] + " visibility = " + visibility);
        }
        throw new HttpError(405, "methodNotAllowed", method + " " + path);
    }

    private Property putProperty(Map<String, Property> props, Property in, Property old) {
        Property result = new Property().setKind("drive#property")
                .setKey(in.getKey() != null ? in.getKey() : old.getKey())
                .setVisibility(in.getVisibility() != null ? in.getVisibility() : old != null ? old.getVisibility() : "PRIVATE")
                .setValue(in.getValue());
        if (old != null) props.remove(old.getKey() + "/" + old.getVisibility());
        props.put(result.getKey() + "/" + result.getVisibility(), result);
        return result;
    }

    private File file(String id) throws HttpError {
        File file = files.get("appdata".equals(id) ? appDataId : id);
        if (file == null) throw new HttpError(404, "notFound", "File not found: " + id);
        return file;
    }

    /** Resumable uploads: the first call keeps the metadata and answers a Location; PUTs there carry the bytes. */
    private Object upload(HttpExchange ex, String method, String[] p, Map<String, String> q) throws Exception {
        // Drive also takes simple and multipart uploads; here they get 400.
        if (!"resumable".equals(q.get("uploadType")) || p.length < 4 || !p[3].equals("files"))
            throw new HttpError(400, "badRequest", "Only resumable uploads are served");
        String session = q.get("upload_id");
        if (session == null) {
            Upload upload = new Upload();
            upload.fileId = p.length > 4 ? file(p[4]).getId() : null;
            upload.meta = parse(ex, File.class);
            upload.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            session = "u" + newId();
            uploads.put(session, upload);
            ex.getResponseHeaders().set("Location", rootUrl + String.join("/", p) + "?uploadType=resumable&upload_id=" + session);
            ex.sendResponseHeaders(200, -1);
            return 0;
        }
        Upload upload = uploads.get(session);
        if (upload == null || !method.equals("PUT")) throw new HttpError(404, "notFound", "No upload session " + session);
        // Each chunk is appended as it arrives, so one sent again is stored twice, where Drive
        // places bytes by their Content-Range.
        upload.bytes.write(body(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        // Only a range of unknown total asks for more: a chunk marked bytes 0-99/500 ends the
        // upload here with 100 bytes, where Drive would wait for the rest.
        if (range != null && range.endsWith("/*")) {
            // a chunk of a stream of unknown length: ask for the next one
            ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return 0;
        }
        uploads.remove(session);
        if (upload.mimeType == null) upload.mimeType = ex.getRequestHeaders().getFirst("Content-Type");
        return store(upload.fileId, upload.meta, upload.bytes.toByteArray(), upload.mimeType);
    }

    /** Inserts (id null) or updates a file from the writable fields of meta, with new content if given. */
    private File store(String id, File meta, byte[] content, String mediaType) throws Exception {
        File file = id == null ? new File().setId(newId()).setCreatedDate(now()).setTitle("Untitled")
                .setParents(Collections.singletonList(new ParentReference().setId(appDataId)))
                .setLabels(new File.Labels().setTrashed(false)) : files.get(id);
        if (meta.getTitle() != null) file.setTitle(meta.getTitle());
        if (meta.getDescription() != null) file.setDescription(meta.getDescription());
        if (meta.getMimeType() != null) file.setMimeType(meta.getMimeType());
        else if (file.getMimeType() == null) file.setMimeType(mediaType != null ? mediaType : "application/octet-stream");
        if (meta.getParents() != null && meta.getParents().size() > 0) {
            List<ParentReference> parents = new ArrayList<>();
            for (ParentReference parent : meta.getParents())
                parents.add(new ParentReference().setId(file(parent.getId()).getId()).setIsRoot(false));
            file.setParents(parents);
        }
        if (content != null) {
            contents.put(file.getId(), content);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", b));
            file.setMd5Checksum(md5.toString()).setFileSize((long) content.length)
                    .setDownloadUrl(rootUrl + "drive/v2/files/" + file.getId() + "?alt=media");
            String title = file.getTitle();
            if (title.lastIndexOf('.') > 0) file.setFileExtension(title.substring(title.lastIndexOf('.') + 1));
        }
        file.setModifiedDate(now());
        files.put(file.getId(), file);
        Change change = new Change().setId(++lastChangeId).setFileId(file.getId()).setDeleted(false)
                .setModificationDate(file.getModifiedDate());
        changes.remove(file.getId());
        changes.put(file.getId(), change);
        return file.clone();
    }

    private Object delete(File file) {
        if (file.getId().equals(appDataId)) return null;
        for (File child : new ArrayList<>(files.values()))
            if (child.getParents().size() > 0 && child.getParents().get(0).getId().equals(file.getId())) delete(child);
        files.remove(file.getId());
        contents.remove(file.getId());
        properties.remove(file.getId());
        changes.remove(file.getId());
        changes.put(file.getId(), new Change().setId(++lastChangeId).setFileId(file.getId()).setDeleted(true)
                .setModificationDate(now()));
        return null;
    }

    private About about() {
        long used = 0;
        for (byte[] bytes : contents.values()) used += bytes.length;
        return new About().setKind("drive#about").setQuotaBytesTotal(quotaBytesTotal).setQuotaBytesUsed(used)
                .setLargestChangeId(lastChangeId).setRootFolderId(appDataId);
    }

    private static int pageSize(Map<String, String> q) {
        // Any maxResults is honoured here, where Drive allows at most 1000; a value that is not a
        // number throws and the call answers 500.
        return q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : PAGE_SIZE;
    }

    private FileList listFiles(Map<String, String> q) throws HttpError {
        Query filter = q.containsKey("q") ? new Query(q.get("q")) : null;
        List<File> found = new ArrayList<>();
        for (File file : files.values())
            if (!file.getId().equals(appDataId) && (filter == null || filter.matches(file))) found.add(file);
        String orderBy = q.get("orderBy");
        // Only createdDate and title sort here; any other key keeps insertion order, which desc
        // merely reverses, where Drive also sorts by keys such as modifiedDate.
        if (orderBy != null && orderBy.startsWith("createdDate"))
            found.sort((a, b) -> Long.compare(a.getCreatedDate().getValue(), b.getCreatedDate().getValue()));
        else if (orderBy != null && orderBy.startsWith("title"))
            found.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));
        if (orderBy != null && orderBy.endsWith(" desc")) Collections.reverse(found);
        // The page token is a plain offset into the result, where Drive's tokens are opaque; a
        // token past the end gives an empty page with no next token.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + pageSize(q));
        List<File> page = new ArrayList<>();
        for (File file : found.subList(Math.min(from, to), to)) page.add(file.clone());
        return new FileList().setKind("drive#fileList").setItems(page)
                .setNextPageToken(to < found.size() ? String.valueOf(to) : null);
    }

    private ChangeList listChanges(Map<String, String> q) {
        long start = q.containsKey("pageToken") ? Long.parseLong(q.get("pageToken"))
                : q.containsKey("startChangeId") ? Long.parseLong(q.get("startChangeId")) : 1;
        List<Change> page = new ArrayList<>();
        Long next = null;
        for (Change change : changes.values()) {
            if (change.getId() < start) continue;
            if (page.size() == pageSize(q)) {
                next = change.getId();
                break;
            }
            Change copy = change.clone();
            if (!change.getDeleted()) copy.setFile(files.get(change.getFileId()).clone());
            page.add(copy);
        }
        return new ChangeList().setKind("drive#changeList").setItems(page).setLargestChangeId(lastChangeId)
                .setNextPageToken(next == null ? null : String.valueOf(next));
    }

    /**
     * The search grammar of files.list: terms joined by and / or (and binds tighter), brackets,
     * not; terms are 'id' in parents, or title / mimeType / trashed with =, != or contains.
     */
    class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private File file;

        Query(String text) throws HttpError {
            for (int i = 0; i < text.length(); ) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder value = new StringBuilder("'");
                    for (i++; i < text.length() && text.charAt(i) != '\''; i++) {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) i++;
                        value.append(text.charAt(i));
                    }
                    if (i++ >= text.length()) throw new HttpError(400, "invalid", "Invalid query: " + text);
                    tokens.add(value.toString());
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '!' && text.startsWith("!=", i)) {
                    tokens.add("!=");
                    i += 2;
                } else {
                    int end = i;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
                    if (end == i) throw new HttpError(400, "invalid", "Invalid query: " + text);
                    tokens.add(text.substring(i, end));
                    i = end;
                }
            }
            file = null;
            pos = 0;
            or();
            if (pos != tokens.size()) throw new HttpError(400, "invalid", "Invalid query: " + text);
        }

        boolean matches(File f) throws HttpError {
            file = f;
            pos = 0;
            return or();
        }

        private String next() throws HttpError {
            if (pos >= tokens.size()) throw new HttpError(400, "invalid", "Invalid query");
            return tokens.get(pos++);
        }

        private boolean peek(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        private boolean or() throws HttpError {
            boolean result = and();
            while (peek("or")) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() throws HttpError {
            boolean result = term();
            while (peek("and")) {
                pos++;
                result &= term();
            }
            return result;
        }

        private boolean term() throws HttpError {
            if (peek("not")) {
                pos++;
                return !term();
            }
            if (peek("(")) {
                pos++;
                boolean result = or();
                if (!next().equals(")")) throw new HttpError(400, "invalid", "Invalid query: missing )");
                return result;
            }
            String left = next();
            if (left.startsWith("'")) {
                if (!next().equalsIgnoreCase("in") || !next().equals("parents"))
                    throw new HttpError(400, "invalid", "Invalid query near " + left);
                if (file == null) return false;
                String id = left.substring(1).equals("appdata") ? appDataId : left.substring(1);
                for (ParentReference parent : file.getParents()) if (parent.getId().equals(id)) return true;
                return false;
            }
            String op = next();
            String right = next();
            String value = right.startsWith("'") ? right.substring(1) : right;
            if (!op.equals("=") && !op.equals("!=") && !op.equalsIgnoreCase("contains"))
                throw new HttpError(400, "invalid", "Invalid operator " + op);
            if (file == null) return false;
            String actual;
            // Any other field, such as modifiedDate or fullText, answers 400 here, though Drive
            // can search on it.
            if (left.equals("title")) actual = file.getTitle();
            else if (left.equals("mimeType")) actual = file.getMimeType();
            else if (left.equals("trashed")) actual = String.valueOf(file.getLabels().getTrashed());
            else throw new HttpError(400, "invalid", "Invalid field " + left);
            if (op.equalsIgnoreCase("contains")) return actual != null && actual.contains(value);
            return value.equals(actual) == op.equals("=");
        }
    }

    /** Runs a server until the process ends: java drivestub.DriveStubServer [port]. */
    public static void main(String[] args) throws IOException {
        DriveStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Drive stand-in at " + stub.rootUrl());
    }
}
