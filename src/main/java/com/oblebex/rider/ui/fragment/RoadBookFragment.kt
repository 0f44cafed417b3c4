/*
 * Loads a paged list of popular road books near the user, once location permission is granted and
 * a position is known. initData creates the location client and runs checkPermission. If
 * permission is granted and location is enabled, it asks for the last known position, falling back
 * to one live update. onLocationSucceed stores the coordinates and requests page 1 from the view
 * model. The roadBookPageInfo observer then fills mDataList, the list the adapter shows, where a
 * single EmptyRoadBook entry marks a placeholder state. mPageNo is shared by refresh, load-more
 * and the observer, and mIsSetting makes onResume check permission again after the user returns
 * from settings.
 */
package com.oblebex.rider.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.oblebex.rider.adapter.EmptyRoadBookViewBinder
import com.oblebex.rider.adapter.RoadBookViewBinder
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentRoadBookBinding
import com.oblebex.rider.entity.EmptyRoadBook
import com.oblebex.rider.entity.EmptyType
import com.oblebex.rider.entity.RoadBook
import com.oblebex.rider.entity.event.UpdateUnitEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.devices.RoadBookHomeViewModel
import com.oblebex.rider.ui.activity.MyRoadBookActivity
import com.oblebex.rider.ui.activity.RoadBookActivity
import com.oblebex.rider.ui.activity.RoadBookDetailActivity
import com.oblebex.rider.ui.activity.SearchRoadBookActivity
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.PermissionUtil
import com.oblebex.rider.widget.HomeRefreshFooter
import com.oblebex.rider.widget.HomeRefreshLottieHeader
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.permissionx.guolindev.PermissionX
import com.tlz.andbase.onEvent
import com.tlz.andbase.unregister
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

class RoadBookFragment : BaseBindingFragment<FragmentRoadBookBinding>() {
    companion object {
        private const val TAG = "RoadBookFragment"
        /**
         * The number of road books asked for per page. Load-more also compares the list size
         * against it to decide whether another page can exist.
         */
        private const val PAGE_SIZE = 10

        fun newInstance(): RoadBookFragment {
            return RoadBookFragment()
        }
    }

    private val mViewModel: RoadBookHomeViewModel by lazy {
        RoadBookHomeViewModel()
    }
    private val mAdapter: MultiTypeAdapter by lazy {
        MultiTypeAdapter()
    }
    /**
     * The same list instance becomes the adapter's items in initAdapter, and every show method
     * changes it in place. It holds either RoadBook rows or exactly one EmptyRoadBook placeholder.
     */
    private val mDataList by lazy {
        arrayListOf<Any>()
    }
    /**
     * True only while the user has been sent to a settings screen from the placeholder, so
     * onResume checks permission again only after that trip.
     */
    private var mIsSetting: Boolean = false
    /**
     * Stays at 0.0 until a position arrives; isLocationSucceed treats 0.0 as not located yet.
     */
    private var mLat: Double = 0.0
    private var mLon: Double = 0.0
    /**
     * The 1-based page of the latest request. The observer reads it to choose between replacing
     * and appending, and it is stepped back when a later page fails.
     */
    private var mPageNo: Int = 1

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    /**
     * Used only to log how long the first position took.
     */
    private var mStartLocationTime: Long = 0

