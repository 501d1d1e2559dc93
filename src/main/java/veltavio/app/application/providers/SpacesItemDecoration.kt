/*
 * Offsets each cell from its adapter position alone: the column decides the left and right split,
 * and whether the item is in the first row decides the top.
 */
package veltavio.app.application.providers

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing for a grid of spanCount columns: spacing pixels between cells, and also around the
 * outer edges when includeEdge is true. Items fill the columns in order, so an item's column is its
 * position modulo spanCount.
 */
class SpacesItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views being removed or not yet bound have no adapter position, so their offsets are left
        // as they were passed in.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val column = position % spanCount

        if (includeEdge) {
            // Each column gives away a share of the edge spacing so all cells stay the same width.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            // Only the first row gets top spacing; every row gets bottom spacing, so each gap
            // between rows is spacing once.
            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            // With spanCount 3 and spacing 30, left is 0, 10, 20 and right is 20, 10, 0. The outer
            // edges stay flush and each inner gap is 20 + 10 = 30.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Rows after the first take the gap on their top, so there is no space above the first
            // row or below the last.
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
