/*
 * Platforms that the share helper can send an image to.
 */
package com.oblebex.libloginshare.constants

enum class SharePlatform {
    facebook , instagram
}
