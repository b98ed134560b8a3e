/*
 * Exposes the favourites editor's list and search view as typed fields. It creates the binding
 * either by inflating fragment_favorite_edit or by binding a view already inflated from it. Each
 * path reaches the data-binding runtime with a component: the short overloads pass the default
 * one, and the deprecated ones take it explicitly.
 */
package com.jaldavia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavia.app.R;

/**
 * Binding for fragment_favorite_edit: the search view and the favourites list; it declares no
 * variables.
 */
public abstract class FragmentFavoriteEditBinding extends ViewDataBinding {

    @NonNull
    public final RecyclerView list;
    @NonNull
    public final SearchView searchView;

    /**
     * localFieldCount counts observed observable fields; the subclass passes 0 because the layout
     * binds none.
     */
    protected FragmentFavoriteEditBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView list, SearchView searchView) {
        super(bindingComponent, root, localFieldCount);
        this.list = list;
        this.searchView = searchView;
    }

    @NonNull
    public static FragmentFavoriteEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentFavoriteEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentFavoriteEditBinding>inflateInternal(inflater, R.layout.fragment_favorite_edit, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and without attaching, so the returned root is not yet part of any
     * view hierarchy.
     */
    @NonNull
    public static FragmentFavoriteEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentFavoriteEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentFavoriteEditBinding>inflateInternal(inflater, R.layout.fragment_favorite_edit, null, false, component);
    }

    /**
     * Wraps a view already inflated from fragment_favorite_edit instead of inflating a new one.
     */
    public static FragmentFavoriteEditBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentFavoriteEditBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the runtime returning the binding class made for
        // fragment_favorite_edit.
        return (FragmentFavoriteEditBinding) bind(component, view, R.layout.fragment_favorite_edit);
    }
}
