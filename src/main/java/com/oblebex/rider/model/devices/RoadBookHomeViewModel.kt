/*
 * Loads one page of popular road books near a given position through the device repository and
 * publishes it in roadBookPageInfo. The request runs in viewModelScope. On success the page data
 * is posted, while an error callback or a thrown exception posts null, logs the failure and shows
 * a failure toast.
 */
package com.oblebex.rider.model.devices

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.oblebex.rider.R
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.RoadBookPageInfo
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import io.reactivex.functions.Function

import kotlinx.coroutines.launch

class RoadBookHomeViewModel : ViewModel() {

    companion object {
        private const val TAG = "RoadBookHomeViewModel"
    }

    private val deviceRepo: DeviceRepo = RepositoryFactory.getRepository(DeviceRepo::class.java)

    /**
     * Null is allowed because every failure path posts null, which lets observers tell a failed
     * load from a page.
     */
    var roadBookPageInfo: UnPeekLiveData<RoadBookPageInfo> = UnPeekLiveData.Builder<RoadBookPageInfo>().setAllowNullValue(true).create()

    fun getHotRoadBookList(
        activity: RxAppCompatActivity,
        lat: Double,
        lon: Double,
        pageNo: Int,
        pageSize: Int
    ) {
        viewModelScope.launch {
            try {
                deviceRepo.getHotRoadBookList(activity,lat,lon,pageNo,pageSize,Function {
                    roadBookPageInfo.value = it.data

                },{
                    LogHelper.loge(TAG,"getHotRoadBookList fail "+it.errorMessage)
                    roadBookPageInfo.value = null
                    // An empty error message falls back to the generic unknown-code string for the
                    // toast.
                    if (it.errorMessage.isEmpty()){
                        ToastUtil.showShortFail(ResUtil.getString(R.string.code_unknown))
                    }else{
                        ToastUtil.showShortFail(it.errorMessage)
                    }
                })
            }catch (e:Exception){
                // Exceptions from the repository call get the same handling as the error callback,
                // but always with the generic message.
                roadBookPageInfo.value = null
                LogHelper.loge(TAG, Log.getStackTraceString(e))
                ToastUtil.showShortFail(ResUtil.getString(R.string.code_unknown))
            }

        }
    }


}
