package com.oblebex.rider.widget

import android.content.Context

/** The pull-to-refresh header of the road-book tab: the same animation as the other lists. */
class HomeRefreshLottieHeader(context: Context) : RefreshLottieHeader(context)
