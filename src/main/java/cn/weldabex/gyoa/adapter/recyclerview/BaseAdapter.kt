package cn.weldabex.gyoa.adapter.recyclerview

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import org.apache.commons.collections4.CollectionUtils

/**
 * RecyclerView adapter backed by a collection.
 */
abstract class BaseAdapter<T>(
        protected var context: Context,
        var collection: Collection<T>)
    : RecyclerView.Adapter<BaseViewHolder<T>>() {

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        // Inflater comes from the adapter's context, not the parent's.
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return onCreateViewHolder(inflater, parent, viewType)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        // Position must be in range, and the collection must hold no null elements, or !! throws.
        holder.onBind(getItem(position)!!, position)
    }

    override fun getItemCount(): Int {
        // Count reflects the current collection; assigning a new one does not notify the adapter
        // by itself.
        return CollectionUtils.size(collection)
    }

    /**
     * Using this method to create view holder.
     *
     * @param inflater The LayoutInflater.
     * @param parent   The parent ViewGroup.
     * @param viewType The view type.
     * @return The view holder object.
     */
    abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): BaseViewHolder<T>

    /**
     * Get item data.
     *
     * @param position Item row number.
     * @return The item data.
     */
    fun getItem(position: Int): T? {
        // For a collection that is not a List, this walks the iterator, so each lookup is linear
        // in position.
        return CollectionUtils.get(collection, position)
    }
}
