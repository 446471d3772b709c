/*
 * Two host strings stored as public fields, with no behavior.
 */
package zenvifen.amacraiFidelity.models;

public class AmacraiCluster {

    public String host_code;
    public String rs_host;
}
