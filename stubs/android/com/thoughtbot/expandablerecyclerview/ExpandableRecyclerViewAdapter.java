// Stand-in for com.thoughtbot:expandablerecyclerview (not on Maven Central): a RecyclerView adapter of expandable groups.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import java.util.List;

/**
 * Shows each group as a row and, while the group is expanded, its child items as rows beneath it.
 * Tapping a group row expands or collapses it. Subclasses create and bind the two kinds of rows.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupViewHolder.OnGroupClickListener {

    public static final int CHILD = 1;
    public static final int GROUP = 2;

    protected ExpandableList expandableList;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.expandableList = new ExpandableList(groups);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public List<? extends ExpandableGroup> getGroups() {
        return expandableList.groups;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] groupAndChild = expandableList.getUnflattenedPosition(position);
        ExpandableGroup group = expandableList.groups.get(groupAndChild[0]);
        if (groupAndChild[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (isGroupExpanded(groupAndChild[0])) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            onBindChildViewHolder((CVH) holder, position, group, groupAndChild[1]);
        }
    }

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return expandableList.getUnflattenedPosition(position)[1] < 0 ? GROUP : CHILD;
    }

    public boolean isGroupExpanded(int groupIndex) {
        return groupIndex < expandableList.expandedGroupIndexes.length
                && expandableList.expandedGroupIndexes[groupIndex];
    }

    /** Expands a collapsed group, or collapses an expanded one, given its row's flat position. */
    public boolean toggleGroup(int flatPosition) {
        int groupIndex = expandableList.getUnflattenedPosition(flatPosition)[0];
        int groupRow = expandableList.getFlattenedGroupIndex(groupIndex);
        int childCount = expandableList.groups.get(groupIndex).getItemCount();
        boolean expand = !isGroupExpanded(groupIndex);
        expandableList.expandedGroupIndexes[groupIndex] = expand;
        notifyItemChanged(groupRow);
        if (childCount > 0) {
            if (expand) {
                notifyItemRangeInserted(groupRow + 1, childCount);
            } else {
                notifyItemRangeRemoved(groupRow + 1, childCount);
            }
        }
        return expand;
    }

    @Override
    public void onGroupClick(int flatPosition) {
        toggleGroup(flatPosition);
    }
}
