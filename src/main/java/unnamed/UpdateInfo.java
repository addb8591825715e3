/*
 * Immutable record of one launcher release: version, download URL, byte size and sha256 text.
 */
package unnamed;

public final class UpdateInfo {
	public final String version, url, sha256;
	public final long bytes;
	public UpdateInfo(String version, String url, long bytes, String sha256) {
		this.version = version; this.url = url; this.bytes = bytes; this.sha256 = sha256;
	}
}
