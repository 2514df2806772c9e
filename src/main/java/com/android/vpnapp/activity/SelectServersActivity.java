package com.android.vpnapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vpnapp.fragments.VpnMainFragment;
import com.android.vpnapp.managers.SessionManager;
import com.android.vpnapp.models.Server;
import com.apps.vpn.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists the servers fetched by the screen that opened it. A tap saves that server as the selected
 * one and returns RESULT_OK. The VPN tab (VpnMainFragment) opens it for a result and loads the
 * selection itself; the VPN screen (MainActivity) opens it with a plain start, so it is started
 * again with the "key_server" extra, with which it loads the selection.
 */
public class SelectServersActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_servers);
        sessionManager = new SessionManager(this);
        // Only a caller that waits for a result has a calling activity: that is the VPN tab.
        boolean fromTab = getCallingActivity() != null;
        List<Server> servers = fromTab ? VpnMainFragment.Companion.getServerList() : MainActivity.serverList;
        RecyclerView recyclerView = findViewById(R.id.serverRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ServerAdapter(servers, server -> onServerSelected(server, fromTab)));
    }

    private void onServerSelected(Server server, boolean fromTab) {
        sessionManager.setSelectedServer(server);
        if (!fromTab) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("key_server", server.getCountry());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        setResult(RESULT_OK);
        finish();
    }

    private interface OnServerClick {
        void onClick(Server server);
    }

    private static class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.Holder> {

        private final List<Server> servers;
        private final OnServerClick listener;

        ServerAdapter(List<Server> servers, OnServerClick listener) {
            this.servers = servers;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vpn_server, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Server server = servers.get(position);
            holder.name.setText(server.getCountry());
            if (server.getFlagUrl() != null && !server.getFlagUrl().isEmpty()) {
                Picasso.get().load(server.getFlagUrl()).into(holder.flag);
            }
            holder.itemView.setOnClickListener(v -> listener.onClick(server));
        }

        @Override
        public int getItemCount() {
            return servers.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView flag;
            final TextView name;

            Holder(View itemView) {
                super(itemView);
                flag = itemView.findViewById(R.id.serverFlag);
                name = itemView.findViewById(R.id.serverName);
            }
        }
    }
}
