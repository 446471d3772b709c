/*
 * Package-private relative paths that the client appends to its base URL.
 */
package zenvifen.tradelinkFidelity;

class TradelinkAPIURLs {
	static String GET_CARD = "/Loyalty/FindLoyaltyCard";
}
