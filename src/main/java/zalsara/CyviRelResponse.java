package zalsara;

/**
 * Common part of every server answer: the success flag, result code and result text.
 */
public class CyviRelResponse {

	/**
	 * success stays false until it is set. resultCode and resultText stay null until set.
	 */
	private boolean success = false;
	private String resultCode;
	private String resultText;

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultText() {
		return resultText;
	}
	public void setResultText(String resultText) {
		this.resultText = resultText;
	}
}
