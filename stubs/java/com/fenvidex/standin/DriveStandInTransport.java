// Stand-in for Google Drive's v3 server, as an in-process HttpTransport (handed out by the
// AndroidHttp stand-in), so the real com.google.api.services.drive.Drive client runs end to end.
// Serves: files.list with a `q` made of terms joined by "and" (name/mimeType =|!= 'x',
// trashed = true|false, 'id' in parents); files.create with metadata only, with media by the
// resumable protocol (POST ?uploadType=resumable -> Location, then PUT the bytes, in one or more
// Content-Range chunks); permissions.create.
// Requests need "Authorization: Bearer standin-<account>" (GoogleAccountCredential stand-in), else 401.
// Storage: storageDir() = system property "drive.standin.dir", else <java.io.tmpdir>/drive-standin.
// File bytes are kept in <storageDir>/<fileId>, all metadata in <storageDir>/index.json.
package com.fenvidex.standin;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandInTransport extends HttpTransport {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files";
    private static final Pattern PERMISSIONS = Pattern.compile("/drive/v3/files/([^/]+)/permissions");
    private static final Map<String, Upload> UPLOADS = new HashMap<>();

    private static class Upload {
        File meta;
        String contentType;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    public static java.io.File storageDir() {
        String dir = System.getProperty("drive.standin.dir");
        return dir != null ? new java.io.File(dir) : new java.io.File(System.getProperty("java.io.tmpdir"), "drive-standin");
    }

    /** Metadata of every stored file and folder, oldest first. */
    public static synchronized List<File> listFiles() throws IOException {
        return load();
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Request(method, url);
    }

    private static class Request extends LowLevelHttpRequest {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new HashMap<>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.put(name.toLowerCase(Locale.ROOT), value);
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            byte[] body = new byte[0];
            if (getStreamingContent() != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                getStreamingContent().writeTo(out);
                body = out.toByteArray();
                if ("gzip".equals(getContentEncoding())) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
            }
            synchronized (DriveStandInTransport.class) {
                return handle(method, new GenericUrl(url), headers, getContentType(), body);
            }
        }
    }

    private static MockLowLevelHttpResponse handle(String method, GenericUrl url, Map<String, String> headers,
                                                   String contentType, byte[] body) throws IOException {
        String auth = headers.get("authorization");
        // Any non-empty text after the prefix passes and no token is checked, whereas Drive
        // verifies the OAuth access token behind the header.
        if (auth == null || !auth.startsWith("Bearer standin-") || auth.length() == "Bearer standin-".length()) {
            return error(401, "authError", "Request is missing required authentication credential.");
        }
        String path = url.getRawPath();
        String uploadType = (String) url.getFirst("uploadType");
        List<File> files = load();
        Matcher m = PERMISSIONS.matcher(path);

        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            List<File> found = new ArrayList<>();
            for (File f : files) {
                try {
                    if (matches(f, (String) url.getFirst("q"))) {
                        found.add(f);
                    }
                } catch (IllegalArgumentException e) {
                    return error(400, "invalid", "Invalid Value");
                }
            }
            // Every match comes back in one page with all stored fields, whereas Drive pages its
            // results and, without a fields parameter, returns only a few default fields per file.
            return json(200, new FileList().setKind("drive#fileList").setIncompleteSearch(false).setFiles(found));
        }
        if (path.equals("/drive/v3/files") && method.equals("POST")) {
            return create(files, parseMeta(body), null, null);
        }
        if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(uploadType)) {
            Upload up = new Upload();
            up.meta = parseMeta(body);
            up.contentType = headers.get("x-upload-content-type");
            String id = UUID.randomUUID().toString().replace("-", "");
            UPLOADS.put(id, up);
            MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
            r.addHeader("Location", UPLOAD_URL + "?uploadType=resumable&upload_id=" + id);
            return r;
        }
        if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && url.getFirst("upload_id") != null) {
            Upload up = UPLOADS.get((String) url.getFirst("upload_id"));
            if (up == null) {
                return error(404, "notFound", "Upload session not found.");
            }
            up.data.write(body);
            String range = headers.get("content-range");
            String total = range == null ? null : range.substring(range.indexOf('/') + 1);
            // Chunks are appended in arrival order and the start offset in Content-Range is never
            // read, and a PUT with no Content-Range is taken as complete, whereas Drive places
            // bytes by the stated range.
            if (total == null || (!total.equals("*") && Long.parseLong(total) == up.data.size())) {
                UPLOADS.remove((String) url.getFirst("upload_id"));
                return create(files, up.meta, up.contentType, up.data.toByteArray());
            }
            MockLowLevelHttpResponse r = new MockLowLevelHttpResponse().setStatusCode(308);
            if (up.data.size() > 0) {
                r.addHeader("Range", "bytes=0-" + (up.data.size() - 1));
            }
            return r;
        }
        if (m.matches() && method.equals("POST")) {
            File file = find(files, m.group(1));
            if (file == null) {
                return error(404, "notFound", "File not found: " + m.group(1) + ".");
            }
            Permission p = JSON.fromString(new String(body, StandardCharsets.UTF_8), Permission.class);
            p.setKind("drive#permission");
            p.setId("anyone".equals(p.getType()) ? "anyoneWithLink" : UUID.randomUUID().toString().replace("-", ""));
            List<Permission> perms = file.getPermissions() == null ? new ArrayList<Permission>() : file.getPermissions();
            perms.add(p);
            file.setPermissions(perms);
            save(files);
            return json(200, p);
        }
        return error(404, "notFound", "Not Found");
    }

    private static MockLowLevelHttpResponse create(List<File> files, File meta, String contentType, byte[] data)
            throws IOException {
        // A parent must be a stored id here, so an explicit 'root' alias gets 404 although Drive
        // accepts it, and with no parents the literal 'root' is stored rather than the root
        // folder's real id.
        if (meta.getParents() != null) {
            for (String parent : meta.getParents()) {
                if (find(files, parent) == null) {
                    return error(404, "notFound", "File not found: " + parent + ".");
                }
            }
        } else {
            meta.setParents(Collections.singletonList("root"));
        }
        meta.setKind("drive#file");
        meta.setId(UUID.randomUUID().toString().replace("-", ""));
        meta.setTrashed(false);
        if (meta.getName() == null) {
            meta.setName("Untitled");
        }
        if (meta.getMimeType() == null) {
            meta.setMimeType(contentType != null ? contentType : "application/octet-stream");
        }
        if (data != null) {
            Files.write(new java.io.File(storageDir(), meta.getId()).toPath(), data);
            meta.setSize((long) data.length);
        }
        files.add(meta);
        save(files);
        return json(200, meta);
    }

    // q: terms joined by "and": <field> =|!= <'text'|true|false>  or  '<id>' in parents
    private static boolean matches(File f, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        List<String> t = tokens(q);
        boolean all = true;
        for (int i = 0; i < t.size(); i += 4) {
            // Only terms joined by and, using = or != on name, mimeType or trashed, or the in
            // parents form, are understood; or, not, contains and other Drive operators end in a
            // 400 here.
            if (i + 2 >= t.size() || (i + 3 < t.size() && !t.get(i + 3).equalsIgnoreCase("and"))) {
                throw new IllegalArgumentException(q);
            }
            String a = t.get(i), op = t.get(i + 1), b = t.get(i + 2);
            if (a.startsWith("'") && op.equals("in") && b.equals("parents")) {
                all &= f.getParents() != null && f.getParents().contains(a.substring(1));
                continue;
            }
            String value;
            if (a.equals("name")) {
                value = f.getName();
            } else if (a.equals("mimeType")) {
                value = f.getMimeType();
            } else if (a.equals("trashed")) {
                value = String.valueOf(Boolean.TRUE.equals(f.getTrashed()));
            } else {
                throw new IllegalArgumentException(a);
            }
            String wanted = b.startsWith("'") ? b.substring(1) : b;
            if (op.equals("=")) {
                all &= wanted.equals(value);
            } else if (op.equals("!=")) {
                all &= !wanted.equals(value);
            } else {
                throw new IllegalArgumentException(op);
            }
        }
        return all;
    }

    // words, "=", "!=", and quoted strings (returned as ' + unescaped text)
    private static List<String> tokens(String q) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    sb.append(q.charAt(i++));
                }
                if (i >= q.length()) {
                    throw new IllegalArgumentException(q);
                }
                i++;
                out.add(sb.toString());
            } else if (c == '=') {
                out.add("=");
                i++;
            } else if (q.startsWith("!=", i)) {
                out.add("!=");
                i += 2;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int s = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                    i++;
                }
                out.add(q.substring(s, i));
            } else {
                throw new IllegalArgumentException(q);
            }
        }
        return out;
    }

    private static File parseMeta(byte[] body) throws IOException {
        return body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
    }

    private static File find(List<File> files, String id) {
        for (File f : files) {
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    private static List<File> load() throws IOException {
        java.io.File index = new java.io.File(storageDir(), "index.json");
        if (!index.exists()) {
            return new ArrayList<>();
        }
        FileList list = JSON.fromString(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8),
                FileList.class);
        return list.getFiles() == null ? new ArrayList<File>() : new ArrayList<>(list.getFiles());
    }

    private static void save(List<File> files) throws IOException {
        java.io.File dir = storageDir();
        dir.mkdirs();
        Files.write(new java.io.File(dir, "index.json").toPath(),
                JSON.toPrettyString(new FileList().setFiles(files)).getBytes(StandardCharsets.UTF_8));
    }

    private static MockLowLevelHttpResponse json(int status, GenericJson body) throws IOException {
        return new MockLowLevelHttpResponse().setStatusCode(status)
                .setContentType("application/json; charset=UTF-8").setContent(JSON.toString(body));
    }

    private static MockLowLevelHttpResponse error(int status, String reason, String message) throws IOException {
        GenericJson err = new GenericJson();
        err.put("domain", "global");
        err.put("reason", reason);
        err.put("message", message);
        GenericJson e = new GenericJson();
        e.put("code", status);
        e.put("message", message);
        e.put("errors", Collections.singletonList(err));
        GenericJson body = new GenericJson();
        body.put("error", e);
        return json(status, body);
    }
}
