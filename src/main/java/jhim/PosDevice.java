/*
 * Declares an abstract base type with no members of its own.
 */
package jhim;

public abstract class PosDevice {
}
