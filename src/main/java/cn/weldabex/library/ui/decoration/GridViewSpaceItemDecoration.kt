/*
 * Derives each cell's offsets from its adapter position alone: position % spanCount gives the
 * horizontal split, and position < spanCount marks the first row.
 */
package cn.weldabex.library.ui.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Puts space between the cells of a grid of spanCount columns, none at its edges: each row's
 * spanCount - 1 gaps are shared out so that every cell gives up the same width, and every row
 * but the first is pushed down by space.
 */
class GridViewSpaceItemDecoration(private val spanCount: Int, private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        // With spanCount 4 and space 8, the columns get left/right offsets of 0/6, 2/4, 4/2 and
        // 6/0, so neighbouring cells sum to 8 and every cell gives up 6.
        outRect.left = column * space / spanCount
        outRect.right = space - (column + 1) * space / spanCount
        outRect.top = if (position >= spanCount) space else 0
    }
}
