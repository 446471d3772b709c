package gartenix;

import java.sql.SQLException;

/**
 * Error raised by the statement engine when a statement runs but breaks one of its own rules
 * (row counts, pre/post chains, missing statements).
 */
public class DbException extends SQLException {

	/**
	 * Serialized form version. Changing it stops instances written under the old value from being
	 * deserialized.
	 */
	private static final long serialVersionUID = 1L;

	public DbException(String msg) {
		super(msg);
	}

	public DbException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
