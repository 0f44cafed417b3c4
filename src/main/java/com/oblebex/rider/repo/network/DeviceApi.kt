package com.oblebex.rider.repo.network

import com.oblebex.rider.data.remote.model.BetaGroupRsp
import com.oblebex.rider.entity.FirmwareVersion
import com.oblebex.rider.entity.FitSyncRecord
import com.oblebex.rider.entity.Record
import com.oblebex.rider.entity.RoadBookPageInfo
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.repo.network.api.entity.RoadBookPageReq
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The backend's device operations: ride files, satellite data, firmware releases, road books and file downloads.
 */
interface DeviceApi {
    /** {deviceSn, fileNames}: the server's state of each named ride file of that device. */
    @POST("device/fit/records")
    suspend fun syncRecordList(@Body body: Map<String, @JvmSuppressWildcards Any>): BaseResponse<List<FitSyncRecord>>

    /** A ride file (the body) to keep as a ride; type 1 bike computer, 2 power meter. */
    @POST("device/fit/upload")
    suspend fun uploadFit(
        @Query("type") type: Int,
        @Query("deviceName") deviceName: String,
        @Query("deviceTypeName") deviceTypeName: String?,
        @Query("fileName") fileName: String,
        @Body file: RequestBody,
    ): BaseResponse<Record>

    /** A ride file that arrived incomplete, kept for inspection. */
    @POST("device/fit/error-upload")
    suspend fun uploadErrorFit(
        @Query("deviceName") deviceName: String,
        @Query("fileName") fileName: String,
        @Body file: RequestBody,
    ): BaseResponse<Record>

    /** {type, deviceName}: the satellite data for that device. */
    @POST("device/gnss/info")
    suspend fun gnssInfo(@Body body: Map<String, String>): BaseResponse<GetGNSSInfoResp>

    /** {type, deviceName}: the device now has the current satellite data. */
    @POST("device/gnss/save")
    suspend fun saveGnssInfo(@Body body: Map<String, String>): BaseResponse<GetGNSSInfoResp>

    /** {deviceType, hardwareVersion}: the newest firmware for that kind of device. */
    @POST("device/firmware/latest")
    suspend fun latestFirmware(@Body body: Map<String, String>): BaseResponse<FirmwareVersion>

    /** {deviceName}: the beta channel the device is in (0 for none). */
    @POST("device/beta/group")
    suspend fun betaGroup(@Body body: Map<String, String>): BaseResponse<BetaGroupRsp>

    /** {groupType}: the firmware releases of a beta channel. */
    @POST("device/firmware/beta")
    suspend fun betaFirmware(@Body body: Map<String, @JvmSuppressWildcards Any>): BaseResponse<List<FirmwareVersion>>

    /** The road books nearest the position first, one page of them (name, when given, narrows them down). */
    @POST("roadbook/hot")
    suspend fun hotRoadBooks(@Body body: RoadBookPageReq): BaseResponse<RoadBookPageInfo>

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}
