/*
 * Shares one image to Facebook or Instagram from an activity. The bitmap overload writes the image
 * as a JPEG into the app cache, then hands the path to the path overload, which checks that the
 * file exists and dispatches by platform. Facebook gets the decoded bitmap through the SDK share
 * dialog, and Instagram gets a FileProvider content URI in a send intent. Singleton state holds
 * the FileProvider authority, which init must set before any Instagram share, and the failure
 * callback from the last bitmap share.
 */
package com.oblebex.libloginshare

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.oblebex.libloginshare.constants.SharePlatform
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import java.io.File
import java.io.FileOutputStream

object ShareSDKHelper {
    /**
     * Passed to ShareCallback.onFail when no activity accepts the Instagram send intent.
     */
    const val CODE_INSTAGRAM_NOT_INSTALLED = 1
    private val TAG = ShareSDKHelper::class.java.simpleName
    /**
     * Only the bitmap overload replaces this, so a direct call to the path overload uses the
     * callback from the previous bitmap share, or none.
     */
    private var mShareCallback: ShareCallback? = null
    private lateinit var authority:String
    fun shareImage(
        activity: AppCompatActivity,
        sharePlatform: SharePlatform,
        bitmap: Bitmap,
        callback: ShareCallback? = null
    ) {
        mShareCallback = callback
        // Because the name is fixed, each share overwrites the previous image instead of adding
        // files to the cache.
        val imageFile = File(activity.cacheDir, "share.jpg")
        if (imageFile.exists()) {
            imageFile.delete()
        }
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
            // an image that could not be written is not shared
            return
        } finally {
            // Runs on the early return as well, so the stream is closed whether or not compression
            // succeeded.
            fileOutputStream?.apply {
                flush()
                close()
            }
        }
        shareImage(activity, sharePlatform, imageFile.absolutePath)
    }


    fun shareImage(activity: AppCompatActivity, sharePlatform: SharePlatform, imagePath: String) {
        val f = File(imagePath)
        // A missing file ends the share silently, and no callback is made.
        if (!f.exists()) {
            return
        }
        when (sharePlatform) {
            SharePlatform.facebook -> shareFacebook(activity, imagePath)
            SharePlatform.instagram -> shareInstagram(activity, imagePath)
            else -> {}
        }
    }

    private fun shareFacebook(activity: Activity, imagePath: String) {
        val bitmap = BitmapFactory.decodeFile(imagePath)
        val photo: SharePhoto = SharePhoto.Builder().setBitmap(bitmap).build()
        val content = SharePhotoContent.Builder().addPhoto(photo).build()
        val shareDialog = ShareDialog(activity)
        // If the SDK reports that photo content can't be shown, nothing happens and no callback
        // fires.
        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            shareDialog.show(content)
        }

    }

    private fun shareInstagram(activity: AppCompatActivity, imagePath: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        val media = File(imagePath)
        // Throws if init has not set authority, and throws IllegalArgumentException unless the
        // authority and the file's cache location match a FileProvider configured for the app.
        val uri: Uri = FileProvider.getUriForFile(activity.applicationContext, authority, media)
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.setPackage("com.instagram.android")
        try {
            activity.startActivity(share)
        } catch (e: Exception) {
            mShareCallback?.onFail(CODE_INSTAGRAM_NOT_INSTALLED)
        }

    }

    interface ShareCallback {
        fun onFail(errorCode: Int)
    }

    fun init(authority:String){
        this.authority = authority
    }

}
