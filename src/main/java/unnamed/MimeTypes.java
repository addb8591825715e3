/*
 * Maps a request path to a content type by its file extension, using a table filled once when the
 * class loads. forPath is the only lookup, and it never returns null.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;

/** Content types by file extension for what the game's web client serves. */
public abstract class MimeTypes {
    private static final HashMap<String, String> TYPES = new HashMap<>();

    static {
        // Extensions and types alternate here. The loop below reads them two at a time, so the
        // array needs an even length.
        String[] pairs = {
                "html", "text/html", "htm", "text/html", "js", "text/javascript",
                "mjs", "text/javascript", "css", "text/css", "json", "application/json",
                "map", "application/json", "txt", "text/plain", "xml", "application/xml",
                "svg", "image/svg+xml", "png", "image/png", "jpg", "image/jpeg",
                "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
                "bmp", "image/bmp", "ico", "image/x-icon", "mp3", "audio/mpeg",
                "ogg", "audio/ogg", "wav", "audio/wav", "m4a", "audio/mp4", "mp4", "video/mp4",
                "webm", "video/webm", "woff", "font/woff", "woff2", "font/woff2",
                "ttf", "font/ttf", "otf", "font/otf", "wasm", "application/wasm"
        };
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    /** "/" is the document; anything unknown is application/octet-stream. */
    public static String forPath(String path) {
        if (path.equals("/")) return "text/html";
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last slash, so "/a.b/c" gets application/octet-stream, and
        // "/x/App.JS" lowercases to "js" and gets text/javascript. A trailing dot looks up "",
        // which is absent.
        String type = dot > path.lastIndexOf('/')
                ? TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        return type != null ? type : "application/octet-stream";
    }
}
