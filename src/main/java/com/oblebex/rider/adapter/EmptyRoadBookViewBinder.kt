package com.oblebex.rider.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.oblebex.rider.R
import com.oblebex.rider.entity.EmptyRoadBook
import com.oblebex.rider.entity.EmptyType

/** The road-book list's placeholder: blank, loading, none near, or location needed (whose button runs [onClick]). */
class EmptyRoadBookViewBinder(private val onClick: () -> Unit) : ItemViewBinder<EmptyRoadBook, EmptyRoadBookViewBinder.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val loading: View = view.findViewById(R.id.iv_loading)
        val tip: TextView = view.findViewById(R.id.tv_empty_tip)
        val action: View = view.findViewById(R.id.btn_allow_location)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        Holder(inflater.inflate(R.layout.item_empty_road_book, parent, false))

    override fun onBindViewHolder(holder: Holder, item: EmptyRoadBook) {
        holder.loading.isVisible = item.type == EmptyType.LOADING
        holder.tip.text = when (item.type) {
            EmptyType.NOTHING -> ""
            EmptyType.LOADING -> holder.itemView.context.getString(R.string.road_book_loading)
            EmptyType.EMPTY -> holder.itemView.context.getString(R.string.road_book_empty)
            EmptyType.LOCATION_DENY -> holder.itemView.context.getString(R.string.road_book_location_needed)
        }
        holder.action.isVisible = item.type == EmptyType.LOCATION_DENY
        holder.action.setOnClickListener { onClick() }
    }
}