    /**
     * Data loads only when both permissions are granted and a GPS or network provider is on. Any
     * other outcome shows the location-deny placeholder, whose tap leads to settings.
     */
    private fun checkPermission() {
        PermissionX.init(this).permissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).request { allGranted, _, _ ->
            if (allGranted) {
                if (isLocationEnabled(requireActivity())) {
                    firstLoadData()
                } else {
                    showLocationDeny()
                }
            } else {
                showLocationDeny()
            }
        }
    }

    private fun firstLoadData() {
        showNothing()
        showCyclingLoadingDialog()
        getLastKnownLocation()
    }

    /**
     * Sends the stored position and current page. The answer arrives later through
     * roadBookPageInfo, which initEvent observes.
     */
    private fun getHotRoadBookList() {
        mViewModel.getHotRoadBookList(
            requireActivity() as RxAppCompatActivity,
            mLat,
            mLon,
            mPageNo,
            PAGE_SIZE
        )
    }

    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation() {
        LogHelper.logd(TAG, "start location")
        mStartLocationTime = System.currentTimeMillis()
        fusedLocationClient
            .lastLocation
            .addOnSuccessListener { location ->
                if (null != location) {
                    onLocationSucceed(location)
                } else {
                    LogHelper.logd(TAG, "lastLocation null, try request")
                    getLocationOnce()
                }
            }
            .addOnFailureListener { exception ->
                LogHelper.loge(
                    TAG, "location fail:" +
                            Log.getStackTraceString(exception)

                )
                // No position: the location placeholder leads to the settings, and back here
                // onResume tries again.
                hideCyclingLoadingDialog()
                showLocationDeny()
            }
    }

    @SuppressLint("MissingPermission")
    private fun getLocationOnce() {
        // numUpdates = 1 limits this request to one delivery, so the 10 s and 5 s intervals only
        // affect how soon that first position may come.
        locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 10 * 1000
            fastestInterval = 5 * 1000
            numUpdates = 1
        }
        // Kept in a field so onDestroyView can remove it. The callback also removes itself once a
        // non-null position arrives.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val location = locationResult.lastLocation
                if (null != location) {
                    onLocationSucceed(location)
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                }
            }
        }

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }

    /**
     * On page 1 this ends pull-to-refresh and, when the server reports no further pages, turns
     * load-more off. Later pages end load-more at once (delay 0) with the success and no-more
     * flags passed in.
     */
    private fun hideRefreshView(isSucceed: Boolean, noMoreData: Boolean) {
        if (mPageNo == 1) {
            mBinding.smartRefreshLayout.finishRefresh()
            if (noMoreData) {
                mBinding.smartRefreshLayout.setEnableLoadMore(false)
            }
        } else {
            mBinding.smartRefreshLayout.finishLoadMore(0, isSucceed, noMoreData)
        }
    }

    private fun initAdapter() {
        // A tap on any placeholder goes to the app's settings when location is on, since
        // permission is then the likely gap. Otherwise it opens the system location settings. Both
        // paths set mIsSetting for onResume.
        mAdapter.register(EmptyRoadBook::class.java, EmptyRoadBookViewBinder {
            if (isLocationEnabled(requireActivity())) {
                mIsSetting = true
                PermissionUtil.GoToSetting(requireActivity())
            } else {
                mIsSetting = true
                promptEnableLocation(requireActivity())
            }
        })
        mAdapter.register(RoadBook::class.java, RoadBookViewBinder {
            // The detail screen gets the current position along with the road book id.
            RoadBookDetailActivity.startActivity(requireActivity(), mLon, mLat, it.id)
        })
        mDataList.clear()
        mAdapter.items = mDataList
    }

    private fun initRecyclerView() {
        val rv = mBinding.recyclerView
        val mLayoutManager = LinearLayoutManager(requireContext())
        rv.layoutManager = mLayoutManager
        rv.adapter = mAdapter
        showNothing()
    }

    private fun initRefreshView() {
        val smart = mBinding.smartRefreshLayout
        smart.setRefreshHeader(
            HomeRefreshLottieHeader(
                requireContext()
            )
        )
        smart.setRefreshFooter(HomeRefreshFooter(requireActivity()))
        smart.setOnRefreshListener {
            LogHelper.logd("RoadBookFragment", "OnRefresh")
            mPageNo = 1
            getHotRoadBookList()
        }
        smart.setOnLoadMoreListener {
            LogHelper.logd("RoadBookFragment", "OnLoadMore")
            // Fewer than PAGE_SIZE entries means the first page was already short. For example, 7
            // books, or a single placeholder entry, gives size below 10, so no further page is
            // requested.
            if (mDataList.size < PAGE_SIZE) {
                smart.finishLoadMoreWithNoMoreData()
            } else {
                loadMoreData()
            }
        }
    }

    /**
     * True when either the GPS or the network provider is on; that alone is enough to try for a
     * position.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        //1.获取位置管理器
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //2.获取位置提供器，GPS或是NetWork
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun isLocationSucceed(): Boolean {
        // False while either coordinate still holds its 0.0 starting value.
        if (mLon == 0.0 || mLat == 0.0) {
            return false
        }
        return true
    }

    private fun loadMoreData() {
        // Moves to the next page before asking for it; the observer rolls this back if the request
        // fails.
        mPageNo += 1
        getHotRoadBookList()
    }

    /**
     * Both location paths end here. Page 1 is reloaded with the new coordinates, the loading
     * placeholder is shown, and the add button is made visible.
     */
    private fun onLocationSucceed(location: Location) {
        hideCyclingLoadingDialog()
        mBinding.ibAddRoadBook.visibility = View.VISIBLE
        mLat = location.latitude
        mLon = location.longitude
        val spendTime = (System.currentTimeMillis() - mStartLocationTime)
        LogHelper.logd(TAG, "first location succeed spendTime: $spendTime")
        showLoadingView()
        mPageNo = 1
        getHotRoadBookList()
    }

    private fun promptEnableLocation(context: Context) {
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).also {
            context.startActivity(it)
        }
    }

    private fun showDataList(roadBooks: List<RoadBook>) {
        // Page 1 replaces everything, including any placeholder, and later pages append.
        if (mPageNo == 1) {
            mDataList.clear()
        }
        mDataList.addAll(roadBooks)
        mAdapter.notifyDataSetChanged()
    }

    private fun showEmptyView() {
        // Each placeholder method swaps the whole list for a single EmptyRoadBook of its type.
        mDataList.clear()
        mDataList.add(EmptyRoadBook(EmptyType.EMPTY))
        mAdapter.notifyDataSetChanged()
    }

    private fun showLoadingView() {
        mDataList.clear()
        mDataList.add(EmptyRoadBook(EmptyType.LOADING))
        mAdapter.notifyDataSetChanged()
    }

    private fun showLocationDeny() {
        mDataList.clear()
        mDataList.add(EmptyRoadBook(EmptyType.LOCATION_DENY))
        mAdapter.notifyDataSetChanged()

    }

    private fun showNothing() {
        mDataList.clear()
        mDataList.add(EmptyRoadBook(EmptyType.NOTHING))
        mAdapter.notifyDataSetChanged()
    }

    override fun initData() {
        // The client must exist before checkPermission, because the granted path uses it right
        // away.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        checkPermission()
    }

    override fun initEvent() {
        // Rebinds every row when the unit setting changes.
        onEvent(UpdateUnitEvent::class) {
            mAdapter.notifyDataSetChanged()
        }
        mBinding.tvSearchRoadBook.setOnClickListener(
            debounce(500L) { v ->
                if (isLocationSucceed()) {
                    SearchRoadBookActivity.startActivity(requireActivity(), mLon, mLat)
                }
            }
        )
        mBinding.tvMyRoadBook.setOnClickListener(
            debounce(500L) { v ->
                if (isLocationSucceed()) {
                    // Like search, this waits for a stored position.
                    MyRoadBookActivity.startActivity(requireActivity(), mLon, mLat)
                }
            }
        )
        mBinding.ibAddRoadBook.setOnClickListener(
            debounce(500L) { v ->
                RoadBookActivity.startActivity(requireActivity(), mLon, mLat)
            }
        )
        // A null value means the request failed; a non-null value carries one page of records.
        mViewModel.roadBookPageInfo.observe(
            this,
            {
                hideCyclingLoadingDialog()
                if (null != it) {
                    // No more data when the last page has been reached. For example, pages 3 and
                    // current 3 turns load-more off.
                    hideRefreshView(true, it.pages == it.current)
                    // An empty later page leaves the loaded road books in place.
                    if (it.records.isEmpty() && mPageNo == 1) {
                        showEmptyView()
                    } else {
                        showDataList(it.records)
                    }
                } else {
                    // A failed first page shows the empty placeholder; a failed later page keeps
                    // what is already listed.
                    if (mPageNo == 1) {
                        showEmptyView()
                    }
                    hideRefreshView(false, false)
                    // Stepping back means the next load-more asks for the same page again. For
                    // example, if page 3 fails, mPageNo becomes 2, and the next swipe requests 3.
                    if (mPageNo >= 2) {
                        mPageNo -= 1
                    }
                }
            }
        )
    }

    override fun initView(rootView: View) {
        initAdapter()
        initRecyclerView()
        initRefreshView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the unit-change subscription made in initEvent.
        unregister(UpdateUnitEvent::class)
        // A fix still awaited would reach a screen that is gone.
        if (::locationCallback.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }


    override fun onResume() {
        super.onResume()
        LogHelper.logd(TAG, "onResume")
        // Only a return from a settings trip started here runs the permission check again;
        // ordinary resumes do nothing.
        if (mIsSetting) {
            mIsSetting = false
            checkPermission()
        }
    }
}
