// Stand-in for ARouter's Postcard: the target of one route, opened by navigation().
package com.alibaba.android.arouter.facade

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alibaba.android.arouter.launcher.ARouter

class Postcard(val path: String) {
    /**
     * Starts the activity that carries this route, or returns a new instance of the fragment that carries it.
     * Without an activity context the activity starts in a new task, as the real router does; a path that no
     * class carries is logged and opens nothing.
     */
    @JvmOverloads
    fun navigation(context: Context? = null): Any? {
        val target = ARouter.getInstance().find(path) ?: return null.also { Log.w("ARouter", "There's no route matched: $path") }
        if (!Activity::class.java.isAssignableFrom(target)) {
            return target.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        }
        val from = context ?: ARouter.getInstance().context
        val intent = Intent(from, target)
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
        return null
    }
}
