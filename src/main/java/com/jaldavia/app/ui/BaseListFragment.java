/*
 * Gives list fragments the same Ads lifecycle forwarding as BaseFragment and wraps the list's view
 * in a pull-to-refresh layout whose pulls go to the subclass's reload(). onCreateView builds that
 * wrapper, registers this fragment as its listener and returns it as the fragment's root, so
 * refreshLayout stays null until then. Pausing also cancels any toast shown through showMessage.
 */
package com.jaldavia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.extensions.FragmentExtensionsKt;

public abstract class BaseListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected byte[] adData = {};
    protected SwipeRefreshLayout refreshLayout;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Ads.destroyAds(adData);
    }

    @Override
    public void onResume() {
        super.onResume();
        Ads.resumeAds(adData);
    }

    @Override
    public void onPause() {
        super.onPause();
        Ads.pauseAds(adData);
        FragmentExtensionsKt.cancelToast();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast holds because ListFragment's own view is a container; it becomes the refresh
        // layout's only child.
        ViewGroup containerView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout = new ContainerSwipeRefreshLayout(inflater.getContext());
        refreshLayout.addView(containerView);
        refreshLayout.setOnRefreshListener(this);
        return refreshLayout;
    }

    /**
     * Loads the list's data again; a pull on the refresh layout calls it.
     */
    public abstract void reload();

    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Passes this fragment as the toast's owner to the shared helper; onPause cancels the toast
     * again.
     */
    protected void showMessage(@DrawableRes int iconResId, String message, int durationMs, boolean hasAction) {
        FragmentExtensionsKt.showToast(this, iconResId, message, durationMs, hasAction, true);
    }

    /**
     * Inner rather than static, so it can reach the enclosing fragment's getListView().
     */
    private class ContainerSwipeRefreshLayout extends SwipeRefreshLayout {
        public ContainerSwipeRefreshLayout(Context context) {
            super(context);
        }

        // refresh is only allowed once the list can no longer scroll up
        @Override
        public boolean canChildScrollUp() {
            // Direction -1 asks whether the list can still scroll toward its top; while it can,
            // the drag goes to the list instead of starting a refresh.
            return ViewCompat.canScrollVertically(BaseListFragment.this.getListView(), -1);
        }
    }

}
