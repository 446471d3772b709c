/*
 * Carries an item's extra URL and details text as plain strings.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class AdditionalItemInfo {
    public String url;

    @Expose(serialize = false, deserialize = false)
    AdditionalItemInfo j_url;

    public String details;

    @Expose(serialize = false, deserialize = false)
    AdditionalItemInfo j_details;
}
