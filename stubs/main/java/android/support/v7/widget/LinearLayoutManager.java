// Stand-in for the support library's LinearLayoutManager, which no registry here serves: the
// stand-in RecyclerView always lays its rows out one under the other.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    /**
     * Orientation and reverseLayout are ignored, unlike the support library's, which lays rows out
     * by them.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
