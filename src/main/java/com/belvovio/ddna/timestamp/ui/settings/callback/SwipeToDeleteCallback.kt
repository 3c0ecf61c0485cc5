/*
 * Adds swipe-left-to-delete to a RecyclerView. ItemTouchHelper drives this callback, and onSwiped
 * forwards the swiped row's adapter position to onDeleteListener. While the row moves left,
 * onChildDraw paints a red strip with a white trash icon behind it. Removing the item is left to
 * the caller, for example through an adapter's deleteItem.
 */
package com.belvovio.ddna.timestamp.ui.settings.callback

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.ddna.timestamp.R

class SwipeToDeleteCallback(
    context: Context,
    private val onDeleteListener: (Int) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val background by lazy { ColorDrawable(Color.RED) }
    /**
     * The trash drawable is required: if it cannot be loaded, construction fails with a
     * NullPointerException from the !! operator.
     */
    private val icon: Drawable = ContextCompat.getDrawable(context, R.drawable.trash)
        ?.apply {
            DrawableCompat.setTint(this, ContextCompat.getColor(context, R.color.white))
        }!!

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) = true

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onDeleteListener(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val itemView: View = viewHolder.itemView

        // Only leftward offsets draw anything. With a row height of 100 and an icon of 48, the
        // margin is 26, so the icon spans top+26 to top+74 and ends 26 pixels left of the row's
        // right edge.
        if (dX < 0) {
            val iconMargin = (itemView.height - icon.intrinsicHeight) / 2
            val iconTop = itemView.top + (itemView.height - icon.intrinsicHeight) / 2
            val iconBottom = iconTop + icon.intrinsicHeight
            val iconLeft = itemView.right - iconMargin - icon.intrinsicWidth
            val iconRight = itemView.right - iconMargin

            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)

            // The red strip starts 20 pixels left of the swiped edge, so with a dX of -150 it runs
            // from right-170 to right and covers the gap the row leaves.
            background.setBounds(
                itemView.right + (dX.toInt() - 20),
                itemView.top,
                itemView.right,
                itemView.bottom
            )

            background.draw(canvas)
            icon.draw(canvas)
        }
    }
}
