package com.android.vpnapp.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import network.repository.VpnServerListRepositiory;
import network.response.VpnServerListResponse;

/**
 * Holds the VPN server list of a screen: fetches it through VpnServerListRepositiory and hands out
 * the LiveData the list arrives in.
 */
public class VpnServerListModel extends ViewModel {

    private VpnServerListRepositiory repository;

    /** Creates the repository once; the model keeps the application context only. */
    public void initialize(Context context) {
        if (repository == null) {
            repository = new VpnServerListRepositiory(context.getApplicationContext());
        }
    }

    public void fetchServerList() {
        repository.fetchServerList();
    }

    public LiveData<VpnServerListResponse> getServerListLiveData() {
        return repository.getServerListLiveData();
    }
}
