// A small stand-in for the support-library class LinearLayoutManager, written for this project.
// It hands scrolling on to the RecyclerView stand-in, a framework ScrollView.
package android.support.v7.widget;

import android.content.Context;

/**
 * Vertical layout of a RecyclerView's rows.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	/**
	 * Scrolls the list so that the row is at the top.
	 */
	public void scrollToPosition(int position) {
		if (recyclerView != null) recyclerView.scrollToPosition(position);
	}

	/**
	 * Returns the first row wholly inside the visible window, or RecyclerView.NO_POSITION.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisible();
	}
}
