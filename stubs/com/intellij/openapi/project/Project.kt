// Stand-in for the IntelliJ Platform's project: a folder, its message bus and its services.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus

class Project(val basePath: String) {
    val messageBus = MessageBus()

    private val services = HashMap<Class<*>, Any>()

    /** A project service is a class with a constructor that takes the project, created on first use. */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(
            services.getOrPut(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) },
        )
    }
}

/** Marks what works while indexes are built; there is no indexing here. */
interface DumbAware
