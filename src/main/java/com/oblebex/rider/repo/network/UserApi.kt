package com.oblebex.rider.repo.network

import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.entity.UserToken
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The backend's account operations. Bodies are JSON objects of the named fields.
 */
interface UserApi {
    /** {account, password} */
    @POST("user/login")
    suspend fun login(@Body body: Map<String, String>): BaseResponse<UserToken>

    /** {type, token}: a third-party sign-in; the token is empty while the account has no e-mail. */
    @POST("user/third/login")
    suspend fun thirdLogin(@Body body: Map<String, String>): BaseResponse<UserToken>

    /** {email, type}: mails a verification code for that purpose (an [com.oblebex.rider.login.activity.EmailVerifyType] name). */
    @POST("user/code/send")
    suspend fun sendCode(@Body body: Map<String, String>): BaseResponse<Any>

    /** {email, type, code}: checks a code and answers a ticket (uuid) for the next step. */
    @POST("user/code/verify")
    suspend fun verifyCode(@Body body: Map<String, String>): BaseResponse<String>

    /** {email, code, password}: creates an account. */
    @POST("user/register")
    suspend fun register(@Body body: Map<String, String>): BaseResponse<Any>

    /** {email, code, password}: sets a new password. */
    @POST("user/password/reset")
    suspend fun resetPassword(@Body body: Map<String, String>): BaseResponse<Any>

    /** {uuid, email, password}: creates an account with a verified e-mail and signs it in. */
    @POST("user/email/register")
    suspend fun emailRegister(@Body body: Map<String, String>): BaseResponse<UserToken>

    /** {uuid, email, password}: sets a new password with a verified e-mail. */
    @POST("user/email/password")
    suspend fun emailPassword(@Body body: Map<String, String>): BaseResponse<Any>

    /** {email}: mails a code to a new address for the signed-in account. */
    @POST("user/email/bind/code")
    suspend fun sendBindEmailCode(@Body body: Map<String, String>): BaseResponse<Any>

    /** {email, code, uuid}: moves the signed-in account to a new e-mail. */
    @POST("user/email/reset")
    suspend fun resetEmail(@Body body: Map<String, String>): BaseResponse<Any>

    /** {email, code, token, type}: gives a third-party account its e-mail and signs it in. */
    @POST("user/email/first-bind")
    suspend fun firstBindEmail(@Body body: Map<String, String>): BaseResponse<UserToken>

    /** {type, token}: links a third-party account to the signed-in account. */
    @POST("user/third/bind")
    suspend fun bindThird(@Body body: Map<String, String>): BaseResponse<Any>

    /** {type}: unlinks a third-party account. */
    @POST("user/third/unbind")
    suspend fun unbindThird(@Body body: Map<String, String>): BaseResponse<Any>

    @GET("user/info")
    suspend fun userInfo(): BaseResponse<UserInfo>

    /** The profile fields to keep (sex, height, weight, ftp, mhr, birthday, modifyType). */
    @POST("user/info/update")
    suspend fun updateUserInfo(@Body info: UserInfo): BaseResponse<Any>
}
