/*
 * Shares an image to Facebook or Instagram from an activity. The Bitmap overload writes a
 * maximum-quality JPEG to share.jpg in the cache directory and then calls the path overload. That
 * overload checks the file exists and picks a platform. Facebook gets a decoded bitmap in a
 * ShareDialog; Instagram gets an ACTION_SEND intent with a FileProvider URI.
 */
package com.oblebex.rider.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.facebook.share.model.SharePhoto
import com.oblebex.libloginshare.constants.SharePlatform
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import java.io.File
import java.io.FileOutputStream

/**
 * 分享
 */
object ShareSDKHelper {
    private const val TAG = "ShareSDKHelper"

    const val CODE_INSTAGRAM_NOT_INSTALLED = 1

    /**
     * Set by init; reading it before init throws UninitializedPropertyAccessException inside
     * shareInstagram.
     */
    private lateinit var authority: String

    /**
     * 分享图片
     * @param activity activity
     * @param sharePlatform facebook or instagram
     * @param bitmap bitmap
     * @param shareCallback 分享结果回调
     */
    fun shareImage(
        activity: AppCompatActivity, sharePlatform: SharePlatform, bitmap: Bitmap,
        shareCallback: ShareCallback? = null
    ) {
        // Stored first so a later Instagram failure can reach this caller; passing null clears a
        // callback left by an earlier call.
        mShareCallback = shareCallback

        //创建一个文件
        val file = File(activity.cacheDir, "share.jpg")
        if (file.exists()) {
            file.delete()
        }

        var outputStream: FileOutputStream? = null

        // If the FileOutputStream constructor throws, outputStream stays null and finally skips
        // flush and close; finally still runs after the return in catch.
        try {
            outputStream = FileOutputStream(file)
            //将bitmap压缩成JPEG格式,100表示最高质量,并将数据写入到输出流中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
            // an image that could not be written is not shared
            return
        } finally {
            //关闭流
            outputStream?.flush()
            outputStream?.close()
        }

        //分享
        shareImage(activity, sharePlatform, file.absolutePath)
    }

    /**
     * 分享图片
     * @param activity activity
     * @param sharePlatform facebook or instagram
     * @param imagePath 图片文件路径
     */
    fun shareImage(activity: AppCompatActivity, sharePlatform: SharePlatform, imagePath: String) {
        val file = File(imagePath)
        // A missing file ends the call with no callback. This overload never sets mShareCallback,
        // so it keeps whatever the last Bitmap call stored.
        if (!file.exists()) {
            "imagePath=$imagePath not exist"
            return
        }

        when (sharePlatform) {
            SharePlatform.facebook -> shareFacebook(activity, imagePath)

            SharePlatform.instagram -> shareInstagram(activity, imagePath)
        }
    }

    private fun shareFacebook(activity: Activity, imagePath: String) {
        val bitmap = BitmapFactory.decodeFile(imagePath)

        val photo = SharePhoto.Builder().setBitmap(bitmap).build()

        val content = SharePhotoContent.Builder().addPhoto(photo).build()
        val shareAPI = ShareDialog(activity)

        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            shareAPI.show(content)
        }
    }

    //启动到Instagram进行分享
    private fun shareInstagram(activity: AppCompatActivity, imagePath: String) {
        "imagePath=$imagePath"

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        val imageFile = File(imagePath)

        // Needs authority from init and throws IllegalArgumentException for a file outside the
        // provider's configured paths; being outside the try, that never reaches onFail.
        val imageUri = FileProvider.getUriForFile(activity.applicationContext, authority, imageFile)
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        // Pinning the package makes startActivity throw ActivityNotFoundException when Instagram
        // is absent, and the catch turns that into CODE_INSTAGRAM_NOT_INSTALLED.
        intent.setPackage("com.instagram.android")
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            "share fail:${Log.getStackTraceString(e)}"

            if (mShareCallback != null) {
                mShareCallback?.onFail(CODE_INSTAGRAM_NOT_INSTALLED)
            }
        }
    }

    /**
     * 初始化
     *
     * @param authority fileProvider authority
     */
    fun init(authority: String) {
        this.authority = authority
    }

    /**
     * One slot shared by every call; the latest shareImage(Bitmap) call decides which callback a
     * later Instagram failure reaches.
     */
    private var mShareCallback: ShareCallback? = null

    interface ShareCallback {
        /**
         * 分享失败回调
         * @param code  error code
         */
        fun onFail(code: Int)
    }
}
