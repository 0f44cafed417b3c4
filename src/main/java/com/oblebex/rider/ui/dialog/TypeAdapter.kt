/*
 * Shows a list of DeviceType entries in a RecyclerView and passes the tapped entry to the onClick
 * consumer. Each row is inflated from item_device_type, and its icon and label are filled from the
 * list element at bind time. The adapter reads dataList by reference, so changes made to it
 * elsewhere show up only after a notify call.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Consumer
import androidx.recyclerview.widget.RecyclerView
import com.oblebex.rider.R
import com.oblebex.rider.entity.DeviceTypeInfo
import com.oblebex.rider.model.DeviceType

class TypeAdapter(
    private val context: Context,
    private val dataList: ArrayList<DeviceType>,
    private val onClick: Consumer<DeviceType>
) : RecyclerView.Adapter<TypeAdapter.ViewHolder>() {


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The icon resource comes from the DeviceTypeInfo lookup for this device type.
        holder.img.setImageResource(DeviceTypeInfo.getDeviceTypeDrawableByDeviceType(dataList[position]))
        holder.title.text = dataList[position].value
        holder.itemView.setOnClickListener {
            onClick.accept(dataList[position])
        }
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_device_type,parent,false)
        )
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Looks up the icon and label views once for each inflated row, so binding does not search the
     * layout again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img = itemView.findViewById<ImageView>(R.id.img)
        val title = itemView.findViewById<TextView>(R.id.tv)

    }

}
