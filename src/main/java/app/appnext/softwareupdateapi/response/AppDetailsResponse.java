/*
 * Gson model holding an app's version and package name from the JSON keys version and
 * package_name.
 */
package app.appnext.softwareupdateapi.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppDetailsResponse {

    @Expose
    @SerializedName("version")
    public String version;

    @Expose
    @SerializedName("package_name")
    public String package_name;
}
