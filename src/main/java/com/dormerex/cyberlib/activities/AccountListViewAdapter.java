/*
 * Shows the saved server entries from ServerPrefs in a RecyclerView and lets the user apply or
 * delete one. The constructor loads the list once into serverUrlAccountList, and onBindViewHolder
 * builds each row's text, highlights the entry whose id matches the stored selection, and wires
 * the Apply and Delete buttons to confirmation dialogs. A confirmed action writes to ServerPrefs
 * through applyServer or removeServer and then recreates the hosting ServerSettingsActivity, which
 * builds a new adapter that reloads the list. The adapter itself never edits its list or calls
 * notify methods.
 */
package com.dormerex.cyberlib.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.common.ServerPrefs;
import com.dormerex.cyberlib.models.ServerData;

import java.util.ArrayList;

public class AccountListViewAdapter extends RecyclerView.Adapter<AccountListViewAdapter.ViewHolder> {

    /**
     * Reads the server list and the current selection, and receives every change made from this
     * adapter.
     */
    private final ServerPrefs savedSettings;
    /**
     * Told about an applied server only after its id has been stored as the selection.
     */
    private final OnItemClickListener listener;
    /**
     * Resolved once here, so binding a row does not look the colour up again.
     */
    private final int selectedServerColor;
    /**
     * Snapshot taken at construction whose indices are the row positions; a delete does not shrink
     * it, so it stays as loaded until the activity is recreated.
     */
    final ArrayList<ServerData> serverUrlAccountList;

    public AccountListViewAdapter(final Context context, OnItemClickListener listener) {
        savedSettings = new ServerPrefs(context);
        serverUrlAccountList = savedSettings.getServerData(context);
        this.listener = listener;

        selectedServerColor = ContextCompat.getColor(context, R.color.lightGreen);
    }

    /**
     * Implemented by the host and called only from applyServer.
     */
    public interface OnItemClickListener {
        void applyServer(ServerData serverUrlAccount);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_text_view, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        final ServerData serverData = serverUrlAccountList.get(position);

        // The empty-id check keeps an entry with no id from being highlighted when nothing is
        // selected, because the selection is stored as "" once no servers remain. A recycled row
        // loses the highlight of the server it showed before.
        if (serverData.id.equals(savedSettings.getServerSelection()) && !serverData.id.equals("")) {
            holder.itemView.setBackgroundColor(selectedServerColor);
        } else {
            holder.itemView.setBackground(null);
        }

        StringBuilder serverUrlAndAccount = new StringBuilder();

        // The id always starts the text, and each later part goes on its own line only when
        // non-empty; the address is skipped when it equals the id, so for id "home" with address
        // "home" and account "bob" the row reads "home", then "bob".
        serverUrlAndAccount.append(serverData.id).append("\n");

        if (!serverData.address.equals("") && !serverData.address.equals(serverData.id)) {
            serverUrlAndAccount.append(serverData.address).append("\n");
        }

        if (!serverData.accountName.equals("")) {
            serverUrlAndAccount.append(serverData.accountName).append("\n");
        }

        if (!serverData.issuedName.equals("")) {
            serverUrlAndAccount.append(serverData.issuedName).append("\n");
        }

        holder.serverUrlAccountView.setText(serverUrlAndAccount.toString());

        // Both buttons open a cancelable confirm dialog, and the listeners are set again on every
        // bind, so a recycled holder acts on the row it currently shows.
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        view.getContext(),
                        R.style.Theme_MaterialComponents_Light_Dialog_Alert);

                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage(view.getContext().getString(R.string.confirm_delete));
                dialogBuilder.setPositiveButton(view.getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when the user confirms rather than captured at bind
                        // time, so the entry matches the holder's current place in the list.
                        int position = holder.getAdapterPosition();
                        ServerData itemToDelete = serverUrlAccountList.get(position);
                        // The recreate that follows builds a fresh adapter, which is what makes
                        // the removed row and any new selection highlight appear.
                        removeServer(itemToDelete, view.getContext());
                        ((ServerSettingsActivity)view.getContext()).recreate();
                    }
                });
                // The cancel listener does nothing, so dismissing leaves the preferences
                // unchanged.
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });

        holder.buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        view.getContext(),
                        R.style.Theme_MaterialComponents_Light_Dialog_Alert);

                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage(view.getContext().getString(R.string.confirm_apply));
                dialogBuilder.setPositiveButton(view.getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = holder.getAdapterPosition();
                        ServerData itemToApply = serverUrlAccountList.get(position);
                        // Stores the selection and notifies the listener before the recreate, so
                        // the rebuilt list highlights the applied server.
                        applyServer(itemToApply);
                        ((ServerSettingsActivity)view.getContext()).recreate();
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    private void applyServer(ServerData serverData){
        savedSettings.setServerSelection(serverData.id);
        listener.applyServer(serverData);
    }

    /**
     * Removes the entry by id, then, if the stored selection still equals that id, chooses a
     * replacement so the selection does not keep pointing at the removed server.
     */
    private void removeServer(ServerData serverData, Context context){
        savedSettings.removeServer(serverData.id, context);
        if (serverData.id.equals(savedSettings.getServerSelection())) {
            assignNewServer(context);
        }
    }
    /**
     * Reads the list fresh from preferences and selects its first entry, or stores "" when none
     * remain; deleting the selected "b" from [a, b, c] leaves [a, c] and selects "a".
     */
    private void assignNewServer(Context context){
        if (savedSettings.getServerData(context).size() > 0){
            ServerData updatedServer = savedSettings.getServerData(context).get(0);
            savedSettings.setServerSelection(updatedServer.id);
        } else {
            savedSettings.setServerSelection("");
        }
    }

    /**
     * Counts the constructor snapshot, so it matches serverUrlAccountList until the activity
     * rebuilds the adapter.
     */
    @Override
    public int getItemCount() {
        return serverUrlAccountList.size();
    }

    /**
     * Looks up the row's text view and both buttons once per inflated list_text_view, so binding
     * reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView serverUrlAccountView;
        private final Button buttonDelete;
        private final Button buttonApply;

        public ViewHolder(View view) {
            super(view);
            serverUrlAccountView = view.findViewById(R.id.text);
            buttonDelete = view.findViewById(R.id.button_delete);
            buttonApply = view.findViewById(R.id.button_apply);
        }
    }
}
