package app.pnd.fourg.versionservice.response;

import app.appnext.softwareupdateapi.response.AppDetailsResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson maps the JSON keys status and app_details onto these public fields.
 */
public class CheckUpdateResponse {

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("app_details")
    public List<AppDetailsResponse> app_details;
}
