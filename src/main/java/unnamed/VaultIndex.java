package unnamed;

import java.util.HashMap;

public final class VaultIndex {
	public final String id;
	public final HashMap entries;
	public final byte[] salt;
	/**
	 * The map and salt array are stored as given, not copied.
	 */
	public VaultIndex(String id, HashMap entries, byte[] salt) { this.id = id; this.entries = entries; this.salt = salt; }
}
