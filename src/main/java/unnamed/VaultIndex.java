package unnamed;

import java.util.HashMap;

public final class VaultIndex {
	public final String release;
	public final HashMap entries;
	public final byte[] raw;
	/**
	 * The map and raw array are stored as given, not copied.
	 */
	public VaultIndex(String release, HashMap entries, byte[] raw) { this.release = release; this.entries = entries; this.raw = raw; }
}
