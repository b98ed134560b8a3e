/*
 * Adds item click callbacks to a RecyclerView. One instance per view is kept in the view's tag and
 * installs shared handlers on each child as it attaches. When a child is tapped, its handler looks
 * up the child's adapter position and passes it to the registered listener.
 */
package com.jaldavia.app.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavia.app.R;

public class ItemClickSupport {

	public interface OnItemClickListener {
		void onItemClick(RecyclerView parent, int position, View view);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(RecyclerView parent, int position, View view);
	}

	private final RecyclerView recyclerView;
	private OnItemClickListener clickListener;
	private OnItemLongClickListener longClickListener;

	private View.OnClickListener itemClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The listener is read at click time, so replacing it takes effect at once for
			// children that already have the handler.
			if (clickListener != null) {
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
				// getAdapterPosition can return NO_POSITION (-1) while adapter changes are
				// pending, and that value is passed on unchanged.
				clickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
			}
		}
	};

	private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (longClickListener != null) {
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
				return longClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
			}
			return false;
		}
	};

	private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
		// child attached: wire up the click handlers
		@Override
		public void onChildViewAttachedToWindow(View view) {
			// Handlers are set only on attach, so children that were already attached when a
			// listener was first set get none until they attach again.
			if (clickListener != null) {
				view.setOnClickListener(itemClickHandler);
			}
			if (longClickListener != null) {
				view.setOnLongClickListener(itemLongClickHandler);
			}
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {
		}
	};

	private ItemClickSupport(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;

		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
	}

	public static ItemClickSupport of(RecyclerView view) {
		// Reusing the tagged instance keeps repeated calls from registering another attach
		// listener.
		ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
		if (support == null) {
			support = new ItemClickSupport(view);
		}
		return support;
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
		clickListener = listener;
		return this;
	}

}
