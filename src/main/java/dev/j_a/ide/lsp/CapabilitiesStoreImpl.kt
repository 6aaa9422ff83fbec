/*
 * Stores dynamic registrations by id: registering an id again replaces the old entry,
 * unregistering removes it, and `registrations` returns those of one method.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.ConcurrentHashMap

class CapabilitiesStoreImpl : ServerCapabilitiesStore {
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    override fun registrations(method: String) = registrations.values.filter { it.method == method }
}
