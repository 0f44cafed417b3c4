package com.oblebex.rider.base.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.drakeet.multitype.ItemViewBinder

/**
 * A MultiType binder for items shown by a view binding: [inflate] makes the binding, then [bind] (or
 * [bindWithPosition], which also gets the adapter position) fills it for an item.
 */
class ItemBindingBinder<T, VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup) -> VB,
    private val bind: ((VB, T) -> Unit)?,
    private val bindWithPosition: ((VB, T, Int) -> Unit)? = null,
) : ItemViewBinder<T, ItemBindingBinder.Holder<VB>>() {

    /** With a binding's own `inflate(inflater, parent, attachToParent)`. */
    constructor(
        inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB,
        bind: ((VB, T) -> Unit)?,
        bindWithPosition: ((VB, T, Int) -> Unit)?,
    ) : this({ inflater: LayoutInflater, parent: ViewGroup -> inflate(inflater, parent, false) }, bind, bindWithPosition)

    class Holder<VB : ViewBinding>(val binding: VB) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = Holder(inflate(inflater, parent))

    override fun onBindViewHolder(holder: Holder<VB>, item: T) {
        bind?.invoke(holder.binding, item)
        bindWithPosition?.invoke(holder.binding, item, holder.bindingAdapterPosition)
    }
}
