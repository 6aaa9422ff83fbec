// Stand-in for the IntelliJ Platform's virtual file system: real files on disk, one VirtualFile each, whose changes
// made through it are published to BulkFileListener subscribers of the application's message bus.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(path: Path) {
    @Volatile
    var path: Path = path
        private set

    val name: String get() = path.fileName.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val url: String get() = path.toUri().toString()
    val isDirectory: Boolean get() = Files.isDirectory(path)
    val isWritable: Boolean get() = Files.isWritable(path)

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(path)

    fun setBinaryContent(content: ByteArray) {
        Files.write(path, content)
        publish(VFileContentChangeEvent(path.toString()))
    }

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        val child = Files.createFile(path.resolve(name))
        publish(VFileCreateEvent(child.toString()))
        return VirtualFileManager.getInstance().findFileByNioPath(child)!!
    }

    /**
     * A rename or a move is published here as a delete of the old path and a create of the new
     * one, while the IntelliJ Platform publishes a VFilePropertyChangeEvent for a rename and a
     * VFileMoveEvent for a move.
     */
    fun rename(requestor: Any?, newName: String) = moveTo(path.resolveSibling(newName))

    fun move(requestor: Any?, newParent: VirtualFile) = moveTo(newParent.path.resolve(name))

    fun delete(requestor: Any?) {
        Files.delete(path)
        VirtualFileManager.getInstance().forget(path)
        publish(VFileDeleteEvent(path.toString()))
    }

    private fun moveTo(target: Path) {
        val old = path
        Files.move(old, target)
        path = VirtualFileManager.getInstance().moved(old, target, this)
        publish(VFileDeleteEvent(old.toString()), VFileCreateEvent(path.toString()))
    }

    /**
     * Only the after-call is made and no write action is checked, unlike the IntelliJ Platform,
     * which also calls BulkFileListener.before and asserts write access for these changes.
     */
    private fun publish(vararg events: VFileEvent) =
        ApplicationManager.getApplication()
            .messageBus
            .syncPublisher(VirtualFileManager.VFS_CHANGES)
            .after(events.toList())

    override fun toString() = path.toString()
}

class VirtualFileManager {
    private val files = ConcurrentHashMap<Path, VirtualFile>()

    fun findFileByNioPath(path: Path): VirtualFile? {
        val normalized = path.toAbsolutePath().normalize()
        return if (Files.exists(normalized)) files.computeIfAbsent(normalized, ::VirtualFile) else null
    }

    fun findFileByUrl(url: String): VirtualFile? =
        runCatching { Paths.get(URI(url)) }.getOrNull()?.let(::findFileByNioPath)

    internal fun forget(path: Path) = files.remove(path)

    internal fun moved(old: Path, target: Path, file: VirtualFile): Path {
        val normalized = target.toAbsolutePath().normalize()
        files.remove(old)
        files[normalized] = file
        return normalized
    }

    companion object {
        @JvmField
        val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)

        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface BulkFileListener {
    fun after(events: List<VFileEvent>) {}
}

/** A change of the file at [path]; a rename or move is its old path deleted and its new one created. */
sealed class VFileEvent(val path: String)
class VFileCreateEvent(path: String) : VFileEvent(path)
class VFileContentChangeEvent(path: String) : VFileEvent(path)
class VFileDeleteEvent(path: String) : VFileEvent(path)
