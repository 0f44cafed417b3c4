/*
 * Keeps a list of live activities from the lifecycle callbacks: each created activity is appended
 * and removed again when destroyed, so the list stays in creation order. The single instance sees
 * nothing until it is registered with the Application.
 */
package stack

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's started activities, in order; the top one is the newest still alive.
 */
class ActivityStackManager private constructor() : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    /**
     * Null when no activity is alive; otherwise the most recently created one still alive.
     */
    val topActivity: Activity? get() = activities.lastOrNull()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities += activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities -= activity
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private val instance = ActivityStackManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
