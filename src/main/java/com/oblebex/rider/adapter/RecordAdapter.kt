/*
 * Binds a list of ride records into RecyclerView rows. Each row shows distance, average speed in
 * the unit chosen by GlobalValue.unitType, duration and start time. It also shows a title, icon
 * and text colour picked from the record's time-of-day code and inOrOut flag, and a custom name
 * takes precedence over the default title. Taps hand the record at the bound position to the
 * supplied consumer. The list is read by index on every bind, so any change to it must be reported
 * to the adapter.
 */
package com.oblebex.rider.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.util.Consumer
import androidx.recyclerview.widget.RecyclerView

import com.oblebex.rider.R
import com.oblebex.rider.databinding.ItemRecordBinding
import com.oblebex.rider.entity.Record
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.utils.UnitUtil

import java.util.Locale

class RecordAdapter(
    private val recordList: MutableList<Record>,
    private val onClick: Consumer<Record>
) : RecyclerView.Adapter<RecordAdapter.RecordAdapterHolder>() {


    override fun onBindViewHolder(holder: RecordAdapterHolder, position: Int) {
        val entity = recordList[position]
        // A null distance is formatted as 0.
        holder.binding.tvDistance.text = UnitUtil.formatKiloMeter(entity.distance?.toFloat() ?: 0f)
        // A unitType of 0 gives kilometre labels, and any other value gives mile labels.
        holder.binding.tvUnit.text = if (GlobalValue.unitType == 0) "km" else "mi"
        // The formatter's string is parsed back to a float so it can be rounded to one decimal.
        // Locale.US keeps the decimal separator a dot, so 12.34 shows as "12.3km/h".
        holder.binding.tvSpeed.text = String.format(
            Locale.US,
            "%.1f",
            UnitUtil.formatKiloMeter(entity.avgSpeed?.toFloat() ?: 0f).toFloat()
        ) + if (GlobalValue.unitType == 0) "km/h" else "mph"

        holder.binding.tvDuration.text = entity.exerciseTime.toString()
        holder.binding.tvDate.text = entity.startTime.toString()
        // Set on every bind because rows are recycled.
        holder.binding.rootRecord.setBackgroundColor(ResUtil.getColor(R.color.white))

        // nowTime picks the title pair, icon and colour, and only 0, 1, 2 and 3 are handled. For
        // any other value, these three keep whatever the recycled row last showed.
        when (entity.nowTime) {
            //早上
            0 -> {
                // An inOrOut of 0 selects the in-ride title, and any other value selects the
                // out-ride title.
                if (entity.inOrOut == 0) {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_in_ride_morning)
                } else {
                    holder.binding.tvName.text =
                        (ResUtil.getString(R.string.record_detail_share_out_ride_morning))
                }
                // A non-empty custom name replaces the default title, while the icon and colour
                // still follow the time of day.
                if (!entity.name.isNullOrEmpty()) holder.binding.tvName.text = entity.name
                holder.binding.imgTime.setImageResource(R.drawable.icon_morning_record)
                holder.binding.tvName.setTextColor(ResUtil.getColor(R.color.color_morning_text))

            }
            //中午
            1 -> {
                if (entity.inOrOut == 0) {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_in_ride_noon)
                } else {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_out_ride_noon)
                }
                if (!entity.name.isNullOrEmpty()) holder.binding.tvName.text = entity.name
                holder.binding.imgTime.setImageResource(R.drawable.icon_middle_noon_record)
                holder.binding.tvName.setTextColor(ResUtil.getColor(R.color.color_middle_noon_text))

            }
            //傍晚
            3 -> {
                if (entity.inOrOut == 0) {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_in_ride_evening)
                } else {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_out_ride_evening)
                }
                if (!entity.name.isNullOrEmpty()) holder.binding.tvName.text = entity.name
                holder.binding.imgTime.setImageResource(R.drawable.icon_evenfall_record)
                holder.binding.tvName.setTextColor(ResUtil.getColor(R.color.color_evenfall_text))

            }
            //夜晚
            2 -> {
                if (entity.inOrOut == 0) {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_in_ride_night)
                } else {
                    holder.binding.tvName.text =
                        ResUtil.getString(R.string.record_detail_share_out_ride_night)
                }
                if (!entity.name.isNullOrEmpty()) holder.binding.tvName.text = entity.name
                holder.binding.imgTime.setImageResource(R.drawable.icon_night_record)
                holder.binding.tvName.setTextColor(ResUtil.getColor(R.color.color_night_text))

            }
        }


        // The click is wrapped by debounce(500) before it reaches the consumer. The position is
        // captured at bind time, and the record is looked up in the list only when the tap fires.
        holder.binding.root.setOnClickListener(debounce(500) {
            onClick.accept(recordList[position])
        })

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordAdapterHolder {
        return RecordAdapterHolder(
            ItemRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun getItemCount(): Int {
        return recordList.size
    }


    /**
     * Holds the generated binding so that onBindViewHolder can reach the row's views directly.
     */
    inner class RecordAdapterHolder(
        var binding: ItemRecordBinding
    ) : RecyclerView.ViewHolder(binding.root)

}
