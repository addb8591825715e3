/*
 * Mutable index entry; StartupTask uses its type, flags and hash to decide which blobs to keep.
 */
package unnamed;

public final class VaultRecord {
	public byte type, kind, flags;
	public byte[] hash;
	public long position;
	public int size, length;
	public String etag;
}
