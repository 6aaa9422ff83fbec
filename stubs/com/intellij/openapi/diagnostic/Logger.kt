// Stand-in for the IntelliJ Platform's logger: writes to standard error, debug only where enabled.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
    /**
     * In this stub, debug output depends only on the idea.log.debug system property, not on the
     * platform's per-category log settings.
     */
    open val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("idea.log.debug")

    open fun debug(message: String) {
        if (isDebugEnabled) log("DEBUG", message, null)
    }

    open fun info(message: String) = log("INFO", message, null)

    open fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    open fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(category)

        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger("#" + cls.name)
    }
}
