/*
 * Logo image bytes for a company, logo, store, device group and device.
 */
package peldeTra;

public class LogoImages {
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_id;
    public int n0_device_group_id;
    public int n0_device_id;
    public String sz_description;
    public byte[] bin_image_data;
}
