// Stand-in for com.thoughtbot:expandablerecyclerview (not on Maven Central): a titled group of child items.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/**
 * A group row of an ExpandableRecyclerViewAdapter and the child items shown under it when it is
 * expanded.
 */
public class ExpandableGroup<T> {
    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public String toString() {
        return "ExpandableGroup{title='" + title + "', items=" + items + "}";
    }
}
