/*
 * Declares a PosDevice subclass that adds no fields or methods.
 */
package jhim;

public class Deposit extends jhim.PosDevice {

}
