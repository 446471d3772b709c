/*
 * Plain holder pairing an integer result code with a configuration string.
 */
package zenvifen.models;

public class AppConfigurationResponse {
    public int result;
    public String config;
}
