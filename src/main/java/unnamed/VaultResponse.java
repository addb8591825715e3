package unnamed;

public final class VaultResponse {
	public int status; public byte[] data; public String label;
	public VaultResponse(int status, String label, byte[] data) { this.status = status; this.data = data; this.label = label; }
	/**
	 * Leaves status 0 and data and label null.
	 */
	public VaultResponse() {}
}
