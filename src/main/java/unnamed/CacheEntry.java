package unnamed;

/**
 * A file fetched from the server: hash names its blob file, etag is null when the server sent
 * none, and release is the release it was fetched for.
 */
public final class CacheEntry {
	public final String hash, etag, release;
	public CacheEntry(String hash, String etag, String release) {
		this.hash = hash; this.etag = etag; this.release = release;
	}
}
