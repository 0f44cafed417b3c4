package com.oblebex.rider.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.oblebex.rider.R
import com.oblebex.rider.entity.RoadBook
import com.oblebex.rider.model.GlobalValue
import kotlin.math.roundToInt

/** A road book in the list: its name, length and climb in the rider's units; a tap hands it on. */
class RoadBookViewBinder(private val onClick: (RoadBook) -> Unit) : ItemViewBinder<RoadBook, RoadBookViewBinder.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_road_book_name)
        val info: TextView = view.findViewById(R.id.tv_road_book_info)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        Holder(inflater.inflate(R.layout.item_road_book, parent, false))

    override fun onBindViewHolder(holder: Holder, item: RoadBook) {
        val context = holder.itemView.context
        holder.name.text = item.name
        // unitType 0 is metric, any other value imperial
        holder.info.text = if (GlobalValue.unitType == 0) {
            context.getString(R.string.road_book_info_metric, item.distance / 1000, item.elevation.roundToInt())
        } else {
            context.getString(R.string.road_book_info_imperial, item.distance / METRES_PER_MILE, (item.elevation / METRES_PER_FOOT).roundToInt())
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    private companion object {
        const val METRES_PER_MILE = 1609.344
        const val METRES_PER_FOOT = 0.3048
    }
}
