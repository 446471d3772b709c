package quataTo;

/**
 * Groups the denominations counted for one recycling type.
 */
public class Cash {
    // Type of recycling used
    public int type;

    // The Denomination of an individual note or coin The Denomination Object consists of the following:
    // fv - the face value of the denomination
    // cc - the ISO code of the currency
    // status - the status of the denomination
    public Denomination[] denomination;
}
