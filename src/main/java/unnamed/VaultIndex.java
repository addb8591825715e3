package unnamed;

import java.util.HashMap;

public final class VaultIndex {
	public final String id;
	public final HashMap entries;
	public final byte[] raw;
	/**
	 * The map and raw array are stored as given, not copied.
	 */
	public VaultIndex(String id, HashMap entries, byte[] raw) { this.id = id; this.entries = entries; this.raw = raw; }
}
