package app.appnext.softwareupdateapi.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A request in the engine's data protocol: data holds the encrypted JSON as lowercase hex.
 */
public class DataRequest {

    @Expose
    @SerializedName("data")
    public String data;
}
