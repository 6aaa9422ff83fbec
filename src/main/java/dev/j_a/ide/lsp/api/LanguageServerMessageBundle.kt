/*
 * Formats user-facing text: the key is looked up in the messages bundle, then MessageFormat fills
 * its {0}-style placeholders from params. An unknown key throws MissingResourceException.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerMessageBundle")

    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
