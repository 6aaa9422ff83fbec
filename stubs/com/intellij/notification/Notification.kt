// Stand-in for the IntelliJ Platform's notifications: a notification prints one line.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(title, content, type)
}

class Notification(val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) = println("[notification $type] $title: $content")
}
