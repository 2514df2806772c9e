package network.response

import com.google.gson.annotations.SerializedName
import network.BaseModel

/**
Represents an item in the list of VPN servers.
@property vpnname The name of the VPN server.
@property vpncode The code or identifier of the VPN server.
@property username The username used Connecting to the VPN server.
@property password The password used  Connecting to the VPN server.
@property vpn_flag The URL or identifier of the flag representing the VPN server.
 */
data class VpnServerItem(
    @SerializedName("vpnname")
    val vpnname: String = "",
    @SerializedName("vpncode")
    val vpncode: String = "",
    @SerializedName("username")
    val username: String = "",
    @SerializedName("password")
    val password: String = "",
    @SerializedName("vpn_flag")
    val vpn_flag: String = "",
    @SerializedName("file_location")
    val file_location: String = "",
): BaseModel()
