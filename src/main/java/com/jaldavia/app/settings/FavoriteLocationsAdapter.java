/*
 * Backs the favourites list with one flat list of typed entries in a fixed layout. A header sits
 * at 0, the current-location row at 1 and the favourites header at 2. The favourites follow from
 * 3, or an add hint sits at 3 when there are none; e.g. two favourites give five rows.
 * getCurrentLocation and setCurrentLocation rely on index 1, and removeItem relies on the three
 * fixed rows to know when the last favourite is gone.
 */
package com.jaldavia.app.settings;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavia.app.R;
import com.jaldavia.app.databinding.ItemCurrentLocationBinding;
import com.jaldavia.app.databinding.ItemFavoriteLocationBinding;
import com.jaldavia.app.databinding.ItemFavoritesHeaderBinding;
import com.jaldavia.app.location.JaldaViaLocation;

import java.util.ArrayList;
import java.util.List;

public class FavoriteLocationsAdapter extends RecyclerView.Adapter<FavoriteLocationsAdapter.DataBindingViewHolder> {

    public interface DeleteListener {
        void onDelete(JaldaViaLocation location, int position);
    }

    private final List<ObjectHolder> items = new ArrayList<>(16);
    private DeleteListener deleteListener;

    public static class DataBindingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Inflates through DataBindingUtil so getBinding can later recover the binding from
         * itemView.
         */
        public DataBindingViewHolder(@LayoutRes int layoutRes, ViewGroup parent) {
            super(DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), layoutRes, parent, false).getRoot());
        }

        /**
         * The caller picks T, and it must match the layout the holder was created with, or the
         * cast fails where the result is used.
         */
        @SuppressWarnings("unchecked")
        public <T extends ViewDataBinding> T getBinding() {
            return (T) DataBindingUtil.getBinding(itemView);
        }
    }

    /**
     * Pairs a view type with its value: a string resource id for a header, a location or null for
     * the current-location row, a location for a favourite, and null for the hint.
     */
    private static class ObjectHolder {
        public final int type;
        public final Object value;

        public ObjectHolder(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * The given list is only read here; later removals change this adapter's entries, not the
     * caller's list.
     */
    public FavoriteLocationsAdapter(List<JaldaViaLocation> items, DeleteListener deleteListener) {
        super();
        this.deleteListener = deleteListener;
        this.items.add(new ObjectHolder(ViewHolder.TYPE_HEADER, R.string.edit_fav_current_location_header));
        this.items.add(new ObjectHolder(ViewHolder.TYPE_CURRENT_LOCATION, null));
        this.items.add(new ObjectHolder(ViewHolder.TYPE_HEADER, R.string.edit_favorites_header));
        for (JaldaViaLocation location : items) {
            this.items.add(new ObjectHolder(ViewHolder.TYPE_ITEM, location));
        }
        if (items.isEmpty()) {
            this.items.add(new ObjectHolder(ViewHolder.TYPE_ADD_HINT, null));
        }
    }

    private void bindFavoriteLocation(ItemFavoriteLocationBinding binding, JaldaViaLocation location) {
        binding.setLocation(location);
    }

    private void bindCurrentLocation(ItemCurrentLocationBinding binding, JaldaViaLocation location) {
        binding.setLocation(location);
    }

    private void bindHeader(ItemFavoritesHeaderBinding binding, int stringResource) {
        binding.setValue(stringResource);
    }

    @Override
    public DataBindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ViewHolder.TYPE_ITEM:
                return new DataBindingViewHolder(R.layout.item_favorite_location, parent);

            case ViewHolder.TYPE_HEADER:
                return new DataBindingViewHolder(R.layout.item_favorites_header, parent);

            case ViewHolder.TYPE_CURRENT_LOCATION:
                return new DataBindingViewHolder(R.layout.item_current_location, parent);

            case ViewHolder.TYPE_ADD_HINT:
                return new DataBindingViewHolder(R.layout.item_add_location_hint, parent);

            default:
                throw new IllegalArgumentException("Unknown type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final DataBindingViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case ViewHolder.TYPE_CURRENT_LOCATION: {
                // The value may be null before the first setCurrentLocation, or when no saved
                // location exists, and it is bound as is.
                bindCurrentLocation((ItemCurrentLocationBinding) holder.getBinding(), (JaldaViaLocation) items.get(position).value);
                break;
            }
            case ViewHolder.TYPE_ITEM: {
                ItemFavoriteLocationBinding binding = holder.getBinding();
                bindFavoriteLocation(binding, (JaldaViaLocation) items.get(position).value);
                // The click reports holder.getAdapterPosition at click time, not the bind-time
                // position, because earlier removals shift rows without rebinding them.
                binding.setDeleteListener(new DeleteListener() {
                    @Override
                    public void onDelete(JaldaViaLocation location, int position) {
                        deleteListener.onDelete(location, holder.getAdapterPosition());
                    }
                });
                break;
            }
            case ViewHolder.TYPE_HEADER: {
                ItemFavoritesHeaderBinding binding = holder.getBinding();
                bindHeader(binding, (Integer) items.get(position).value);
                break;
            }
            case ViewHolder.TYPE_ADD_HINT:
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + holder.getItemViewType());
        }
        // Runs the pending bindings immediately rather than on the next frame, so the row shows
        // its new data before it is laid out.
        holder.getBinding().executePendingBindings();
    }

    @SuppressWarnings("WeakerAccess")
    public JaldaViaLocation getLocation(int position) {
        return (JaldaViaLocation) items.get(position).value;
    }

    public JaldaViaLocation getCurrentLocation() {
        return (JaldaViaLocation) items.get(1).value;
    }

    /**
     * After the removal, a size of three means only the fixed rows remain, so the add hint goes
     * back at 3. E.g. removing the only favourite at 3 shrinks the list from 4 to 3, and the hint
     * is inserted there.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);

        if (items.size() == 3) {
            items.add(3, new ObjectHolder(ViewHolder.TYPE_ADD_HINT, null));
            notifyItemInserted(3);
        }
    }

    /**
     * Replaces the entry at 1 rather than changing it in place, then refreshes only that row.
     */
    public void setCurrentLocation(JaldaViaLocation location) {
        items.remove(1);
        items.add(1, new ObjectHolder(ViewHolder.TYPE_CURRENT_LOCATION, location));
        notifyItemChanged(1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }


    /**
     * Holds only the view type constants returned by getItemViewType.
     */
    static class ViewHolder {
        /**
         * TYPE_ITEM is also the divider type and the only swipeable type in EditFavoritesFragment.
         */
        static final int TYPE_ITEM = 0;
        static final int TYPE_HEADER = 1;
        static final int TYPE_CURRENT_LOCATION = 2;
        static final int TYPE_ADD_HINT = 3;
    }
}
