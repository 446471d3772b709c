/*
 * Outcome of one answer scan: whether a token request is needed and the last XML answer path,
 * defaulting to false and an empty string.
 */
package veldevo;

public class VeldeVoAnswerResult {

	private boolean tokenRequestNeeded = false;
	private String lastAnswerFile = "";
	
	public boolean isTokenRequestNeeded () {
		return tokenRequestNeeded;
	}

	public void setTokenRequestNeeded (boolean tokenRequestNeeded) {
		this.tokenRequestNeeded = tokenRequestNeeded;
	}
	
	public String getLastAnswerFile () {
		return lastAnswerFile;
	}

	public void setLastAnswerFile (String lastAnswerFile) {
		this.lastAnswerFile = lastAnswerFile;
	}
}
