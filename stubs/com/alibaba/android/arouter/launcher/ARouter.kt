// Stand-in for ARouter's launcher (com.alibaba:arouter-api). Routes are the @Route paths of the activities in the
// app's manifest, and of the other classes of the app's package (fragments), found by scanning its class path.
package com.alibaba.android.arouter.launcher

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Route
import java.io.File
import java.net.JarURLConnection

class ARouter private constructor() {
    internal lateinit var context: Context

    fun build(path: String): Postcard = Postcard(path)

    internal fun find(path: String): Class<*>? = routesOf(activityClasses())[path] ?: routesOf(packageClasses())[path]

    private fun routesOf(names: Sequence<String>): Map<String, Class<*>> = names
        .mapNotNull { runCatching { Class.forName(it, false, context.classLoader) }.getOrNull() }
        .mapNotNull { cls -> cls.getAnnotation(Route::class.java)?.let { it.path to cls } }
        .toMap()

    private fun activityClasses(): Sequence<String> = context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities.orEmpty()
        .asSequence().map { it.name }

    private fun packageClasses(): Sequence<String> {
        val dir = context.packageName.replace('.', '/')
        return context.classLoader.getResources(dir).asSequence().flatMap { url ->
            val entries = if (url.protocol == "jar") {
                (url.openConnection() as JarURLConnection).jarFile.entries().asSequence().map { it.name }
                    .filter { it.startsWith("$dir/") }.toList()
            } else {
                val root = File(url.toURI())
                root.walk().filter { it.isFile }.map { "$dir/" + it.relativeTo(root).invariantSeparatorsPath }.toList()
            }
            entries.asSequence()
        }.filter { it.endsWith(".class") && '$' !in it }.map { it.removeSuffix(".class").replace('/', '.') }
    }

    companion object {
        private val instance = ARouter()

        @JvmStatic
        fun init(application: Application) {
            instance.context = application
        }

        /**
         * Gives the instance even before init, unlike ARouter, which throws until init has run;
         * here the first route lookup fails instead, because context is still unset.
         */
        @JvmStatic
        fun getInstance(): ARouter = instance
    }
}
