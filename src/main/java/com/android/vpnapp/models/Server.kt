package com.android.vpnapp.models

/**
 * A VPN server of the list: its name, flag image URL, config (.ovpn) URL and credentials, and its
 * position in the list.
 */
class Server(
    val country: String?,
    val flagUrl: String?,
    val ovpnUrl: String?,
    val vpnUsername: String?,
    val vpnPassword: String?
) {
    var index: Int = 0
}
