/*
 * Timestamped session log entry. Every constructor stamps CreatedAt with the current time, and
 * Type stays INFO unless the three-argument constructor supplies one.
 */
package zenvifen.models;

import java.util.Date;

public class SessionLog {
	String Code;
	String Message;
	String Type = SessionLogType.INFO;
	Date CreatedAt;

	public SessionLog() {
		CreatedAt = new Date();
	}

	public SessionLog(String code) {
		Code = code;
		CreatedAt = new Date();
	}

	public SessionLog(String code, String message) {
		Code = code;
		Message = message;
		CreatedAt = new Date();
	}

	public SessionLog(String code, String message, String type) {
		Code = code;
		Message = message;
		Type = type;
		CreatedAt = new Date();
	}
}
