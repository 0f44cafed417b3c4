/*
 * Implements IShareManager on top of the ShareSDKHelper singleton. Call init first: it stores the
 * Application and gives ShareSDKHelper a FileProvider authority, which the Instagram path needs.
 * On an Instagram failure a toast appears only for the not-installed code. Both WeChat methods
 * always throw UnsupportedOperationException.
 */
package com.oblebex.rider.share

import android.app.Application
import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.utils.ToastUtil

internal class GlobalShareManager :
    IShareManager {

    private lateinit var mApplication: Application

    override fun init(application: Application) {
        mApplication = application
        // The authority is the package name plus ".fileProvider"; it must match a provider
        // declared for the app, or FileProvider.getUriForFile throws when sharing to Instagram.
        ShareSDKHelper.init(mApplication.packageName + ".fileProvider")
    }

    override fun shareToInstagram(activity: AppCompatActivity, bitmap: Bitmap) {
        ShareSDKHelper.shareImage(
            activity,
            SharePlatform.instagram,
            bitmap,
            object : ShareSDKHelper.ShareCallback {
                override fun onFail(code: Int) {
                    if (code == ShareSDKHelper.CODE_INSTAGRAM_NOT_INSTALLED) {
                        ToastUtil.showShort(ResUtil.getString(R.string.share_instagram_not_installed))
                    }
                }
            })
    }

    override fun shareToWeChat(bitmap: Bitmap) {
        throw UnsupportedOperationException(
            "WeChat share is not support in china channel"
        )
    }

    override fun shareToWeChatMoments(bitmap: Bitmap) {
        throw UnsupportedOperationException(
            "WeChat Moments share is not support in china channel"
        )
    }
}
