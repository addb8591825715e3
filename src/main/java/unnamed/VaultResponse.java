package unnamed;

public final class VaultResponse {
	public int id; public byte[] data; public String label;
	public VaultResponse(int id, String label, byte[] data) { this.id = id; this.data = data; this.label = label; }
	/**
	 * Leaves id 0 and data and label null.
	 */
	public VaultResponse() {}
}
