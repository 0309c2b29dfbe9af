/*
 * Gives every item of a RecyclerView the same four offsets, taken from a map of pixel gaps.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Gaps in px around each item, by the keys "top_decoration", "bottom_decoration", "left_decoration", "right_decoration". */
class RecyclerViewSpacesItemDecoration(private val spaces: HashMap<String, Int>) : RecyclerView.ItemDecoration() {
    /**
     * Read on each layout pass, whatever the item's position; a missing key gives 0, so a map
     * holding only "top_decoration" to 16 yields Rect(0, 16, 0, 0). The map is held, not copied,
     * so later changes to it take effect.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spaces["left_decoration"] ?: 0, spaces["top_decoration"] ?: 0, spaces["right_decoration"] ?: 0, spaces["bottom_decoration"] ?: 0)
    }
}
