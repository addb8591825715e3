package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class VaultStore {
    private static final int FILE_MAGIC = 0x59474931;
    public static final String ORIGIN = "https://portal.example";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final int FETCH_BUDGET_MS = 10000;

    public static final String[] ASSET_PREFIXES = {
            "/assets/", "/audio/", "/char/", "/data/", "/effects/", "/images/",
            "/maps/", "/minimap/", "/shared/", "/sounds/", "/ui/"
    };

    public final SecretKey key;
    public final File rootDir;
    public final File blobDir;
    public final File partDir;
    public final String userAgent;
    public final String[] contentTypes;
    public final HashMap fileIndex;
    public final FileInputStream packFile;
    public final long packOffset;

    public final ConcurrentHashMap cacheEntries = new ConcurrentHashMap();
    public final ConcurrentHashMap locks = new ConcurrentHashMap();
    public final ConcurrentHashMap.KeySetView missing = ConcurrentHashMap.newKeySet();
    public final SecureRandom random = new SecureRandom();
    public final Object lock = new Object();

    public volatile VaultIndex manifest;
    public volatile Object[] tagCache;
    public volatile boolean ready;
    public volatile long lastRefresh;
    public volatile long lastSync;

    public VaultStore(Context context, SecretKey key, String userAgent)
            throws IOException, GeneralSecurityException {
        this.key = key;
        this.userAgent = userAgent;
        File root = new File(context.getFilesDir(), "yg");
        this.blobDir = new File(root, "b");
        this.partDir = new File(root, "p");
        this.rootDir = root;
        if (!blobDir.isDirectory() && !blobDir.mkdirs()) throw new IOException("storage");
        if (!partDir.isDirectory() && !partDir.mkdirs()) throw new IOException("storage");

        byte[] manifestBytes;
        try (InputStream stream = context.getAssets().open("yg/i.bin")) {
            manifestBytes = readAll(stream);
        }
        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(
                unseal(manifestBytes.length, "\u0000i", manifestBytes)));
        if (dataInput.readInt() != FILE_MAGIC) throw new IOException("index");
        release = dataInput.readUTF();
        contentTypes = new String[dataInput.readUnsignedByte()];
        for (int i = 0; i < contentTypes.length; i++) contentTypes[i] = dataInput.readUTF();
        int count = dataInput.readInt();
        fileIndex = new HashMap(count * 4 / 3 + 16);
        for (int i = 0; i < count; i++) {
            String path = dataInput.readUTF();
            VaultRecord record = new VaultRecord();
            record.type = dataInput.readByte();
            record.kind = dataInput.readByte();
            record.flags = dataInput.readByte();
            record.hash = new byte[32];
            dataInput.readFully(record.hash);
            record.size = dataInput.readInt();
            if ((record.flags & 1) != 0) {
                record.position = dataInput.readLong();
                record.length = dataInput.readInt();
            }
            if ((record.flags & 4) != 0) record.etag = dataInput.readUTF();
            fileIndex.put(path, record);
        }
        AssetFileDescriptor descriptor = context.getAssets().openFd("yg/0.pak");
        packFile = descriptor.createInputStream();
        packOffset = descriptor.getStartOffset();

        try {
            File state = new File(rootDir, "m.bin");
            if (state.isFile()) {
                byte[] raw = readFile(state);
                manifest = parseManifest(unseal(raw.length, "\u0000m", raw));
            }
        } catch (Exception e) {
            Log.w("YGVault", "manifest state dropped");
        }
        try {
            File state = new File(rootDir, "c.bin");
            if (state.isFile()) {
                byte[] raw = readFile(state);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(
                        unseal(raw.length, "\u0000c", raw)));
                int stored = dataIn.readInt();
                for (int i = 0; i < stored; i++) {
                    String path = dataIn.readUTF();
                    String hash = dataIn.readUTF();
                    String etag = dataIn.readUTF();
                    String entryRelease = dataIn.readUTF();
                    cacheEntries.put(path,
                            new CacheEntry(hash, etag.isEmpty() ? null : etag, entryRelease));
                }
            }
        } catch (Exception e) {
            Log.w("YGVault", "cache state dropped");
        }
    }

    public final String release;

    public static boolean isShellPath(String path) {
        return path.equals("/") || path.matches("/assets/[^/]+\\.(js|css)");
    }

    public static VaultIndex parseManifest(byte[] data) {
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONObject files = root.getJSONObject("files");
            HashMap entries = new HashMap(files.length() * 4 / 3 + 16);
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                String hash = files.getString(path);
                if (path.startsWith("/") && hash.matches("[0-9a-f]{64}")) {
                    entries.put(path, hash);
                }
            }
            return new VaultIndex(root.getString("release"), entries, data);
        } catch (Exception e) {
            return null;
        }
    }

    // Hash over the shell files' hashes; cached until the index source changes.
    public final String fingerprint() {
        VaultIndex index = manifest;
        Object source = index != null ? index : fileIndex;
        Object[] cached = tagCache;
        if (cached != null && cached[0] == source) return (String) cached[1];
        TreeMap sorted = new TreeMap();
        for (Map.Entry entry : (Set<Map.Entry>) fileIndex.entrySet()) {
            if (isShellPath((String) entry.getKey())) {
                sorted.put(entry.getKey(), toHex(((VaultRecord) entry.getValue()).hash));
            }
        }
        if (index != null) {
            for (Object item : index.entries.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String path = entry.getKey().equals("/index.html") ? "/" : (String) entry.getKey();
                if (isShellPath(path)) sorted.put(path, entry.getValue());
            }
        }
        StringBuilder builder = new StringBuilder(sorted.size() * 100);
        for (Map.Entry entry : (Set<Map.Entry>) sorted.entrySet()) {
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
            builder.append('\n');
        }
        String hash = sha256Hex(builder.toString().getBytes(StandardCharsets.UTF_8));
        tagCache = new Object[]{source, hash};
        return hash;
    }

    public final boolean refreshManifest(boolean failFast) {
        lastRefresh = SystemClock.elapsedRealtime();
        try {
            VaultResponse response = fetch("/assets/client-refresh.json", null, null, failFast);
            if (response.status == 200 && response.data != null) {
                VaultIndex fresh = parseManifest(response.data);
                if (fresh != null) {
                    VaultIndex current = manifest;
                    if (current == null || !Arrays.equals(current.raw, fresh.raw)) {
                        manifest = fresh;
                        synchronized (lock) {
                            writeAtomic(new File(rootDir, "m.bin"), seal(fresh.raw, "\u0000m", true));
                        }
                        Log.i("YGVault", "manifest " + fresh.release + " (" + fresh.entries.size() + ")");
                    }
                    ready = true;
                    lastSync = SystemClock.elapsedRealtime();
                    return true;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
        }
        return false;
    }

    public final String currentRelease() {
        VaultIndex index = manifest;
        return index != null ? index.release : release;
    }

    public final VaultResponse respond(String path) {
        try {
            VaultRecord record = (VaultRecord) fileIndex.get(path);
            if (record != null && record.type == 2) return resolve(path, record, true);
            if (record != null && record.type == 1) return resolve(path, record, false);

            VaultIndex index = manifest;
            String manifestHash = index == null ? null
                    : (String) index.entries.get(path.equals("/") ? "/index.html" : path);

            if (record != null) {
                String shippedHash = toHex(record.hash);
                String wantedHash = manifestHash != null ? manifestHash
                        : index != null && (record.flags & 2) != 0 ? null : shippedHash;
                if (wantedHash == null) return resolve(path, null, false);
                if (wantedHash.equals(shippedHash) && (record.flags & 1) != 0) {
                    byte[] data = readPacked(record, path);
                    return new VaultResponse(200, contentType(record, path), data);
                }
                return ensureBlob(path, wantedHash, record.size,
                        contentType(record, path), manifestHash != null);
            }
            if (manifestHash != null) {
                return ensureBlob(path, manifestHash, 0, MimeTypes.forPath(path), true);
            }
            boolean isAsset = path.equals("/LoadingBack.bmp")
                    || path.equals("/StartupCrossPlatformWhite.png");
            for (String prefix : ASSET_PREFIXES) {
                if (path.startsWith(prefix)) {
                    isAsset = true;
                    break;
                }
            }
            if (isAsset) return resolve(path, null, false);
            return new VaultResponse(404, "text/plain", null);
        } catch (IOException e) {
            return new VaultResponse(503, "text/plain", null);
        } catch (GeneralSecurityException e) {
            Log.e("YGVault", "decrypt failed");
            return new VaultResponse(500, "text/plain", null);
        }
    }

    public final VaultResponse resolve(String path, VaultRecord record, boolean isShell)
            throws IOException, GeneralSecurityException {
        boolean packed = record != null && (record.flags & 1) != 0;
        String type = contentType(record, path);
        String currentRelease = currentRelease();
        Object gate = locks.putIfAbsent(path, new Object());
        if (gate == null) gate = locks.get(path);

        synchronized (gate) {
            CacheEntry cached = (CacheEntry) cacheEntries.get(path);
            if (cached != null && currentRelease.equals(cached.release) && !isShell) {
                byte[] body = loadVerified(path, record, cached.hash);
                if (body != null) return new VaultResponse(200, type, body);
            } else if (cached == null && packed && currentRelease.equals(release) && !isShell) {
                return new VaultResponse(200, type, readPacked(record, path));
            }
            if (record == null && missing.contains(path)) return new VaultResponse(404, type, null);

            String etag = cached != null ? cached.etag
                    : (record != null && (record.flags & 4) != 0) ? record.etag : null;
            String shippedHash = packed ? toHex(record.hash) : null;
            String wantedHash = cached != null ? cached.hash : shippedHash;

            VaultResponse response;
            File part = record != null && record.size >= 524288
                    ? new File(partDir, "r" + Integer.toHexString(path.hashCode())) : null;
            try {
                response = fetch(path, etag, part, false);
            } catch (IOException e) {
                byte[] body = wantedHash == null ? null : loadVerified(path, record, wantedHash);
                if (body == null) throw e;
                return new VaultResponse(200, type, body);
            }

            if (response.status == 304 && wantedHash != null) {
                byte[] body = loadVerified(path, record, wantedHash);
                if (body != null) {
                    cacheEntries.put(path, new CacheEntry(wantedHash,
                            response.label != null ? response.label : etag, currentRelease));
                    saveCache();
                    return new VaultResponse(200, type, body);
                }
                response = fetch(path, null, null, false);
            }

            if (response.status == 200 && response.data != null) {
                String downloadedHash = sha256Hex(response.data);
                if (!packed || !downloadedHash.equals(toHex(record.hash))) {
                    storeBlob(downloadedHash, response.data, type);
                }
                cacheEntries.put(path, new CacheEntry(downloadedHash, response.label, currentRelease));
                saveCache();
                missing.remove(path);
                return new VaultResponse(200, type, response.data);
            }

            if (response.status == 404 && record == null) missing.add(path);
            byte[] fallback = wantedHash == null || response.status == 404 ? null
                    : loadVerified(path, record, wantedHash);
            if (fallback != null) return new VaultResponse(200, type, fallback);
            return new VaultResponse(response.status, type, null);
        }
    }

    public final void saveCache() {
        synchronized (lock) {
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                HashMap snapshot = new HashMap(cacheEntries);
                dataOut.writeInt(snapshot.size());
                for (Map.Entry entry : (Set<Map.Entry>) snapshot.entrySet()) {
                    CacheEntry cached = (CacheEntry) entry.getValue();
                    dataOut.writeUTF((String) entry.getKey());
                    dataOut.writeUTF(cached.hash);
                    dataOut.writeUTF(cached.etag == null ? "" : cached.etag);
                    dataOut.writeUTF(cached.release);
                }
                dataOut.flush();
                writeAtomic(new File(rootDir, "c.bin"), seal(byteOut.toByteArray(), "\u0000c", true));
            } catch (IOException | GeneralSecurityException e) {
                Log.w("YGVault", "cache state not saved");
            }
        }
    }

    public final void prefetch(ProgressReporter listener) {
        VaultIndex index = manifest;
        if (index == null) return;
        ArrayList<String> pending = new ArrayList<>();
        for (Object item : index.entries.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String path = entry.getKey().equals("/index.html") ? "/" : (String) entry.getKey();
            if (!isShellPath(path)) continue;
            VaultRecord record = (VaultRecord) fileIndex.get(path);
            if (record != null && (record.flags & 1) != 0 && toHex(record.hash).equals(entry.getValue())
                    || new File(blobDir, (String) entry.getValue()).isFile()) {
                continue;
            }
            pending.add(path);
        }
        int done = 0;
        for (String path : pending) {
            if (listener != null) listener.reportProgress(done, pending.size());
            respond(path);
            done++;
        }
        if (listener != null && !pending.isEmpty()) listener.reportProgress(done, pending.size());
    }

    public final VaultResponse ensureBlob(String path, String hash, int size, String type,
                                          boolean manifestMode)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Object gate = locks.putIfAbsent(hash, new Object());
        if (gate == null) gate = locks.get(hash);
        synchronized (gate) {
            byte[] body = readLocal(hash);
            if (body != null) return new VaultResponse(200, type, body);

            String currentRelease = currentRelease();
            CacheEntry cached = manifestMode ? null : (CacheEntry) cacheEntries.get(path);
            if (cached != null && currentRelease.equals(cached.release)) {
                body = readLocal(cached.hash);
                if (body != null) return new VaultResponse(200, type, body);
            }

            VaultResponse response = fetch(path, null, size >= 512 * 1024
                    ? new File(partDir, hash) : null, false);
            if (response.status == 200 && response.data != null) {
                String downloadedHash = sha256Hex(response.data);
                if (!downloadedHash.equals(hash)) {
                    Log.w("YGVault", "sha mismatch " + path);
                    if (manifestMode) return new VaultResponse(502, type, null);
                    storeBlob(downloadedHash, response.data, type);
                    cacheEntries.put(path, new CacheEntry(downloadedHash, response.label, currentRelease));
                    saveCache();
                    return new VaultResponse(200, type, response.data);
                }
                storeBlob(hash, response.data, type);
                return new VaultResponse(200, type, response.data);
            }
            return new VaultResponse(response.status == 304 ? 502 : response.status, type, null);
        }
    }

    public final String contentType(VaultRecord record, String path) {
        return record != null && (record.kind & 255) < contentTypes.length
                ? contentTypes[record.kind & 255] : MimeTypes.forPath(path);
    }

    public final byte[] loadVerified(String path, VaultRecord record, String hash)
            throws IOException, GeneralSecurityException {
        if (record != null && (record.flags & 1) != 0
                && toHex(record.hash).equals(hash)) return readPacked(record, path);
        return readLocal(hash);
    }

    public final void storeBlob(String hash, byte[] data, String type)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        boolean usePlain = type.startsWith("image/") || type.startsWith("audio/")
                || type.startsWith("video/") || type.startsWith("font/");
        writeAtomic(new File(blobDir, hash), seal(data, "#" + hash, !usePlain));
    }

    public final byte[] readLocal(String hash) {
        File file = new File(blobDir, hash);
        if (!file.isFile()) return null;
        try {
            byte[] raw = readFile(file);
            return unseal(raw.length, "#" + hash, raw);
        } catch (IOException | GeneralSecurityException e) {
            Log.w("YGVault", "drop unreadable blob");
            file.delete();
            return null;
        }
    }

    public final byte[] readPacked(VaultRecord record, String path)
            throws IOException, GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.allocate(record.length);
        long position = packOffset + record.position;
        // Positional reads leave the shared stream's position untouched.
        FileChannel channel = packFile.getChannel();
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position + buffer.position());
            if (read < 0) throw new EOFException();
        }
        return unseal(record.length, path, buffer.array());
    }

    public final byte[] seal(byte[] plain, String aad, boolean compressible)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        boolean compressed = false;
        if (compressible && plain.length > 256) {
            Deflater deflater = new Deflater(6);
            try {
                deflater.setInput(plain);
                deflater.finish();
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream(plain.length / 2 + 64);
                byte[] scratch = new byte[65536];
                while (!deflater.finished()) {
                    byteOut.write(scratch, 0, deflater.deflate(scratch));
                }
                byte[] shrunk = byteOut.toByteArray();
                if (shrunk.length < plain.length - plain.length / 10) {
                    plain = shrunk;
                    compressed = true;
                }
            } finally {
                deflater.end();
            }
        }

        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(new byte[]{(byte) (compressed ? 1 : 0)});
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(plain);
        byte[] sealed = new byte[ciphertext.length + 13];
        sealed[0] = (byte) (compressed ? 1 : 0);
        System.arraycopy(nonce, 0, sealed, 1, 12);
        System.arraycopy(ciphertext, 0, sealed, 13, ciphertext.length);
        return sealed;
    }

    public final byte[] unseal(int length, String aad, byte[] sealed)
            throws IOException, GeneralSecurityException {
        if (length < 29) throw new GeneralSecurityException("record");
        byte flag = sealed[0];
        boolean compressed = (flag & 1) != 0;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 1, 12));
        cipher.updateAAD(new byte[]{flag});
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(sealed, 13, length - 13);
        if (!compressed) return plain;

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(plain);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(Math.max(64, plain.length * 3));
            byte[] scratch = new byte[65536];
            while (!inflater.finished()) {
                int produced = inflater.inflate(scratch);
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("inflate");
                }
                byteOut.write(scratch, 0, produced);
            }
            return byteOut.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }

    // Retries transport failures with exponential backoff; an HTTP status is
    // returned as it is. When partFile is given the body streams to disk and
    // resumes via Range, then is read back and the file removed.
    public final VaultResponse fetch(String path, String etag, File partFile, boolean failFast)
            throws IOException {
        int attempts = failFast ? 1 : 3;
        IOException last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = openConnection("GET", path, failFast);
                if (etag != null) connection.setRequestProperty("If-None-Match", etag);
                long have = partFile != null && partFile.isFile() ? partFile.length() : 0;
                if (have > 0) {
                    connection.setRequestProperty("Range", "bytes=" + have + "-");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                }
                VaultResponse response = new VaultResponse();
                response.status = connection.getResponseCode();
                storeCookies(connection);
                response.label = connection.getHeaderField("ETag");
                if (response.status == 200 || response.status == 206) {
                    if (partFile == null) {
                        try (InputStream stream = connection.getInputStream()) {
                            response.data = readAll(stream);
                        }
                    } else {
                        String range = connection.getHeaderField("Content-Range");
                        boolean append = response.status == 206 && have > 0 && range != null
                                && range.startsWith("bytes " + have + "-");
                        if (response.status == 206 && !append) {
                            // Unexpected range: drop the partial file and try again from the start.
                            partFile.delete();
                            continue;
                        }
                        try (InputStream stream = connection.getInputStream();
                             OutputStream out = new FileOutputStream(partFile, append)) {
                            byte[] scratch = new byte[65536];
                            int n;
                            while ((n = stream.read(scratch)) > 0) out.write(scratch, 0, n);
                        }
                        response.data = readFile(partFile);
                        partFile.delete();
                        response.status = 200;
                    }
                } else {
                    InputStream errors = connection.getErrorStream();
                    if (errors != null) errors.close();
                }
                return response;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(400L << attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw last != null ? last : new IOException("fetch");
    }

    public final HttpURLConnection openConnection(String method, String path, boolean failFast)
            throws IOException {
        String requestPath = path.equals("/") ? "/?gateway=wss://portal.example" : path;
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + requestPath).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(failFast ? 4000 : CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(failFast ? FETCH_BUDGET_MS : READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", userAgent);
        String cookie = null;
        try {
            cookie = CookieManager.getInstance().getCookie(ORIGIN);
        } catch (Throwable t) {
        }
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    public static void storeCookies(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : header.getValue()) cookieManager.setCookie(ORIGIN, cookie);
        }
    }

    public static void writeAtomic(File file, byte[] data) throws IOException {
        File temp = new File(file.getParentFile(), file.getName() + ".t" + Thread.currentThread().getId());
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(data);
            stream.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("rename " + file.getName());
        }
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            chars[i * 2] = alphabet[value >>> 4];
            chars[i * 2 + 1] = alphabet[value & 15];
        }
        return new String(chars);
    }

    public static String sha256Hex(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readFile(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return readAll(stream);
        }
    }

    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

}
