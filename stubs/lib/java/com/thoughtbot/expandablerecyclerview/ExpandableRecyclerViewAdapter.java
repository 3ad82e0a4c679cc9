// Stand-in for the unserved expandablerecyclerview library: a flat RecyclerView list of group headers followed by the children of expanded groups.
package com.thoughtbot.expandablerecyclerview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Keeps one expanded flag per group and maps flat positions by walking the groups in order: with
 * two groups of 3 and 2 children where only the first is expanded, positions 0 to 3 are group 0's
 * header and its children, and position 4 is group 1's header. A header tap toggles that group and
 * notifies the change, inserting or removing its children right after the header.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int GROUP = 2;
    private static final int CHILD = 1;
    private static final String EXPANDED_STATE_KEY = "expandable_recyclerview_adapter_expand_state_map";

    private final List<? extends ExpandableGroup> groups;
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public List<? extends ExpandableGroup> getGroups() {
        return groups;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += 1 + (expanded[i] ? groups.get(i).getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(flatPosition -> toggleGroup(groups.get(locate(flatPosition)[0])));
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (expanded[at[0]]) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    /** Expands a collapsed group or collapses an expanded one; returns whether it is now expanded. */
    public boolean toggleGroup(ExpandableGroup group) {
        int index = groups.indexOf(group);
        int flatPosition = flatPositionOf(index);
        expanded[index] = !expanded[index];
        notifyItemChanged(flatPosition);
        if (expanded[index]) {
            notifyItemRangeInserted(flatPosition + 1, group.getItemCount());
        } else {
            notifyItemRangeRemoved(flatPosition + 1, group.getItemCount());
        }
        return expanded[index];
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBooleanArray(EXPANDED_STATE_KEY, expanded);
    }

    /** Returns {group index, child index} of a flat position; the child index is -1 for a group header. */
    private int[] locate(int flatPosition) {
        int position = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            if (position == 0) {
                return new int[] {i, -1};
            }
            position--;
            int children = expanded[i] ? groups.get(i).getItemCount() : 0;
            if (position < children) {
                return new int[] {i, position};
            }
            position -= children;
        }
        throw new IndexOutOfBoundsException("No item at flat position " + flatPosition);
    }

    private int flatPositionOf(int groupIndex) {
        int position = 0;
        for (int i = 0; i < groupIndex; i++) {
            position += 1 + (expanded[i] ? groups.get(i).getItemCount() : 0);
        }
        return position;
    }
}
