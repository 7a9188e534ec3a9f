package cn.weldabex.gyoa.adapter.recyclerview

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * BaseViewHolder
 */
abstract class BaseViewHolder<T>(itemView: View)
    : RecyclerView.ViewHolder(itemView) {

    /**
     * This T is the view type, inferred at the call site, not the item type.
     */
    fun <T : View> findViewById(@IdRes id: Int): T {
        return itemView.findViewById(id)
    }

    /**
     * Bind data.
     *
     * @param t        The data.
     * @param position The row number.
     */
    abstract fun onBind(t: T, position: Int)
}
