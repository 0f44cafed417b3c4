package com.oblebex.rider.repo.network

/**
 * The envelope of every backend answer: code "0" with data on success, else the error code and message.
 */
data class BaseResponse<T>(val code: String, val msg: String?, val data: T?)
