package com.oblebex.rider.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The app's Moshi, reading Kotlin classes by reflection (no generated adapters).
 */
object MoshiHelper {
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun getMoshi(): Moshi = moshi
}
