/*
 * Path suffixes that AmacraiFidelityClient appends to its configured base URL.
 */
package zenvifen.amacraiFidelity;

class AmacraiAPIURLs{
    static String GET_CARD = "/loyalty";
    static String POST_TRANSACTION = "/transaction";

}
