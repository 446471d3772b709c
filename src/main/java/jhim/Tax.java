package jhim;

/**
 * Plain field holder; package-private, so only jhim classes touch these.
 */
public class Tax {
        int gross; //Gross amount of this tax type including tax amount
	int vatAmount; //Net amount of this tax type without tax amount
	int vatPercentage; //Percentage of VAT of this tax type
	String vatExemptionCode; //0 taxable 1 exempted 2 vat free
}
