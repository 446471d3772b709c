/*
 * Groups a currency, its cash count and an rc string as package-visible fields, with no behaviour.
 */
package jhim;

public class CashCountResponse {
    String currency;
    String cashcount;
    String rc;
}
