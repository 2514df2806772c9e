package com.stv.app0.network;

/**
 * Stand-in (stubs/, see the README) for the network library's request listener that
 * network.repository.VpnServerListRepositiory implements; NetworkHelper calls it.
 */
public interface OnNetworkListener {

    void onSuccess(int requestType, Object response);

    void onError(int requestType, Object errorResponse);
}
