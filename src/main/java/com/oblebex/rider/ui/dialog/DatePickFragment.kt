/*
 * Bottom-sliding date picker whose year, month and day wheels stop at today. Years run from 1900
 * to the current year, and the month and day lists are cut short for the current year and month.
 * The month and day wheels read localMonthList and localDayList live through anonymous adapters.
 * So each wheel listener rebuilds the lists below it and clamps the old position to the new size.
 * Empty initial strings mean today. Complete passes year, month and day as ints to listener, then
 * dismisses.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogDatePickBinding
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.utils.DateUtil
import com.oblebex.rider.utils.ScreenUtil
import java.util.Calendar

/**
 * Non-empty initial strings are parsed with toInt, so any non-numeric value throws
 * NumberFormatException when initView runs.
 */
class DatePickFragment(
    private val contextInfo: Context,
    private var inititalYear: String,
    private var inititalMonth: String,
    private var inititalDay: String,
    private var listener: (Int, Int, Int) -> Unit
) :
    BaseDialog<DialogDatePickBinding>(
        contextInfo,
        dimWidth = ScreenUtil.getScreenWidth(contextInfo),
        dimHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
        gravity = Gravity.BOTTOM,
        animStyle = com.oblebex.rider.lib_sdk_base.R.style.SlideAnimation
    ) {

    private val localMonthList = ArrayList<String>()
    private val localDayList = ArrayList<String>()

    /**
     * Rebuilds localDayList in place. In the current year and month it lists "1" up to currentDay,
     * so currentDay 15 gives 15 entries. In any other month it lists every day that
     * DateUtil.getMonthDays reports for that year and month.
     */
    private fun buildDaysByYearMonth(
        currentYear: Int,
        currentMonth: Int,
        currentDay: Int,
        year: Int,
        month: Int
    ) {
        localDayList.clear()
        val daysInGivenMonth: Int = DateUtil.getMonthDays(year, month)
        if (currentYear == year && currentMonth == month) {
            for (i in 0 until currentDay) {
                localDayList.add((i + 1).toString())
            }
        } else {
            for (i in 1..daysInGivenMonth) {
                localDayList.add(i.toString())
            }
        }
    }

    /**
     * Callers pass the current month as maxMonth. So the current year offers only the months up to
     * now, where maxMonth 3 gives "1","2","3", and any other year offers all twelve.
     */
    private fun buildMonthByYear(maxMonth: Int, currentYear: Int, selectedYear: Int) {
        localMonthList.clear()
        if (selectedYear == currentYear) {
            for (i in 0 until maxMonth) {
                localMonthList.add((i + 1).toString())
            }
        } else {
            for (i in 0 until 12) {
                localMonthList.add((i + 1).toString())
            }
        }
    }

    private fun initWheelStyle(view: WheelView) {
        view.setCyclic(false)
        view.setItemsVisibleCount(3)
        view.setTextColorCenter(context.resources.getColor(R.color.color_1D2529))
        view.setTextSize(20F)
        view.setTextColorOut(context.resources.getColor(R.color.font_gray))
        view.setDividerType(WheelView.DividerType.WRAP)
        view.setDividerColor(context.resources.getColor(R.color.white))
    }

    override fun initView() {
        super.initView()
        val calendar = Calendar.getInstance()
        val currentYear = calendar[Calendar.YEAR]
        val currentMonth = calendar[Calendar.MONTH] + 1
        val currentDay = calendar[Calendar.DAY_OF_MONTH]

        val list = java.util.ArrayList<String>()
        // Index i holds year 1900 + i, which is why currentYear - 1900 selects the current year.
        for (i in 1900..currentYear) {
            list.add(i.toString())
        }
        val yearAdapter = ArrayWheelAdapter(list)
        mBinding.wheelYear.adapter = yearAdapter
        mBinding.wheelYear.currentItem = if (TextUtils.isEmpty(inititalYear)) {
            currentYear - 1900
        } else {
            // indexOf gives -1 when inititalYear is not in the list, such as a year before 1900.
            list.indexOf(inititalYear)
        }
        initWheelStyle(mBinding.wheelYear)
        // Months are rebuilt first because the day rebuild reads localMonthList at the month
        // wheel's position. For example, with the current month 3 and the month wheel at index 7,
        // picking the current year shrinks the list to three entries, so the month resets to index
        // 0. The day wheel is clamped the same way.
        mBinding.wheelYear.setOnItemSelectedListener {
            val monthPosition = mBinding.wheelMonth.currentItem
            buildMonthByYear(currentMonth, currentYear, list[it].toInt())
            if (monthPosition < localMonthList.size) {
                mBinding.wheelMonth.currentItem = monthPosition
            } else {
                mBinding.wheelMonth.currentItem = 0
            }

            val dayPosition = mBinding.wheelDay.currentItem
            buildDaysByYearMonth(
                currentYear, currentMonth, currentDay,
                list[mBinding.wheelYear.currentItem].toInt(),
                localMonthList[mBinding.wheelMonth.currentItem].toInt()
            )
            if (dayPosition < localDayList.size) {
                mBinding.wheelDay.currentItem = dayPosition
            } else {
                mBinding.wheelDay.currentItem = 0
            }
        }

        // The month list must be filled before the adapter is attached and the initial item is
        // chosen.
        buildMonthByYear(
            currentMonth, currentYear,
            if (TextUtils.isEmpty(inititalYear)) currentYear else inititalYear.toInt()
        )
        // An out-of-range index renders as an empty string, and indexOf falls back to 0 for an
        // unknown item.
        val monthAdapter: WheelAdapter<String> = object : WheelAdapter<String> {
            override fun getItem(index: Int): String {
                return if (index >= 0 && index < localMonthList.size) {
                    localMonthList[index]
                } else {
                    ""
                }
            }

            override fun getItemsCount(): Int {
                return localMonthList.size
            }

            override fun indexOf(item: String): Int {
                localMonthList.forEachIndexed { index, s ->
                    if (item == s) {
                        return index
                    }
                }
                return 0
            }


        }
        mBinding.wheelMonth.adapter = monthAdapter
        mBinding.wheelMonth.currentItem =
            if (!TextUtils.isEmpty(inititalMonth)){
                // toInt().toString() drops leading zeros, so "03" matches the entry "3". A month
                // past the current one in the current year is absent from the list and yields -1.
                localMonthList.indexOf(
                    inititalMonth.toInt().toString()
                )
            }else{
                currentMonth - 1
            }
        initWheelStyle(mBinding.wheelMonth)
        // Days are rebuilt for the selected year and month. For example, with the day wheel at
        // index 30 (the 31st), moving to a 30-day month leaves 30 entries, so the day resets to
        // index 0.
        mBinding.wheelMonth.setOnItemSelectedListener {
            val dayPosition = mBinding.wheelDay.currentItem
            list[it].toInt()
            buildDaysByYearMonth(
                currentYear, currentMonth, currentDay,
                list[mBinding.wheelYear.currentItem].toInt(),
                localMonthList[it].toInt()
            )
            if (dayPosition < localDayList.size) {
                mBinding.wheelDay.currentItem = dayPosition
            } else {
                mBinding.wheelDay.currentItem = 0
            }

        }
        buildDaysByYearMonth(
            currentYear,
            currentMonth,
            currentDay,
            if (TextUtils.isEmpty(inititalYear))
                currentYear
            else
                inititalYear.toInt(),
            if (TextUtils.isEmpty(inititalMonth))
                currentMonth
            else
                inititalMonth.toInt()
        )
        val dayAdapter: WheelAdapter<String> = object : WheelAdapter<String> {
            override fun getItem(index: Int): String {
                return if (index >= 0 && index < localDayList.size) {
                    localDayList[index]
                } else {
                    ""
                }
            }

            override fun getItemsCount(): Int {
                return localDayList.size
            }

            override fun indexOf(item: String): Int {
                localDayList.forEachIndexed { index, s ->
                    if (item == s) {
                        return index
                    }
                }
                return 0
            }


        }
        mBinding.wheelDay.adapter = dayAdapter
        // An empty initial year or day starts at today's day; otherwise at inititalDay.
        mBinding.wheelDay.currentItem =
            if (TextUtils.isEmpty(inititalYear) || TextUtils.isEmpty(inititalDay))
                // Day d sits at index d - 1 because the list starts at "1".
                currentDay - 1
            else
                localDayList.indexOf(inititalDay.toInt().toString())
        initWheelStyle(mBinding.wheelDay)
        val cancelClick = debounce(500L) {
            dismiss()
        }
        mBinding.tvCancel.setOnClickListener { cancelClick(it) }

        // Reads the three selected entries and strips one leading "0" from month and day before
        // toInt. It then calls listener before dismissing.
        val completeClick = debounce(500L) {
            val year = list[mBinding.wheelYear.currentItem].toInt()
            val month = localMonthList[mBinding.wheelMonth.currentItem].let { month ->
                if (month.startsWith("0")){
                    month.substring(1)
                }else{
                    month
                }
            }.toInt()
            val day = if (localDayList[mBinding.wheelDay.currentItem].startsWith("0")){
                localDayList[mBinding.wheelDay.currentItem].substring(1).toInt()
            }else{
                localDayList[mBinding.wheelDay.currentItem].toInt()
            }
            listener.invoke(year, month, day)
            dismiss()
        }
        mBinding.tvComplete.setOnClickListener { completeClick(it) }
    }

}
