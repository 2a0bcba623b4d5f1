/*
 * Stand-in for Dropbox's API servers, an outside service that can't be had here.
 * Plugged into the Dropbox SDK as its HttpRequestor, it answers the SDK's requests from a
 * local folder used as the app folder: Dropbox path "/x.hdb" is the file folder/x.hdb.
 * It serves only what the app uses: files/upload, search_v2, search, delete, list_folder
 * and download. Other endpoints get 400. Sub-folders are not supported.
 */
package com.dropbox.core.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalDropboxServer extends HttpRequestor {

    private static final JsonFactory JSON = new JsonFactory();

    private final File folder;

    public LocalDropboxServer(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return handle(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new LocalUploader(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new LocalUploader(url, headers);
    }

    /** Collects the request body in memory; finish() hands the whole request to the server. */
    private class LocalUploader extends Uploader {
        private final String url;
        private final Iterable<Header> headers;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private boolean aborted;

        LocalUploader(String url, Iterable<Header> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
            aborted = true;
        }

        @Override
        public Response finish() throws IOException {
            if (aborted) {
                throw new IOException("request was aborted");
            }
            return handle(url, headers, body.toByteArray());
        }
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized Response handle(String url, Iterable<Header> headers, byte[] body)
            throws IOException {
        String endpoint = URI.create(url).getPath();
        String apiArg = null;
        for (Header h : headers) {
            if ("Dropbox-API-Arg".equalsIgnoreCase(h.getKey())) {
                apiArg = h.getValue();
            }
        }
        // Only these six endpoints are answered; any other, such as list_folder/continue, gets a
        // plain-text 400 here, where the real service serves it.
        switch (endpoint) {
            case "/2/files/upload":
                return upload(readArgs(apiArg), body);
            case "/2/files/download":
                return download(readArgs(apiArg));
            case "/2/files/search_v2":
                return searchV2(readArgs(body));
            case "/2/files/search":
                return search(readArgs(body));
            case "/2/files/delete":
                return delete(readArgs(body));
            case "/2/files/list_folder":
                return listFolder(readArgs(body));
            default:
                return text(400, "Unknown endpoint: " + endpoint);
        }
    }

    /**
     * Only the path argument is read, so mode and autorename are ignored and an existing file with
     * the same name in any case is replaced, unlike Dropbox, whose default add mode does not
     * overwrite an existing file.
     */
    private Response upload(Map<String, String> args, byte[] content) throws IOException {
        String name = nameOf(args.get("path"));
        if (name == null) {
            return text(400, "Unsupported path: " + args.get("path"));
        }
        File target = find(name);
        File temp = new File(folder, "." + target.getName() + ".uploading");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(content);
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("could not write " + target);
        }
        return json(200, metadataJson(target));
    }

    private Response download(Map<String, String> args) throws IOException {
        String name = nameOf(args.get("path"));
        File file = name == null ? null : find(name);
        if (file == null || !file.isFile()) {
            return notFound("path");
        }
        byte[] content = readAll(file);
        String metadata = metadataJson(file);
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        headers.put("Dropbox-API-Result", Collections.singletonList(metadata));
        return new Response(200, new ByteArrayInputStream(content), headers);
    }

    private Response searchV2(Map<String, String> args) throws IOException {
        StringWriter w = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(w)) {
            g.writeStartObject();
            g.writeArrayFieldStart("matches");
            for (File f : matching(args.get("query"))) {
                g.writeStartObject();
                g.writeObjectFieldStart("metadata");
                g.writeStringField(".tag", "metadata");
                g.writeFieldName("metadata");
                writeMetadata(g, f);
                g.writeEndObject();
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeBooleanField("has_more", false);
            g.writeEndObject();
        }
        return json(200, w.toString());
    }

    private Response search(Map<String, String> args) throws IOException {
        List<File> found = matching(args.get("query"));
        // max_results is ignored: every match is returned at once and "more" is always false, so
        // start plus the match count is where paging would resume.
        long start = args.containsKey("start") ? Long.parseLong(args.get("start")) : 0;
        StringWriter w = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(w)) {
            g.writeStartObject();
            g.writeArrayFieldStart("matches");
            for (File f : found) {
                g.writeStartObject();
                g.writeObjectFieldStart("match_type");
                g.writeStringField(".tag", "filename");
                g.writeEndObject();
                g.writeFieldName("metadata");
                writeMetadata(g, f);
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeBooleanField("more", false);
            g.writeNumberField("start", start + found.size());
            g.writeEndObject();
        }
        return json(200, w.toString());
    }

    private Response delete(Map<String, String> args) throws IOException {
        String name = nameOf(args.get("path"));
        File file = name == null ? null : find(name);
        if (file == null || !file.isFile()) {
            return notFound("path_lookup");
        }
        String metadata = metadataJson(file);   // taken before the file is gone
        if (!file.delete()) {
            throw new IOException("could not delete " + file);
        }
        return json(200, metadata);
    }

    private Response listFolder(Map<String, String> args) throws IOException {
        String path = args.get("path");
        // Only the app folder's root can be listed, and the recursive argument is ignored, whereas
        // Dropbox lists any folder and can recurse into sub-folders.
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            return notFound("path");
        }
        List<File> files = files();
        StringWriter w = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(w)) {
            g.writeStartObject();
            g.writeArrayFieldStart("entries");
            for (File f : files) {
                writeMetadata(g, f);
            }
            g.writeEndArray();
            // The cursor is a made-up string, and list_folder/continue falls to the 400 answer, so
            // unlike Dropbox it cannot be used to page or to follow changes.
            g.writeStringField("cursor", "local-cursor-" + files.size());
            g.writeBooleanField("has_more", false);
            g.writeEndObject();
        }
        return json(200, w.toString());
    }

    // ---------------------------------------------------------------- the folder

    /** The file name for a Dropbox path "/name", or null for the root or nested paths. */
    private static String nameOf(String path) {
        if (path == null) {
            return null;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        // A nested path such as "/a/b.hdb" gives null, and the callers then answer 400 or
        // not_found; real Dropbox accepts sub-folder paths.
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    /** Dropbox paths ignore case: an existing file of any case is used, else a new one. */
    private File find(String name) {
        for (File f : files()) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return new File(folder, name);
    }

    /** The folder's files, by name, leaving out unfinished uploads. */
    private List<File> files() {
        List<File> result = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isFile() && !f.getName().endsWith(".uploading")) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private List<File> matching(String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<File> result = new ArrayList<>();
        for (File f : files()) {
            if (f.getName().toLowerCase(Locale.ROOT).contains(q)) {
                result.add(f);
            }
        }
        return result;
    }

    /** Writes a file's metadata object, with ".tag":"file" (the SDK accepts it everywhere). */
    private String metadataJson(File f) throws IOException {
        StringWriter w = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(w)) {
            writeMetadata(g, f);
        }
        return w.toString();
    }

    private void writeMetadata(JsonGenerator g, File f) throws IOException {
        String name = f.getName();
        String modified = timestamp(f.lastModified());
        g.writeStartObject();
        g.writeStringField(".tag", "file");
        g.writeStringField("name", name);
        // The id is built from the name, so a file re-created under the same name gets the same
        // id, unlike Dropbox's server-assigned ids.
        g.writeStringField("id", "id:" + name);
        g.writeStringField("client_modified", modified);
        g.writeStringField("server_modified", modified);
        // rev is computed here from content and modification time rather than assigned by the
        // server, so rewriting identical bytes can still yield a new rev.
        g.writeStringField("rev", rev(f));
        g.writeNumberField("size", f.length());
        g.writeStringField("path_lower", "/" + name.toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", "/" + name);
        g.writeEndObject();
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** 16 lowercase hex digits from a hash of the content and the modification time. */
    private static String rev(File f) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(readAll(f));
            sha.update(Long.toString(f.lastModified()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : Arrays.copyOf(sha.digest(), 8)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- JSON in and out

    private static Map<String, String> readArgs(byte[] body) throws IOException {
        return readArgs(body.length == 0 ? null : new String(body, StandardCharsets.UTF_8));
    }

    /** The top-level scalar fields of a JSON object, as text; nested values are skipped. */
    private static Map<String, String> readArgs(String json) throws IOException {
        Map<String, String> args = new HashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return args;
        }
        try (JsonParser p = JSON.createParser(json)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                return args;
            }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                JsonToken value = p.nextToken();
                if (value == JsonToken.START_OBJECT || value == JsonToken.START_ARRAY) {
                    p.skipChildren();
                } else if (value != JsonToken.VALUE_NULL) {
                    args.put(field, p.getText());
                }
            }
        }
        return args;
    }

    /** The 409 answer the SDK reads as a LookupError not_found under the given error tag. */
    private static Response notFound(String errorTag) {
        return json(409, "{\"error_summary\":\"" + errorTag + "/not_found/..\",\"error\":{\".tag\":\""
                + errorTag + "\",\"" + errorTag + "\":{\".tag\":\"not_found\"}}}");
    }

    private static Response json(int status, String body) {
        return respond(status, "application/json", body);
    }

    private static Response text(int status, String body) {
        return respond(status, "text/plain; charset=utf-8", body);
    }

    private static Response respond(int status, String contentType, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList(contentType));
        return new Response(status,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }
}
