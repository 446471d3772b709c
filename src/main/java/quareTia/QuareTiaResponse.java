/*
 * Builds a status reply whose success flag is true only for code 200, serialised to JSON.
 */
package quareTia;

import zenvifen.BaseElvis;

public class QuareTiaResponse {
	public int code;
	public boolean success;
	public String message;

	public QuareTiaResponse(int _code, String _message) {
		this.code = _code;
		this.message = _message;
		this.success = _code == 200;
	}

	public String toJson() {
		return BaseElvis.gson.toJson(this);
	}
}
