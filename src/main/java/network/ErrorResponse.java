package network;

import com.google.gson.annotations.SerializedName;

/**
 * The error the VPN server-list request delivers: the error body of the service, or the failure's
 * message when no answer came.
 */
public class ErrorResponse {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
