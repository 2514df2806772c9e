package app.appnext.softwareupdateapi.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An answer in the engine's data protocol: data holds the encrypted JSON as lowercase hex.
 */
public class DataResponse {

    @Expose
    @SerializedName("data")
    public String data;
}
