package com.dormerex.cyberlib.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlib.common.ServerPrefs;
import com.dormerex.cyberlib.models.ServerData;

/**
 * Lists the saved servers (ServerPrefs) with AccountListViewAdapter, which stores the selection
 * and deletes entries. Applying a server also makes it this activity's result: RESULT_OK with the
 * ServerData under Constants.SERVER_DATA. The adapter recreates the activity after each change,
 * so the applied server is carried through the saved state while it stays the saved selection.
 */
public class ServerSettingsActivity extends BaseActivity implements AccountListViewAdapter.OnItemClickListener {
    private ServerData appliedServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);

        if (savedInstanceState != null && savedInstanceState.containsKey(Constants.SERVER_DATA)) {
            ServerData restored = savedInstanceState.getParcelable(Constants.SERVER_DATA);
            // Applied again only while it is still the saved selection, not after its deletion.
            if (restored.id.equals(new ServerPrefs(this).getServerSelection())) {
                applyServer(restored);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AccountListViewAdapter(this, this));
    }

    @Override
    public void applyServer(ServerData serverData) {
        appliedServer = serverData;
        setResult(RESULT_OK, new Intent().putExtra(Constants.SERVER_DATA, serverData));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (appliedServer != null) {
            outState.putParcelable(Constants.SERVER_DATA, appliedServer);
        }
    }
}
