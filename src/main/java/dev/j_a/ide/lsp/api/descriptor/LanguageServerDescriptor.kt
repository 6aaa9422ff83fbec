package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Paths

/**
 * What the library's caller hands in: how to start a language server ([commandLine], spoken to over its standard
 * input and output through [serverInterface]), which files it serves (their extensions, with the language id of
 * each), its settings, and how the client behaves towards it.
 */
open class LanguageServerDescriptor<T : LanguageServer>(
    val id: String,
    val serverInterface: Class<T>,
    val commandLine: List<String>,
    private val languageIds: Map<String, String>,
    settings: JsonObject = JsonObject(),
) {
    open val serverSupport = ServerSupport(Logger.getInstance("#lsp.$id"))
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolders()
    open val clientConfiguration = ClientConfiguration(settings)

    fun isSupported(file: VirtualFile) = file.extension in languageIds

    fun languageId(file: VirtualFile) = languageIds.getValue(file.extension!!)
}

class ServerSupport(val logger: Logger)

/** The folders the server works in: by default the project's folder. */
open class WorkspaceFolders {
    open fun findWorkspaceFolders(project: Project): List<IdeWorkspaceFolder> =
        listOfNotNull(
            VirtualFileManager.getInstance().findFileByNioPath(Paths.get(project.basePath))?.let(::IdeWorkspaceFolder),
        )
}

class IdeWorkspaceFolder(val file: VirtualFile) {
    fun toLspFolder() = WorkspaceFolder(DocumentUri.of(file).uri, file.name)
}

/** Answers `workspace/configuration`: the value at an item's dotted section of the settings, or JSON null. */
open class ClientConfiguration(private val settings: JsonObject) {
    open fun getConfigurationValue(item: ConfigurationItem): Any {
        var value: JsonElement = settings
        for (key in item.section.orEmpty().split('.').filter(String::isNotEmpty)) {
            value = (value as? JsonObject)?.get(key) ?: return JsonNull.INSTANCE
        }
        return value
    }
}
