package com.gallatra.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import unnamed.VaultStore;

/**
 * Test fixture for the jobs behind the key check: a shadow of N that hands in the test's own key,
 * store files sealed with that key in the app's assets, a local server on 127.0.0.1 that plays the
 * game's server and the update hosts (the code's https URLs are routed to it), and the two parts
 * of a WebView provider that Robolectric lacks: a ServiceWorkerController and the file chooser's
 * parseResult.
 */
public final class Fixture {
    public static final SecretKey KEY = new SecretKeySpec(random(32), "AES");
    public static final String[] NAMES = {"text/html", "text/javascript", "text/css"};

    /** Bodies the server answers GET with (ETag, If-None-Match, Range), statuses it answers instead. */
    public static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    public static final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** "METHOD path status" of each request, with the range asked for before the status. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public static ServiceWorkerClient workerClient;
    public static ActivityController<LauncherActivity> controller;
    static HttpServer server;

    @Implements(N.class)
    public static class ShadowN {
        @Implementation
        public static SecretKey k(Context ctx) {
            return KEY;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
                public void setCacheMode(int mode) {}
                public int getCacheMode() { return 0; }
                public void setAllowContentAccess(boolean allow) {}
                public boolean getAllowContentAccess() { return false; }
                public void setAllowFileAccess(boolean allow) {}
                public boolean getAllowFileAccess() { return false; }
                public void setBlockNetworkLoads(boolean block) {}
                public boolean getBlockNetworkLoads() { return false; }
            };
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
                public void setServiceWorkerClient(ServiceWorkerClient client) { workerClient = client; }
            };
        }
    }

    /** What the WebView's provider, which Robolectric lacks, gives back from a file chooser. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowChooser {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    /** Sends the app's https requests to the local server; other hosts keep the JDK's handler. */
    static {
        try {
            URL plain = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().endsWith(".example")) return new URL(plain, u.toString()).openConnection();
                    return new URL("http", "127.0.0.1", Integer.getInteger("fixture.port"), u.getFile()).openConnection();
                }
            });
        } catch (Error | IOException alreadyRouted) {
            // Set once per JVM; the port is read on each request.
        }
    }

    /** Starts a fresh server, and empties what it serves and logs. */
    public static void serve() throws IOException {
        if (server != null) server.stop(0);
        served.clear();
        statuses.clear();
        requests.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Fixture::answer);
        server.start();
        System.setProperty("fixture.port", String.valueOf(server.getAddress().getPort()));
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        byte[] body = served.get(path);
        int status = statuses.getOrDefault(path, body == null ? 404 : 200);
        int from = 0;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Set-Cookie", "yg_a=s1; Path=/");
            status = 200;
            body = new byte[0];
        } else if (status == 200) {
            String etag = "\"" + VaultStore.sha256Hex(body).substring(0, 8) + "\"";
            exchange.getResponseHeaders().add("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) status = 304;
            else if (range != null) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                status = 206;
            }
        }
        if (status != 200 && status != 206) body = new byte[0];
        requests.add(exchange.getRequestMethod() + " " + path + (range != null ? " " + range : "") + " " + status);
        exchange.sendResponseHeaders(status, status == 304 || body.length == from ? -1 : body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    /** AES-GCM with VaultStore's layout: flag byte 0 (not compressed), nonce, ciphertext. */
    public static byte[] seal(byte[] plain, String aad) throws Exception {
        byte[] nonce = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(new byte[] {0});
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        return ByteBuffer.allocate(13 + sealed.length).put((byte) 0).put(nonce).put(sealed).array();
    }

    /**
     * Writes the store files, yg/i.bin and yg/0.pak, into a zip (entries stored, so openFd works)
     * that joins the app's assets. Each record is path, type, flags and body; flag bit 0 packs the
     * body, and its record names the body's own hash.
     */
    public static void pack(String release, Object... records) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        out.writeInt(0x59474931);
        out.writeUTF(release);
        out.writeByte(NAMES.length);
        for (String name : NAMES) out.writeUTF(name);
        out.writeInt(records.length / 4);
        for (int i = 0; i < records.length; i += 4) {
            String path = (String) records[i];
            int flags = (Integer) records[i + 2];
            byte[] body = (byte[]) records[i + 3];
            out.writeUTF(path);
            out.writeByte((Integer) records[i + 1]);
            out.writeByte(Arrays.asList(NAMES).indexOf(path.endsWith(".js") ? "text/javascript" : "text/html"));
            out.writeByte(flags);
            out.write(hash(body));
            out.writeInt(body.length);
            if ((flags & 1) != 0) {
                byte[] sealed = seal(body, path);
                out.writeLong(pak.size());
                out.writeInt(sealed.length);
                pak.write(sealed);
            }
        }
        File zip = File.createTempFile("store", ".zip");
        try (ZipOutputStream file = new ZipOutputStream(new FileOutputStream(zip))) {
            entry(file, "assets/yg/i.bin", seal(index.toByteArray(), "\u0000i"));
            entry(file, "assets/yg/0.pak", pak.toByteArray());
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
    }

    static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    public static byte[] hash(byte[] body) throws Exception {
        return java.security.MessageDigest.getInstance("SHA-256").digest(body);
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The manifest that /assets/client-refresh.json serves: release and path-to-hash pairs. */
    public static void manifest(String release, String... files) {
        StringBuilder json = new StringBuilder("{\"format\":1,\"release\":\"" + release + "\",\"files\":{");
        for (int i = 0; i < files.length; i += 2) {
            json.append(i > 0 ? "," : "").append('"').append(files[i]).append("\":\"")
                    .append(VaultStore.sha256Hex(bytes(files[i + 1]))).append('"');
            served.put(files[i].equals("/index.html") ? "/" : files[i], bytes(files[i + 1]));
        }
        served.put("/assets/client-refresh.json", bytes(json + "}}"));
    }

    /** A fresh server and store (release r1, its document packed), r2 on the server, the game entered. */
    public static LauncherActivity game() throws Exception {
        serve();
        pack("r1", "/", 0, 1, bytes("<html><head></head>v1</html>"));
        manifest("r2", "/index.html", "<html><head></head>v2</html>");
        return start();
    }

    /** Starts LauncherActivity, waits for its start-up thread and runs what it posted. */
    public static LauncherActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        await("yg-boot");
        return controller.get();
    }

    /** Runs the main thread's queue, waits for the named threads, then runs what they posted. */
    public static void await(String name) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(name)) thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request as the WebView hands it to its client. */
    public static WebResourceRequest request(String method, String url, boolean mainFrame, String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    public static String text(android.webkit.WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
