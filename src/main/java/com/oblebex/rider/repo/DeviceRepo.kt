/*
 * Turns the backend's suspend Retrofit calls into callback calls for the screens. call launches
 * each request in the screen's lifecycleScope, or in a MainScope owned by this repo when no screen
 * is given. It runs the request through ApiClient.request and rewraps the returned data in a
 * successful BaseResponse, and every failure reaches onFail as a CustomException. Uploads stream
 * the file through progressBody, which reports the percent sent on the main scope. Downloads copy
 * the response body to disk on the IO dispatcher. The firmware and beta calls are plain suspend
 * functions for callers that run their own coroutine.
 */
package com.oblebex.rider.repo

import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.entity.FirmwareVersion
import com.oblebex.rider.entity.FitSyncRecord
import com.oblebex.rider.entity.Record
import com.oblebex.rider.entity.RoadBookPageInfo
import com.oblebex.rider.repo.network.ApiClient
import com.oblebex.rider.repo.network.BaseResponse
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.repo.network.DeviceApi
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.repo.network.api.entity.RoadBookPageReq
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.functions.Function
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.File

/**
 * The device operations on the backend. Each call runs in the given screen's lifecycle (or the app's) and answers
 * on the main thread: the whole response on success, a [CustomException] on failure.
 */
class DeviceRepo {
    private val appScope = MainScope()
    /**
     * A getter, so each use asks ApiClient for a service built on the current base URL.
     */
    private val api: DeviceApi get() = ApiClient.create(DeviceApi::class.java)

    private fun <T> call(
        lifecycle: RxAppCompatActivity?,
        onSuccess: (BaseResponse<T>) -> Unit,
        onFail: (CustomException) -> Unit,
        request: suspend () -> BaseResponse<T>,
    ) {
        (lifecycle?.lifecycleScope ?: appScope).launch {
            // The response handed on is rebuilt from the data alone, with code SUCCESS and an
            // empty message; ApiClient.request has already thrown for any other code.
            val result = runCatching { BaseResponse(ApiClient.SUCCESS, "", ApiClient.request(request)) }
            result.onSuccess(onSuccess)
            // Any other exception, such as a parse error, is wrapped with no code and its message.
            result.onFailure { onFail(it as? CustomException ?: CustomException(null, it.message ?: "")) }
        }
    }

    fun getSyncRecordList(
        lifecycle: RxAppCompatActivity?,
        deviceSn: String,
        fileNames: List<String>,
        onSuccess: (BaseResponse<List<FitSyncRecord>>) -> Unit,
        onFail: (CustomException) -> Unit,
    ) = call(lifecycle, onSuccess, onFail) { api.syncRecordList(mapOf("deviceSn" to deviceSn, "fileNames" to fileNames)) }

    fun syncRecordFile(
        type: Int,
        lifecycle: RxAppCompatActivity?,
        deviceName: String,
        deviceTypeName: String?,
        filePath: String,
        onSuccess: (BaseResponse<Record>) -> Unit,
        onFail: (CustomException) -> Unit,
        onProgress: (Int) -> Unit,
    ) = call(lifecycle, onSuccess, onFail) {
        val file = File(filePath)
        // The server is given the file's name, not its path.
        api.uploadFit(type, deviceName, deviceTypeName, file.name, progressBody(file, onProgress))
    }

    fun syncErrorFitFile(
        deviceName: String,
        filePath: String,
        onSuccess: (BaseResponse<Record>) -> Unit,
        onFail: (CustomException) -> Unit,
        onProgress: (Int) -> Unit,
    ) = call(null, onSuccess, onFail) {
        val file = File(filePath)
        api.uploadErrorFit(deviceName, file.name, progressBody(file, onProgress))
    }

    fun getGNSSInfo(
        lifecycle: RxAppCompatActivity?,
        type: String,
        deviceName: String,
        onSuccess: (BaseResponse<GetGNSSInfoResp>) -> Unit,
        onFail: (CustomException) -> Unit,
    ) = call(lifecycle, onSuccess, onFail) { api.gnssInfo(mapOf("type" to type, "deviceName" to deviceName)) }

    fun saveGNSSInfo(
        lifecycle: RxAppCompatActivity?,
        type: String,
        deviceName: String,
        onSuccess: (BaseResponse<GetGNSSInfoResp>) -> Unit,
        onFail: (CustomException) -> Unit,
    ) = call(lifecycle, onSuccess, onFail) { api.saveGnssInfo(mapOf("type" to type, "deviceName" to deviceName)) }

    /** Fetches [url] (relative to the backend, or absolute) into [savePath]. */
    fun downloadFitFile(
        lifecycle: RxAppCompatActivity?,
        url: String,
        savePath: String,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit,
    ) {
        (lifecycle?.lifecycleScope ?: appScope).launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Missing parent folders are created. A file already at savePath is truncated
                    // and overwritten.
                    val file = File(savePath).apply { parentFile?.mkdirs() }
                    // use closes both the response body and the output stream, even when copying
                    // fails. The body is copied as a stream rather than read into memory first.
                    api.download(url).use { body -> file.outputStream().use { body.byteStream().copyTo(it) } }
                    file
                }
            }.onSuccess(onSuccess).onFailure(onFail)
        }
    }

    fun getHotRoadBookList(
        lifecycle: RxAppCompatActivity?,
        lat: Double,
        lon: Double,
        pageNo: Int,
        pageSize: Int,
        onSuccess: Function<BaseResponse<RoadBookPageInfo>, Unit>,
        onFail: (CustomException) -> Unit,
    ) = call(lifecycle, onSuccess::apply, onFail) { api.hotRoadBooks(RoadBookPageReq(lat, lon, pageNo, pageSize)) }

    suspend fun getLatestFirmware(deviceType: String, hardwareVersion: String): FirmwareVersion? =
        ApiClient.request { api.latestFirmware(mapOf("deviceType" to deviceType, "hardwareVersion" to hardwareVersion)) }

    suspend fun getBetaGroup(deviceName: String): Int =
        ApiClient.request { api.betaGroup(mapOf("deviceName" to deviceName)) }?.groupType ?: 0

    suspend fun getBetaFirmwareList(groupType: Int): List<FirmwareVersion> =
        ApiClient.request { api.betaFirmware(mapOf("groupType" to groupType)) }.orEmpty()

    /** The file as a request body that reports the percent sent. */
    private fun progressBody(file: File, onProgress: (Int) -> Unit) = object : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()

        override fun contentLength() = file.length()

        override fun writeTo(sink: BufferedSink) {
            var sent = 0L
            file.source().use { source ->
                while (true) {
                    // Reads at most 8192 bytes straight into the sink's buffer, then flushes them
                    // before counting progress.
                    val read = source.read(sink.buffer, 8192)
                    if (read == -1L) break
                    sent += read
                    sink.flush()
                    // Example: after 1.5 MB of a 3 MB file, sent * 100 / length gives 50. An empty
                    // file ends at its first read, so no percent is posted for it.
                    val percent = (sent * 100 / contentLength().coerceAtLeast(1)).toInt()
                    // Each percent is posted as its own main-thread coroutine, so onProgress may
                    // see the same value many times and runs after writeTo has moved on.
                    appScope.launch { onProgress(percent) }
                }
            }
        }
    }
}
