/*
 * Adapter base for lists with a single item layout. Subclasses supply the layout id and build a
 * holder from the inflated view.
 */
package cn.weldabex.gyoa.adapter.recyclerview

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * RecyclerView adapter inflating a single item layout.
 */
abstract class SimpleAdapter<T>(context: Context
                                , collection: Collection<T>)
    : BaseAdapter<T>(context, collection) {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup
                                    , viewType: Int): BaseViewHolder<T> {
        // attachToRoot is false because RecyclerView attaches the item view to the parent itself.
        val view = inflater.inflate(contentViewId, parent, false)
        return onCreateViewHolder(view)
    }

    @get:LayoutRes
    abstract val contentViewId: Int

    /**
     * Receives a view that is not yet attached to parent.
     */
    abstract fun onCreateViewHolder(view: View): BaseViewHolder<T>
}
