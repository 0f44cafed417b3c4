/*
 * Shows one device data page as an editable grid of cells and lets the user change or swap the
 * data item shown in each cell. newInstance packs the page config, page kind, language and unit
 * flags into arguments. initView reads them and takes the global config catalog, and
 * initRecyclerView then turns the page's id list into text or image cells through addTextOrImg,
 * laid out per page type. One tap marks a cell for editing and makes the others shake; a second
 * tap either opens the data picker for that cell or swaps it with the tapped one. Picked or
 * swapped ids go to the view model through paramEdit, and only a success reply writes the new ids
 * into the page config and redraws the changed cells, with mItems shared by the adapter and the
 * shake state kept per adapter position.
 */
package com.oblebex.rider.ui.fragment

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.base.list.ItemBindingBinder
import com.oblebex.rider.data.model.BodyWeightUnit
import com.oblebex.rider.data.model.UnitSystem
import com.oblebex.rider.data.model.WeightValue
import com.oblebex.rider.databinding.FragmentM5PageConfigBinding
import com.oblebex.rider.databinding.ItemPageConfigImgBinding
import com.oblebex.rider.databinding.ItemPageConfigStatusBarBinding
import com.oblebex.rider.databinding.ItemPageConfigTextBinding
import com.oblebex.rider.entity.pageconfig.M5ConfigChild
import com.oblebex.rider.entity.pageconfig.M5ConfigItemBase
import com.oblebex.rider.entity.pageconfig.M5ConfigItemImg
import com.oblebex.rider.entity.pageconfig.M5ConfigItemText
import com.oblebex.rider.entity.pageconfig.M5ConfigParent
import com.oblebex.rider.entity.pageconfig.M5PageConfigType
import com.oblebex.rider.entity.pageconfig.M5StatusBarItem
import com.oblebex.rider.entity.pageconfig.WrappedPageGroupConfig
import com.oblebex.rider.ext.pickFtp
import com.oblebex.rider.ext.pickMhr
import com.oblebex.rider.ext.pickWeight
import com.oblebex.rider.ext.setFtpAndWeight
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.dp
import com.oblebex.rider.extensions.startShakeAnimation
import com.oblebex.rider.extensions.stopShakeAnimation
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.AppGlobalValue
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.M5PageConfigViewModel
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.ui.activity.pageconfig.M5PageConfigActivity
import com.oblebex.rider.ui.dialog.ActionTipDialog
import com.oblebex.rider.ui.dialog.InputDoubleValueDialog
import com.oblebex.rider.ui.dialog.SelectDataDialog
import com.oblebex.rider.ui.dialog.setting.PickerValueSettingDialog
import com.oblebex.rider.ui.dialog.setting.RulerSettingDialog
import com.oblebex.rider.utils.LocalUtil
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import com.oblebex.rider.widget.GridSpacingItemDecoration
import com.drakeet.multitype.MultiTypeAdapter
import kotlinx.coroutines.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class M5PageConfigFragment : BaseBindingFragment<FragmentM5PageConfigBinding>() {

    /**
     * Page kind passed on to the data picker; only STAGE is tested here. Replaced from the
     * arguments in initView, with OUTDOOR_RIDE when absent.
     */
    private var m5PageConfigType = M5PageConfigType.OUTDOOR_RIDE
    /**
     * Chooses between the long and short title and between the Chinese and English image names in
     * addTextOrImg; the locale-based starting value is replaced in initView.
     */
    private var isChinese = LocalUtil.isChinese()
    /**
     * Chooses metric or English units and texts and the unit of the default weight; starts from
     * GlobalValue.unitType == 0 and is replaced from the arguments in initView.
     */
    private var isMetric = GlobalValue.unitType == 0
    /**
     * Stays -1 until initView reads the id argument; Bundle.getLong gives 0 when that key is
     * missing.
     */
    private var pageId = -1L
    
    
    /**
     * Page being edited; its pageIds array is the slot list, and it is written in place after each
     * accepted edit or swap, so later edits build on it.
     */
    private lateinit var mData: WrappedPageGroupConfig
    /**
     * Catalog of groups and their children, searched by cmd id to turn a page id into a cell;
     * taken from AppGlobalValue.m5ConfigList.
     */
    private lateinit var m5ConfigList: List<M5ConfigParent>
    /**
     * Running shake animator for each adapter position, so a later rebind in state 0 can stop it;
     * set to null once stopped.
     */
    private val shakeAnimMap = hashMapOf<Int, ObjectAnimator?>()
    /**
     * Main-thread handler for the 3-second shake timeouts; resetNormal clears all of its pending
     * callbacks at once.
     */
    private val shakeHandler = Handler(Looper.getMainLooper())

    private val mAdapter by lazy { MultiTypeAdapter() }
    /**
     * Cells in adapter order: usually the status bar at index 0 followed by data cells, but page
     * type 15 has no status bar. The adapter is given this same list, so a change here plus a
     * notify call updates the grid.
     */
    private val mItems = ArrayList<Any>()
    
    private val mViewModel: M5PageConfigViewModel by activityViewModels()

    /**
     * Id of this page from the arguments, or -1 if initView has not run yet.
     */
    fun getPageId(): Long {
        return pageId
    }

    /**
     * Scans the groups in order and returns the first group holding a child with this cmd id,
     * together with that child. Both sides are non-null when a pair is returned, and null means no
     * group has the id. With duplicate cmd ids the earliest group wins.
     */
    private fun findParentAndChildByCmdId(
        data: List<M5ConfigParent>,
        cmdId: Int
    ): Pair<M5ConfigParent?, M5ConfigChild?>? {
        for (parent in data) {
            val matchingChild = parent.children.find { it.cmdId == cmdId }
            if (matchingChild != null) {
                return parent to matchingChild
            }
        }
        return null
    }

    override fun initView(rootView: View) {
        // Without a page config the fragment stops here, leaving the grid empty and mData unset,
        // although every later step reads mData.
        mData = arguments?.getSerializable(EXTRA_DATA) as? WrappedPageGroupConfig ?: return
        // Bundle.getBoolean returns false for a missing key, so the locale and unit fallbacks
        // apply only when there are no arguments at all.
        isChinese = arguments?.getBoolean(EXTRA_CHINESE) ?: LocalUtil.isChinese()
        isMetric = arguments?.getBoolean(EXTRA_METRIC) ?: (GlobalValue.unitType == 0)
        m5PageConfigType = arguments?.getSerializable(EXTRA_TYPE) as? M5PageConfigType
            ?: (M5PageConfigType.OUTDOOR_RIDE)
        pageId = arguments?.getLong(EXTRA_ID) ?: -1L
        // The catalog is needed to build cells; if it is null, the adapter and the list are never
        // set up.
        m5ConfigList = AppGlobalValue.m5ConfigList ?: return
        // Binders must be registered before initRecyclerView hands the items to the adapter.
        initAdapter()
        initRecyclerView()
    }

    /**
     * Registers one binder per cell class. The status bar needs no binding. Text and image cells
     * size themselves from their height, apply their edit state and forward taps to
     * onParamItemClick.
     */
    private fun initAdapter() {
        mAdapter.register(
            M5StatusBarItem::class.java, ItemBindingBinder(
                { inflater: LayoutInflater, parent: ViewGroup ->
                    ItemPageConfigStatusBarBinding.inflate(inflater, parent, false)
                },
                { _: ItemPageConfigStatusBarBinding, _: M5StatusBarItem -> },
                null
            )
        )
        mAdapter.register(
            M5ConfigItemText::class.java, ItemBindingBinder(
                { inflater: LayoutInflater, parent: ViewGroup ->
                    ItemPageConfigTextBinding.inflate(inflater, parent, false)
                },
                null
            ) { binding: ItemPageConfigTextBinding, item: M5ConfigItemText, position: Int ->
                binding.root.updateLayoutParams<ViewGroup.LayoutParams> {
                    // The height is given in dp and converted to pixels for this activity, so each
                    // page type sets its row heights through the item height.
                    height = item.height.dp(requireActivity())
                }
                // Text size follows the cell height: 191.2 gives a 20 sp title and a 46 sp value,
                // 47.8 gives 12 sp and 22 sp, and any other height gives 12 sp and 30 sp.
                // TextView.textSize takes sp.
                val titleSize = if (item.height == 191.2f) 20 else 12
                val titleUnitValueSize = when (item.height) {
                    47.8f -> 22
                    191.2f -> 46
                    else -> 30
                }
                binding.tvNameUnit.textSize = titleSize.toFloat()
                binding.tvNameUnit.text = item.titleUnit
                binding.tvValue.text = item.text
                binding.tvValue.textSize = titleUnitValueSize.toFloat()
                // Must run on every bind so that a recycled view picks up the current shake and
                // edit state.
                handleShowStatus(
                    binding.root,
                    binding.ivEdit,
                    binding.editView,
                    item,
                    position
                )
                // The position captured at bind time is passed on and used as the adapter position
                // in the edit and swap steps.
                binding.root.setOnClickListener {
                    onParamItemClick(item, position)
                }
            }
        )
        mAdapter.register(
            M5ConfigItemImg::class.java, ItemBindingBinder(
                { inflater: LayoutInflater, parent: ViewGroup ->
                    ItemPageConfigImgBinding.inflate(inflater, parent, false)
                },
                null
            ) { binding: ItemPageConfigImgBinding, item: M5ConfigItemImg, position: Int ->
                binding.root.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = item.height.dp(requireActivity())
                }
                // Looks the drawable up by name. getIdentifier returns 0 when no such drawable
                // exists, and a 0 resource clears the background.
                val imgId = resources.getIdentifier(
                    item.imgName,
                    "drawable",
                    requireContext().packageName
                )
                binding.ivImg.setBackgroundResource(imgId)
                handleShowStatus(
                    binding.root,
                    binding.ivEdit,
                    binding.editView,
                    item,
                    position
                )
                binding.root.setOnClickListener {
                    onParamItemClick(item, position)
                }
            }
        )
    }

    /**
     * Applies a cell's edit state: 0 is still with the edit mark hidden, 1 shakes without the
     * mark, and 2 shakes and shows the mark. States 1 and 2 schedule a reset after 3000 ms that
     * sets the state back to 0, stops that animator and rebinds the cell. Disabled cells return at
     * once and keep whatever the view already shows.
     */
    private fun handleShowStatus(
        rootView: View,
        editIcon: ImageView,
        editView: View,
        item: M5ConfigItemBase,
        position: Int
    ) {
        if (!item.isEnable)
            return
        when (item.showStatus) {
            0 -> {
                editIcon.visibleGone()
                editView.visibleGone()
                // Stops any animator left for this position from an earlier state, then forgets
                // it.
                rootView.stopShakeAnimation(shakeAnimMap[position])
                shakeAnimMap[position] = null
            }
            1 -> {
                editIcon.visibleGone()
                editView.visibleGone()
                val animator = rootView.startShakeAnimation()
                shakeAnimMap[position] = animator
                // The timed reset works on the item object and the position captured now;
                // resetNormal cancels it if the user acts first.
                shakeHandler.postDelayed({
                    item.showStatus = 0
                    rootView.stopShakeAnimation(animator)
                    shakeAnimMap[position] = null
                    mAdapter.notifyItemChanged(position)
                }, 3000)
            }
            2 -> {
                editIcon.visible()
                editView.visible()
                val animator = rootView.startShakeAnimation()
                shakeAnimMap[position] = animator
                shakeHandler.postDelayed({
                    item.showStatus = 0
                    rootView.stopShakeAnimation(animator)
                    shakeAnimMap[position] = null
                    mAdapter.notifyItemChanged(position)
                }, 3000)
            }
        }
    }

    /**
     * Two-tap flow. With no cell in state 2, a tap on an enabled cell puts it in state 2 and every
     * other data cell in state 1. With a cell in state 2, the next tap resets all cells and then
     * does one of three things: a disabled cell shows a warning, the same child id opens the data
     * picker, and any other cell swaps the two cells' data. Example: with the status bar shown, a
     * marked cell at baseItems index 2 and a tap at position 5 give paramEdit(3, …, 5, …).
     */
    private fun onParamItemClick(item: M5ConfigItemBase, position: Int) {
        val baseItems = mItems.filterIsInstance<M5ConfigItemBase>()
        // baseItems holds only data cells, so this index does not count the status bar.
        val needEditIndex = baseItems.indexOfFirst { it.showStatus == 2 }
        if (needEditIndex != -1) {
            val needEditItem = baseItems[needEditIndex]
            if (!item.isEnable) {
                resetNormal(baseItems)
                ToastUtil.showShortWarning(getString(R.string.page_config_exchange_disable))
                return
            } else if (needEditItem.childId == item.childId) {
                // Tapping the marked cell again, matched by child id, opens the picker for that
                // cell's position.
                resetNormal(baseItems)
                showSelectDataDialog(position, item)
            } else {
                resetNormal(baseItems)
                // The marked cell becomes the source and the tapped cell the target. The source
                // index is turned back into an adapter position by adding one when the status bar
                // leads the list.
                paramEdit(
                    if (mItems.first() is M5StatusBarItem) needEditIndex + 1 else needEditIndex,
                    needEditItem.childId,
                    needEditItem,
                    position,
                    item.childId,
                    item
                )
            }
        } else {
            if (!item.isEnable) {
                ToastUtil.showShortWarning(getString(R.string.page_config_edit_disable))
                return
            }
            // Sets the states on the items and rebinds, so handleShowStatus starts the shaking on
            // each visible cell.
            baseItems.forEachIndexed { index, it ->
                // adapter positions are shifted by one when the status bar is shown
                val itemPosition = if (mItems.first() is M5StatusBarItem) {
                    index + 1
                } else index
                if (itemPosition == position) {
                    it.showStatus = 2
                } else {
                    it.showStatus = 1
                }
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Drops every pending shake timeout and sets all data cells to state 0; the full rebind then
     * stops the running animators through handleShowStatus.
     */
    private fun resetNormal(list: List<M5ConfigItemBase>) {
        list.forEach {
            shakeHandler.removeCallbacksAndMessages(null)
            it.showStatus = 0
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Opens the data picker for one cell and acts only when the user picks a different child id.
     * The pick is checked against the profile: children in the FTP lists need an FTP above 0,
     * those in the FTP-and-weight list also need a weight above 0, and those in the MHR list need
     * an MHR above 0. A missing value leads to a profile prompt and a setter dialog, and the edit
     * is sent only after the update succeeds. Otherwise the edit is sent at once.
     */
    private fun showSelectDataDialog(position: Int, item: M5ConfigItemBase) {
        val isStage = m5PageConfigType == M5PageConfigType.STAGE
        val isSpecialPage = mData.pageType == 23 || mData.pageType == 35 || mData.pageType == 27
        // For page types 23, 35 and 27 the first data cell (position 1, after the status bar) is
        // flagged.
        val isStagedWorkout = isSpecialPage && position == 1
        SelectDataDialog(
            requireActivity(),
            mData.pageType,
            isStagedWorkout,
            isChinese,
            isStage,
            m5ConfigList,
            item
        ) { childId ->
            if (item.childId == childId) return@SelectDataDialog
            val settingInfo = AppGlobalValue.m5BaseInfo?.settingInfo
            // A missing settings object counts as 0, so every check that applies to the child
            // reports its value as missing when no base info is loaded.
            val insufficientFtp = (BleConfig.FTP_CONFIG.contains(childId) ||
                    BleConfig.FTP_WEIGHT_CONFIG.contains(childId)) &&
                    (settingInfo?.ftp ?: 0) <= 0
            val insufficientWeight = BleConfig.FTP_WEIGHT_CONFIG.contains(childId) &&
                    (settingInfo?.weight ?: 0f) <= 0f
            val insufficientMhr = BleConfig.MHR_CONFIG.contains(childId) &&
                    (settingInfo?.mhr ?: 0) <= 0
            // 60 kg starting value for the weight dialogs, shown in the imperial unit when
            // isMetric is false.
            val defaultWeight = WeightValue(60f, BodyWeightUnit.Kilogram)
                .transform(if (isMetric) UnitSystem.METRIC else UnitSystem.IMPERIAL)
            // The branches are tried in order and only the first true one runs. For example, a
            // child that needs both FTP and MHR, with both missing, only asks for FTP.
            if (insufficientFtp && insufficientWeight) {
                showUpdateProfileDialog {
                    // The weight is entered in the default weight's unit and converted to metric
                    // before saving; if the conversion gives no value, nothing is sent.
                    InputDoubleValueDialog.setFtpAndWeight(
                        requireActivity(),
                        defaultWeight.unit.unitSystem
                    ) { ftp, weight ->
                        WeightValue(weight.toFloat(), defaultWeight.unit)
                            .transform(UnitSystem.METRIC)
                            .value?.let {
                                updateFtpAndWeight(position, childId, item, ftp.toInt(), it.toFloat())
                            }
                    }
                }
            } else if (insufficientFtp) {
                showUpdateProfileDialog {
                    // Starts from the current FTP rounded to a whole number.
                    RulerSettingDialog.pickFtp(
                        requireActivity(), lifecycleScope, GlobalValue.FTP.roundToInt()
                    ) { ftp ->
                        updateSingleParam({ mViewModel.updateFtp(ftp) }) {
                            // Uses the same position, child id and item as the picker, so the cell
                            // is edited only after the profile update returns true.
                            paramEdit(position, childId, item)
                        }
                    }
                }
            } else if (insufficientWeight) {
                showUpdateProfileDialog {
                    PickerValueSettingDialog.pickWeight(
                        requireActivity(), lifecycleScope, defaultWeight.value, defaultWeight.unit
                    ) { weight ->
                        updateSingleParam({ mViewModel.updateWeight(weight) }) {
                            paramEdit(position, childId, item)
                        }
                    }
                }
            } else if (insufficientMhr) {
                showUpdateProfileDialog {
                    RulerSettingDialog.pickMhr(
                        requireActivity(), lifecycleScope, GlobalValue.MHR
                    ) { mhr ->
                        updateSingleParam({ mViewModel.updateMhr(mhr) }) {
                            paramEdit(position, childId, item)
                        }
                    }
                }
            } else {
                paramEdit(position, childId, item)
            }
        }.show()
    }

    /**
     * Asks the user to fill in the profile. Only the right button runs the given action; the left
     * one does nothing.
     */
    private fun showUpdateProfileDialog(function: () -> Unit) {
        ActionTipDialog(requireContext(),
            getString(R.string.my_profile_title),
            getString(R.string.my_profile_tip),
            getString(R.string.my_profile_left_btn),
            getString(R.string.my_profile_right_btn),
            {
                // left button clicked
            }, {
                // right button clicked
                function.invoke()
            }
        ).show()
    }

    /**
     * Saves FTP and the metric weight together, then sends the pending cell edit only if the view
     * model reports success. The coroutine ends with the view's lifecycle.
     */
    private fun updateFtpAndWeight(
        position: Int,
        id1: Int,
        item1: M5ConfigItemBase,
        ftp: Int,
        weight: Float
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            if (mViewModel.updateFtpAndWeight(ftp, weight)) {
                paramEdit(position, id1, item1)
            }
        }
    }

    /**
     * Runs one suspending profile update in the view's scope and calls onSuccess only when it
     * returns true. A false result leaves the cell unchanged and shows no message here.
     */
    private fun updateSingleParam(update: suspend () -> Boolean, onSuccess: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            if (update()) {
                onSuccess()
            }
        }
    }

    /**
     * Sends an edit or a swap to the view model and applies it locally only on success. position
     * and position2 are adapter positions, and 0xFF in position2 and id2 means there is no target,
     * so the call is a plain edit. The reply 0x16 shows the swap-refused warning, 0x06 applies the
     * change, and any other reply changes nothing.
     */
    private fun paramEdit(
        position: Int,
        id: Int,
        item: M5ConfigItemBase,
        position2: Int = 0xFF,
        id2: Int = 0xFF,
        item2: M5ConfigItemBase? = null
    ) {
        val defId = 0xFF
        // page type 15 has no status bar row, so positions are not shifted
        val srcIndex = when (mData.pageType) {
            15 -> position
            else -> position - 1
        }
        // The 0xFF marker passes through unchanged, so the view model still sees that there is no
        // target slot.
        val targetIndex = when (position2) {
            defId -> defId
            else -> when (mData.pageType) {
                15 -> position2
                else -> position2 - 1
            }
        }
        // Launched in the view's scope, so leaving the view cancels the request; in every case the
        // loading dialog is hidden in finally.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                showLoadingDialog()
                // The host must be M5PageConfigActivity. Its current page pair names the page that
                // the indices refer to, and a failing cast ends in the catch below.
                val pagePair = (requireActivity() as M5PageConfigActivity).getCurrentPagePair()
                val resp = mViewModel.paramEdit(
                    pagePair.first,
                    pagePair.second,
                    srcIndex, id, targetIndex, id2
                )
                when (resp) {
                    0x16 -> {
                        // 交换无效
                        ToastUtil.showShortWarning(getString(R.string.page_config_exchange_disable))
                    }
                    0x06 -> {
                        // 成功
                        if (item2 != null) {
                            // 交换
                            handleParamExchangeSucceed(
                                srcIndex,
                                id,
                                item,
                                position,
                                targetIndex,
                                id2,
                                item2,
                                position2
                            )
                        } else {
                            // 编辑
                            handleParamEditSucceed(srcIndex, id, item, position)
                        }
                    }
                }
            } catch (e: Exception) {
                LogHelper.loge("M5PageConfigFragment", "paramEdit: ${Log.getStackTraceString(e)}")
                // Every failure is logged. Cancellation, such as from the view being destroyed,
                // shows no failure toast.
                if (e !is CancellationException) ToastUtil.showShortFail(getString(R.string.update_fail))
            } finally {
                hideLoadingDialog()
            }
        }
    }

    /**
     * Swaps the two cells after a success reply: the source slot takes id2 and the target slot
     * takes id. Each cell is rebuilt in place with the new child's data but keeps the column and
     * height of the cell it replaces, so the layout keeps its shape. isEnable is not passed, so
     * the rebuilt cells take the constructor's default.
     */
    private fun handleParamExchangeSucceed(
        srcIndex: Int,
        id: Int,
        item: M5ConfigItemBase,
        position: Int,
        targetIndex: Int,
        id2: Int,
        item2: M5ConfigItemBase,
        position2: Int
    ) {
        // srcIndex and targetIndex are page slots, while position and position2 are adapter
        // positions, so the array and the list are written at different indices.
        mData.pageIds[srcIndex] = id2
        findParentAndChildByCmdId(m5ConfigList, id2)?.let { pair ->
            pair.second?.let {
                val oldItem =
                    M5ConfigItemBase(pair.first!!.groupId, pair.second!!.cmdId, item.column, item.itemHeight)
                addTextOrImg(mData.pageType, it, oldItem, position)
            }
        }
        mData.pageIds[targetIndex] = id
        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
            pair.second?.let {
                val newItem = M5ConfigItemBase(
                    pair.first!!.groupId,
                    pair.second!!.cmdId,
                    item2.column,
                    item2.itemHeight
                )
                addTextOrImg(mData.pageType, it, newItem, position2)
            }
        }
    }

    /**
     * Writes the picked id into the page slot and replaces the cell at the adapter position with
     * one for the new child, keeping the old cell's column and height.
     */
    private fun handleParamEditSucceed(
        index: Int,
        id: Int,
        item: M5ConfigItemBase,
        position: Int
    ) {
        mData.pageIds[index] = id
        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
            pair.second?.let {
                val oldItem =
                    M5ConfigItemBase(pair.first!!.groupId, pair.second!!.cmdId, item.column, item.itemHeight)
                addTextOrImg(mData.pageType, it, oldItem, position)
            }
        }
    }

    private fun updateOrAddItem(position: Int, itemCallback: () -> Any) {
        val updated = itemCallback.invoke()
        if (position in mItems.indices) {
            mItems[position] = updated
            mAdapter.notifyItemChanged(position)
        } else {
            mItems += updated
        }
    }

    /**
     * Sets up a two-span grid and builds the cells from the first N page ids, where N and the
     * layout depend on the page type. Ids with no catalog match add no cell. Cells are appended in
     * id order after the status bar, which page type 15 clears. The adapter is then given the list
     * and fully redrawn.
     */
    private fun initRecyclerView() {
        mBinding.recyclerView.let { recycler ->
            recycler.adapter = mAdapter
            recycler.layoutManager =
                GridLayoutManager(requireContext(), 2).apply {
                    // A column of 2 spans the full row and 1 takes half; positions outside the
                    // list fall back to one span.
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (position in mItems.indices)
                                mItems[position].columnCount()
                            else
                                1
                        }
                    }
                }
            // Draws 1 dp divider lines in the divider color between the cells of the two-span
            // grid.
            recycler.addItemDecoration(
                GridSpacingItemDecoration(
                    2,
                    1.dp(requireActivity()), 1.dp(requireActivity()),
                    ResUtil.getColor(R.color.divider)
                )
            )
            mItems.clear()
            // The status bar is the first row on every page type except 15, which clears the list
            // again below.
            mItems += M5StatusBarItem()
            when (mData.pageType) {
                // Three full-width cells, 79.67 dp high.
                3 -> {
                    mData.pageIds.take(3).forEachIndexed { _, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, 2, 79.67f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // One full-width cell, then four half-width cells, all 79.67 dp high.
                5 -> {
                    mData.pageIds.take(5).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index == 0) 2 else 1
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, column, 79.67f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Six cells 79.67 dp high, with the column left to the constructor default.
                6 -> {
                    mData.pageIds.take(6).forEachIndexed { _, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, itemHeight = 79.67f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Seven cells 59.75 dp high; the first one spans the row.
                7 -> {
                    mData.pageIds.take(7).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index == 0) 2 else 1
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, column, 59.75f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Eight cells 59.75 dp high, with the default column.
                8 -> {
                    mData.pageIds.take(8).forEachIndexed { _, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, itemHeight = 59.75f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Nine cells 47.8 dp high; the first is full width, and all are built with
                // isEnable true.
                9 -> {
                    mData.pageIds.take(9).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index == 0) 2 else 1
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, column, 47.8f, isEnable = true)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Ten cells 47.8 dp high, with the default column.
                10 -> {
                    mData.pageIds.take(10).forEachIndexed { _, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, itemHeight = 47.8f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Five cells from get5CBase, where the first (143.4 dp, full width) is disabled
                // and the rest are enabled.
                12, 13, 16, 252 -> {
                    mData.pageIds.take(5).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                addTextOrImg(mData.pageType, it, get5CBase(pair, index, index != 0))
                            }
                        }
                    }
                }
                15 -> {
                    // Removes the status bar so that adapter positions equal page slots, which
                    // paramEdit relies on for this page type.
                    mItems.clear()
                    mData.pageIds.take(5)
                        .forEachIndexed { index, id ->
                            findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                                pair.second?.let {
                                    val column = if (index == 0) 2 else 1
                                    // The first cell is full width, 171.4 dp high and disabled;
                                    // the others are half width and 47.8 dp high.
                                    val botMargin = if (index == 0) 171.4f else 47.8f
                                    val item =
                                        M5ConfigItemBase(pair.first!!.groupId,
                                            pair.second!!.cmdId, column, botMargin,
                                            isEnable = index != 0)
                                    addTextOrImg(mData.pageType, it, item)
                                }
                            }
                        }
                }
                // Three cells: a full-width 191.2 dp cell, which gets the largest text in the text
                // binder, then two half cells of 47.8 dp.
                23 -> {
                    mData.pageIds.take(3).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index == 0) 2 else 1
                                val botMargin = if (index == 0) 191.2f else 47.8f
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, column, botMargin)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Five cells 59.75 dp high: each of the first three spans the row, and the last
                // two share one.
                25 -> {
                    mData.pageIds.take(5).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index in 0..2) 2 else 1
                                val item =
                                    M5ConfigItemBase(pair.first!!.groupId,
                                        pair.second!!.cmdId, column, 59.75f)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Seven cells, all enabled: a full-width 95.6 dp cell, then six half cells of 47.8
                // dp.
                27 -> {
                    mData.pageIds.take(7).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index == 0) 2 else 1
                                val botMargin = if (index == 0) 95.6f else 47.8f
                                val item = M5ConfigItemBase(pair.first!!.groupId,
                                    pair.second!!.cmdId, column, botMargin, isEnable = true)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
                // Same layout as the 12/13/16/252 group, but with every cell enabled.
                35 -> {
                    mData.pageIds.take(5).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                addTextOrImg(mData.pageType, it, get5CBase(pair, index))
                            }
                        }
                    }
                }
                // Seven cells 59.75 dp high; the full-width first cell is disabled.
                253, 254 -> {
                    mData.pageIds.take(7).forEachIndexed { index, id ->
                        findParentAndChildByCmdId(m5ConfigList, id)?.let { pair ->
                            pair.second?.let {
                                val column = if (index == 0) 2 else 1
                                val item = M5ConfigItemBase(pair.first!!.groupId,
                                    pair.second!!.cmdId, column, 59.75f, isEnable = index != 0)
                                addTextOrImg(mData.pageType, it, item)
                            }
                        }
                    }
                }
            }
            // 设置数据
            mAdapter.items = mItems
            // The adapter keeps a reference to mItems, so later in-place replacements only need
            // notifyItemChanged.
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Layout for five-cell pages: index 0 is full width and 143.4 dp high, and the rest are half
     * width and 47.8 dp high. Both sides of the pair must be non-null, which every pair returned
     * by findParentAndChildByCmdId satisfies.
     */
    private fun get5CBase(
        foundPair: Pair<M5ConfigParent?, M5ConfigChild?>,
        index: Int,
        isEnable: Boolean = true
    ) = M5ConfigItemBase(
        foundPair.first!!.groupId,
        foundPair.second!!.cmdId,
        if (index == 0) 2 else 1,
        if (index == 0) 143.4f else 47.8f,
        isEnable = isEnable
    )

    /**
     * Span count for the grid: the status bar spans both columns, data cells use their own column,
     * and anything else takes one.
     */
    private fun Any.columnCount(): Int {
        return when (this) {
            is M5StatusBarItem -> 2
            is M5ConfigItemText -> column
            is M5ConfigItemImg -> column
            else -> 1
        }
    }

    /**
     * Turns a catalog child into a cell by its configType: 1 makes a text cell, 2 and 3 make image
     * cells from different image name sets, and other types add nothing. With replaceIndex inside
     * the list, the cell at that adapter position is replaced and redrawn. The default -1 appends
     * without notifying and relies on the full redraw in initRecyclerView.
     */
    private fun addTextOrImg(
        pageType: Int,
        info: M5ConfigChild,
        param: M5ConfigItemBase,
        replaceIndex: Int = -1
    ) {
        when (info.configType) {
            1 -> { // 文本
                val title =
                    if (isChinese) info.title else info.titleShort
                // Example: with isMetric false, the title is followed by a space and unitEn, and
                // an empty unit leaves a trailing space.
                val titleUnit = "$title ${if (isMetric) info.unit else info.unitEn}"
                val text =
                    if (isMetric) info.text else info.textEn
                val textItem = M5ConfigItemText(
                    param.parentId, param.childId, param.column, param.itemHeight, param.isEnable,
                    titleUnit, text, param.itemHeight
                )
                if (replaceIndex in mItems.indices) {
                    mItems[replaceIndex] = textItem
                    mAdapter.notifyItemChanged(replaceIndex)
                } else {
                    mItems += textItem
                }
            }
            2 -> { // 图片
                // Page types 3 and 5 use the img31 names, 9 uses the img51 names, and all others
                // use the base image name, each in its Chinese or English form.
                val imgName = when (pageType) {
                    3, 5 ->
                        if (isChinese) info.img31 else info.img31En
                    9 ->
                        if (isChinese) info.img51 else info.img51En
                    else -> if (isChinese) info.imgName else info.imgNameEn
                }
                val imgItem = M5ConfigItemImg(
                    param.parentId, param.childId, param.column, param.itemHeight, param.isEnable,
                    imgName, param.itemHeight
                )
                if (replaceIndex in mItems.indices) {
                    mItems[replaceIndex] = imgItem
                    mAdapter.notifyItemChanged(replaceIndex)
                } else {
                    mItems += imgItem
                }
            }
            3 -> { // 图片
                // Page type 27 uses the img52 names, 23 uses the img54 names, and all others use
                // img53.
                val imgName = when (pageType) {
                    27 ->
                        if (isChinese) info.img52 else info.img52En
                    23 ->
                        if (isChinese) info.img54 else info.img54En
                    else -> if (isChinese) info.img53 else info.img53En
                }
                val imgItem = M5ConfigItemImg(
                    param.parentId, param.childId, param.column, param.itemHeight, param.isEnable,
                    imgName, param.itemHeight
                )
                if (replaceIndex in mItems.indices) {
                    mItems[replaceIndex] = imgItem
                    mAdapter.notifyItemChanged(replaceIndex)
                } else {
                    mItems += imgItem
                }
            }
            else -> {}
        }
    }

    override fun initData() {

    }

    override fun initEvent() {

    }

    companion object {
        const val TAG = "M5PageConfigFragment"
        const val EXTRA_DATA = "data"
        const val EXTRA_CHINESE = "is_chinese"
        const val EXTRA_METRIC = "is_metric"
        const val EXTRA_TYPE = "type"
        const val EXTRA_ID = "id"

        /**
         * Builds the fragment with every argument that initView reads; the page id argument is
         * taken from the config's own id.
         */
        fun newInstance(
            m5PageConfigType: M5PageConfigType,
            wrappedPageGroupConfig: WrappedPageGroupConfig,
            isChinese: Boolean,
            isMetric: Boolean
        ): M5PageConfigFragment = M5PageConfigFragment().also {
            it.arguments = Bundle().apply {
                putSerializable(EXTRA_TYPE, m5PageConfigType)
                putSerializable(EXTRA_DATA, wrappedPageGroupConfig)
                putBoolean(EXTRA_CHINESE, isChinese)
                putBoolean(EXTRA_METRIC, isMetric)
                putLong(EXTRA_ID, wrappedPageGroupConfig.id)
            }
        }
    }
}
