package com.oblebex.rider.repo.network

/**
 * A failure the backend reported (its code and message), or a request that could not reach it (no code).
 */
class CustomException(val errorCode: String?, val errorMessage: String) : Exception(errorMessage)
