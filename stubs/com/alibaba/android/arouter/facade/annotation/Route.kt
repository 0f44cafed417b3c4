// Stand-in for ARouter's @Route (com.alibaba:arouter-annotation). The real router finds routes in tables that its
// annotation processor writes and by scanning an APK's dex files; this stand-in reads the annotation at run time.
package com.alibaba.android.arouter.facade.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Route(val path: String)
