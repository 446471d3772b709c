/*
 * Server status response: whether the server is online, whether a token is present, and a count of
 * buffered receipts.
 */
package zalsara;

public class CyviRelResponseStatus extends CyviRelResponse {

	/**
	 * Defaults mean a response that was never filled in reads as offline, with no token and zero
	 * buffered receipts.
	 */
	private boolean serverOnline = false;
	private boolean tokenPresent = false;
	private int bufferedReceipts = 0;
	
	public boolean isServerOnline() {
		return serverOnline;
	}
	public void setServerOnline(boolean serverOnline) {
		this.serverOnline = serverOnline;
	}
	public boolean isTokenPresent() {
		return tokenPresent;
	}
	public void setTokenPresent(boolean tokenPresent) {
		this.tokenPresent = tokenPresent;
	}
	public int getBufferedReceipts() {
		return bufferedReceipts;
	}
	public void setBufferedReceipts(int bufferedReceipts) {
		this.bufferedReceipts = bufferedReceipts;
	}
	
}
