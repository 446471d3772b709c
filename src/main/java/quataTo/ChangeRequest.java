package quataTo;

/**
 * Request to dispense change.
 */
public class ChangeRequest {
    // amt - Amount to be dispensed for change
    public int amt;
}
