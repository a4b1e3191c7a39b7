// A small stand-in for the support-library class RecyclerView, written for this project.
// It is a vertical list on the Android framework's ScrollView holding one LinearLayout of rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical scrolling list with one row per adapter item. Every change rebuilds the rows,
 * reusing the holders already made.
 */
public class RecyclerView extends ScrollView {
	/** Position of no row. */
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private Adapter adapter;
	private LayoutManager layoutManager;
	private int pendingScroll = NO_POSITION;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the adapter and builds its rows.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) this.adapter.recyclerView = null;
		this.adapter = adapter;
		for (ViewHolder h : holders) h.position = NO_POSITION;
		holders.clear();
		rows.removeAllViews();
		if (adapter != null) adapter.recyclerView = this;
		rebuild();
	}

	/** Returns the adapter, or null. */
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Sets the layout manager, which then scrolls and measures this list.
	 */
	public void setLayoutManager(LayoutManager layout) {
		if (layoutManager != null) layoutManager.recyclerView = null;
		layoutManager = layout;
		if (layout != null) layout.recyclerView = this;
	}

	/** Accepted for compatibility; rows are always measured. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	/**
	 * Scrolls so that the row is at the top, now if laid out, else after the next layout.
	 */
	public void scrollToPosition(int position) {
		if (isLaidOut() && !isLayoutRequested() && position >= 0 && position < rows.getChildCount()) {
			pendingScroll = NO_POSITION;
			scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop());
		} else {
			pendingScroll = position;
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int position = pendingScroll;
		if (position >= 0 && position < rows.getChildCount()) {
			pendingScroll = NO_POSITION;
			scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop());
		}
	}

	/**
	 * Returns the first row lying wholly inside the visible window, or NO_POSITION.
	 */
	int firstCompletelyVisible() {
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		if (getHeight() == 0) return NO_POSITION;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			int rowTop = rows.getTop() + row.getTop();
			int rowBottom = rows.getTop() + row.getBottom();
			if (rowTop >= top && rowBottom <= bottom) return i;
			if (rowTop >= bottom) break;
		}
		return NO_POSITION;
	}

	/**
	 * Makes one row per item, reusing the holders already made, and binds each.
	 */
	@SuppressWarnings("unchecked")
	private void rebuild() {
		int count = adapter == null ? 0 : adapter.getItemCount();
		while (holders.size() > count) {
			ViewHolder h = holders.remove(holders.size() - 1);
			h.position = NO_POSITION;
			rows.removeView(h.itemView);
		}
		for (int i = 0; i < count; i++) {
			ViewHolder h;
			if (i < holders.size()) {
				h = holders.get(i);
			} else {
				h = adapter.onCreateViewHolder(rows, 0);
				holders.add(h);
				rows.addView(h.itemView);
			}
			h.position = i;
			adapter.onBindViewHolder(h, i);
		}
	}

	/**
	 * Makes and binds the rows of a list.
	 */
	public static abstract class Adapter<VH extends ViewHolder> {
		private RecyclerView recyclerView;

		/** Makes a holder with a new row view. */
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		/** Shows the item at the position in the holder's row. */
		public abstract void onBindViewHolder(VH holder, int position);

		/** Returns the number of items. */
		public abstract int getItemCount();

		/**
		 * Rebuilds the rows of the list this adapter is set on.
		 */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) recyclerView.rebuild();
		}
	}

	/**
	 * Holds a row view and the position it shows.
	 */
	public static abstract class ViewHolder {
		/** The row view. */
		public final View itemView;
		private int position = NO_POSITION;

		public ViewHolder(View itemView) {
			if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
			this.itemView = itemView;
		}

		/** Returns the position this row was last bound at, or NO_POSITION. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/**
	 * Places the rows of a list; set with setLayoutManager.
	 */
	public static abstract class LayoutManager {
		RecyclerView recyclerView;
	}
}
