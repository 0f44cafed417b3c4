package com.oblebex.rider.ui.activity.pageconfig

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** The M5's data pages (its title). */
class M5PageConfigMenuActivity : TitleBarActivity() {
    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, M5PageConfigMenuActivity::class.java))
        }
    }
}
