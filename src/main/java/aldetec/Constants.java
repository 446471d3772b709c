/*
 * Shared integer codes: card and voucher status values kept in n0_status, plus three accumulator
 * modes.
 */
package aldetec;

public interface Constants {
	/**
	 * Status values: the process methods set these as the literals 0 (activate), 1 (burned) and 2
	 * (block).
	 */
	public static final int ACTIVE = 0;
	public static final int BURN = 1;
	public static final int INACTIVE = 2;
	public static final int ACCUMULATOR_ADD = 0;
	public static final int ACCUMULATOR_SUB = 1;
	public static final int ACCUMULATOR_REPLACE = 2;
}
