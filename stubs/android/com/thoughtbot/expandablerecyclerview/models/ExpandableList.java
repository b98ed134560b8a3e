// Stand-in for com.thoughtbot:expandablerecyclerview (not on Maven Central): groups, their expanded flags, flat positions.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/**
 * The groups of an expandable list and which of them are expanded. A flat position counts every
 * group row, plus the child rows of the expanded groups, in order.
 */
public class ExpandableList {
    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    private boolean isExpanded(int groupIndex) {
        return groupIndex < expandedGroupIndexes.length && expandedGroupIndexes[groupIndex];
    }

    /** Rows of group [groupIndex]: its own row, plus its children when expanded. */
    private int numberOfVisibleItemsInGroup(int groupIndex) {
        return isExpanded(groupIndex) ? groups.get(groupIndex).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += numberOfVisibleItemsInGroup(i);
        }
        return count;
    }

    /**
     * Returns {groupIndex, childIndex} for a flat position; childIndex is -1 for the group row
     * itself.
     */
    public int[] getUnflattenedPosition(int flatPosition) {
        int remaining = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            int rows = numberOfVisibleItemsInGroup(i);
            if (remaining < rows) {
                return new int[] {i, remaining - 1};
            }
            remaining -= rows;
        }
        throw new IndexOutOfBoundsException("Unknown flat position " + flatPosition);
    }

    /** Flat position of the row of group [groupIndex]. */
    public int getFlattenedGroupIndex(int groupIndex) {
        int position = 0;
        for (int i = 0; i < groupIndex; i++) {
            position += numberOfVisibleItemsInGroup(i);
        }
        return position;
    }
}
