// Stand-in for the unserved expandablerecyclerview library: holder of a group header; a tap on it toggles its group.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    /** Set by the adapter; receives the header's flat position on a tap. */
    public interface OnGroupClickListener {
        void onGroupClick(int flatPosition);
    }

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> {
            int position = getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onGroupClick(position);
            }
        });
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    /** Called by the adapter after each bind of an expanded group. */
    public void expand() {
    }

    /** Called by the adapter after each bind of a collapsed group. */
    public void collapse() {
    }
}
