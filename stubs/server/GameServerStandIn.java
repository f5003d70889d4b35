// A plain stand-in for the game's download server, for local runs and tests (loopback, JDK only).
package se.drarefen.stubs.server;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Serves the scripts the programs' download and publish code requests, from a directory of pack
 * zips ({@code <id>.zip}); any path ending in the script name is accepted: getp.php (the game
 * list), get.php (a pack zip, with Range), checku.php (the list as a member sees it), post.php
 * (the two-stage upload) and subscribe.php (an HTML page). Every script but subscribe.php (opened
 * by the user in a browser, never with the app's credentials) asks for HTTP Digest (MD5,
 * qop=auth) with the six user/password pairs of AuthHttpThread.getCredentials. The README's
 * section "The server stand-in" tells how to run it.
 */
public final class GameServerStandIn implements HttpHandler {

    private static final String REALM = "alfagrid";
    private static final Map<String, String> USERS = new HashMap<String, String>();
    static {
        USERS.put("LibreWords", "LIBREWORDS_PASSWORD");
        USERS.put("ArtWords", "ARTWORDS_PASSWORD");
        USERS.put("ArtWordsDesigner", "ARTWORDS_DESIGNER_PASSWORD");
        USERS.put("LibreWordsDesigner", "LIBREWORDS_DESIGNER_PASSWORD");
        USERS.put("Pictagrid", "PICTAGRID_PASSWORD");
        USERS.put("Ikkvold", "IKKVOLD_PASSWORD");
    }
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,9})-(\\d{0,18})");
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");
    private static final Pattern GROUP_ID = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]*");

    private final File packsDir;
    private final String nonce;
    private final Set<String> members = Collections.synchronizedSet(new HashSet<String>());
    private volatile int refuseVersion;
    private volatile boolean ignoreRange;
    private HttpServer server;
    private ExecutorService pool;

    /** One pack zip: its id and the two property files read from it (empty when absent). */
    private static final class Pack {
        final File file;
        final Properties pack = new Properties(), main = new Properties();
        String id;

        Pack(File file) throws IOException {
            this.file = file;
            try (ZipFile zip = new ZipFile(file)) {
                load(zip, "pack.properties", pack);
                load(zip, "main.properties", main);
            }
            // PackArchiver.packArchive writes one group as gamegroupid_<version>=<id> (writeGame).
            int best = Integer.MAX_VALUE;
            for (String key : pack.stringPropertyNames()) {
                if (key.matches("gamegroupid_\\d{1,9}") && Integer.parseInt(key.substring(12)) < best) {
                    best = Integer.parseInt(key.substring(12));
                    id = pack.getProperty(key).trim();
                }
            }
            if (id == null || id.isEmpty()) {
                id = file.getName().substring(0, file.getName().length() - 4);
            }
        }

        private static void load(ZipFile zip, String name, Properties into) throws IOException {
            ZipEntry entry = zip.getEntry(name);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    into.load(in);
                }
            }
        }

        /** gamegroup_<id>[_lang] of pack.properties, else name_1[_lang] of main.properties, else the id. */
        String name(String lang) {
            String name = pack.containsKey("gamegroup_" + id) ? localized(pack, "gamegroup_" + id, lang)
                    : localized(main, "name_1", lang);
            return name == null || name.trim().isEmpty() ? id : name;
        }

        /** Bits 1 (members only) and 8 (hidden); 2 and 4 describe the archiving device's own copy. */
        int flags() {
            String text = pack.getProperty("gamegroupflags_" + id, main.getProperty("gamegroupflags_" + id, "0"));
            try {
                return Integer.parseInt(text.trim()) & 9;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String title() {
            return pack.getProperty("dn53_" + id, main.getProperty("dn53_" + id));
        }

        /** Key shape of DownloadManager.putLocalizedProperty: "en" (or no language) is the bare key. */
        private static String localized(Properties props, String key, String lang) {
            if (lang != null && !lang.isEmpty() && !lang.equals("en") && props.containsKey(key + "_" + lang)) {
                return props.getProperty(key + "_" + lang);
            }
            return props.getProperty(key);
        }
    }

    public GameServerStandIn(File packsDir) {
        this.packsDir = packsDir;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        this.nonce = hex(random);
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Registers a member (a subscription); checku.php then lists members-only packs as free. */
    public void addMember(String email) {
        members.add(email.trim().toLowerCase(Locale.ROOT));
    }

    /** n != 0: getp/checku/get answer the version line v=n (text/plain) instead; 0 = off. */
    public void setRefuseVersion(int n) {
        refuseVersion = n;
    }

    /** true: Range is ignored, every answer is a 200 with the whole body (as some servers do). */
    public void setIgnoreRange(boolean ignore) {
        ignoreRange = ignore;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (!script.equals("subscribe.php") && !authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate",
                        "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                send(ex, 401, "text/plain", "Unauthorized\n");
            } else if (refuseVersion != 0 && Arrays.asList("getp.php", "checku.php", "get.php").contains(script)) {
                sendRanged(ex, "text/plain", ("v=" + refuseVersion + "\n").getBytes(StandardCharsets.ISO_8859_1));
            } else if (script.equals("getp.php") || script.equals("checku.php")) {
                String user = query.get("user");
                boolean member = script.equals("checku.php") && user != null
                        && members.contains(user.trim().toLowerCase(Locale.ROOT));
                sendRanged(ex, "text/plain", list(query.get("lang"), member));
            } else if (script.equals("get.php")) {
                Pack pack = find(query.get("id"));
                if (pack == null) {
                    send(ex, 404, "text/plain", "No such pack\n");
                } else {
                    sendRanged(ex, "application/zip", Files.readAllBytes(pack.file.toPath()));
                }
            } else if (script.equals("post.php")) {
                post(ex, query.get("f"), body);
            } else if (script.equals("subscribe.php")) {
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>Subscribe</title></head>"
                        + "<body><h1>Members</h1><p>Members can download every pack. (Local stand-in server: "
                        + "membership is granted by the test harness.)</p></body></html>\n");
            } else {
                send(ex, 404, "text/plain", "Not found\n");
            }
        } finally {
            ex.close();
        }
    }

    /** post.php: an empty body (stage 0) is only acknowledged; a zip body becomes pack f. */
    private void post(HttpExchange ex, String groupId, byte[] body) throws IOException {
        if (groupId == null || !GROUP_ID.matcher(groupId).matches()) {
            send(ex, 400, "text/plain", "Bad group id\n");
            return;
        }
        if (body.length > 0) {
            synchronized (this) {
                packsDir.mkdirs();
                Files.write(new File(packsDir, groupId + ".zip").toPath(), body);
            }
        }
        send(ex, 200, "text/plain", "ok\n");
    }

    /** "v=3", then id|name|flags[|title] per pack; a member sees members-only packs with bit 1 clear. */
    private byte[] list(String lang, boolean member) {
        StringBuilder sb = new StringBuilder("v=3\n");
        for (Pack pack : scan()) {
            int flags = member ? pack.flags() & ~1 : pack.flags();
            sb.append(clean(pack.id)).append('|').append(clean(pack.name(lang))).append('|').append(flags);
            String title = pack.title();
            if (title != null && !title.trim().isEmpty()) {
                sb.append('|').append(clean(title));
            }
            sb.append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String clean(String field) {
        return field.replaceAll("[|\r\n]", " ").trim();
    }

    /** The packs in the directory, by file name; a first zip claiming an id wins, unreadable zips are skipped. */
    private synchronized List<Pack> scan() {
        List<Pack> packs = new ArrayList<Pack>();
        Set<String> ids = new HashSet<String>();
        File[] files = packsDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".zip")) {
                    try {
                        Pack pack = new Pack(file);
                        if (ids.add(pack.id)) {
                            packs.add(pack);
                        }
                    } catch (IOException e) {
                        // not a zip
                    }
                }
            }
        }
        return packs;
    }

    private Pack find(String id) {
        return scan().stream().filter(pack -> pack.id.equals(id)).findFirst().orElse(null);
    }

    /** 200, or 206 for Range bytes=N- / bytes=N-M (416 when N >= total). */
    private void sendRanged(HttpExchange ex, String type, byte[] body) throws IOException {
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", type);
        headers.set("Accept-Ranges", "bytes");
        int total = body.length, from = 0, status = 200;
        long to = total - 1;
        String range = ignoreRange ? null : ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            if (first >= total) {
                headers.set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (last >= first) { // bytes=N-M with M < N is invalid: ignored, the whole body follows
                from = (int) first;
                to = last;
                status = 206;
                headers.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
        }
        int length = (int) (to - from + 1);
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        ex.getResponseBody().write(body, from, length);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Digest (RFC 2617, MD5, qop=auth) against this server's nonce; uri may be absolute-form. */
    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = AUTH_PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String user = p.get("username"), password = user == null ? null : USERS.get(user), uri = p.get("uri");
        String response = p.get("response"), nc = p.get("nc"), cnonce = p.get("cnonce");
        if (password == null || uri == null || response == null || nc == null || cnonce == null
                || !REALM.equals(p.get("realm")) || !nonce.equals(p.get("nonce")) || !"auth".equals(p.get("qop"))
                || !uri.replaceFirst("(?i)^https?://[^/]*", "").equals(ex.getRequestURI().toString())) {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(ex.getRequestMethod() + ":" + uri);
        String expected = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
        return expected.equals(response.toLowerCase(Locale.ROOT));
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** java stubs/server/GameServerStandIn.java --port 8099 --packs DIR [--refuse-version N] */
    public static void main(String[] args) throws IOException {
        int port = 8099, refuse = 0;
        String packs = "packs";
        for (int i = 0; i < args.length; i++) {
            boolean hasValue = i + 1 < args.length;
            if (hasValue && args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (hasValue && args[i].equals("--packs")) {
                packs = args[++i];
            } else if (hasValue && args[i].equals("--refuse-version")) {
                refuse = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: GameServerStandIn [--port N] [--packs DIR] [--refuse-version N]");
                System.exit(2);
            }
        }
        GameServerStandIn stub = new GameServerStandIn(new File(packs));
        stub.setRefuseVersion(refuse);
        System.out.println("http://127.0.0.1:" + stub.start(port));
    }
}
