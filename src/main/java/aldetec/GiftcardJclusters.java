package aldetec;

/**
 * Target-cluster object for a gift card; the defaults set sex to M.
 */
public class GiftcardJclusters {
	String sex;
	
}
