package cn.com.talletia.framework.data.utils

/** The caller's call stack as text, for logs. */
object TraceUtil {
    /** The [depth] frames above the caller of of(), one "class.method(file:line)" a line. */
    @JvmStatic
    fun of(depth: Int): String =
        Throwable().stackTrace.drop(1).take(depth).joinToString("\n") { it.toString() }
}
