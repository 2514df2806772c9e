package network.response

import com.google.gson.annotations.SerializedName

/**
Represents the response containing a list of VPN servers.
@property countriesList The list of VPN servers in different countries.
@property msz The message associated with the response (if any).
 */
class VpnServerListResponse(
    @SerializedName("countries")
    val countriesList: List<VpnServerItem>,
    @SerializedName("msz")
    private val msz: String
) {

    fun getCountries() = countriesList

    /**
     * Both fields take part, so equal server lists with different messages are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is VpnServerListResponse) return false

        if (countriesList != other.countriesList) return false
        if (msz != other.msz) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal responses always hash alike.
        return countriesList.hashCode() * 31 + msz.hashCode()
    }

    override fun toString(): String {
        return "VpnServerListResponse(countriesList=$countriesList, msz=$msz)"
    }

}
