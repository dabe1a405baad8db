/*
 * Keeps one shared registry of UniWebViewAuthenticationSession objects keyed by name, reached
 * through the shared instance; lookups of unknown names return null, and removing an absent name
 * changes nothing.
 */
package com.dralanix.uniwebview

import java.util.HashMap

class AuthenticationSessionManager {
    private val sessions = HashMap<String, UniWebViewAuthenticationSession>()

    companion object {
        private val sharedInstance = AuthenticationSessionManager()
        val instance get() = sharedInstance
    }

    fun getUniWebViewAuthenticationSession(name: String): UniWebViewAuthenticationSession? {
        return sessions[name]
    }

    fun remove(name: String) {
        Logger.instance.debug("Removing auth session from manager: $name")
        sessions.remove(name)
    }

    fun set(session: UniWebViewAuthenticationSession, name: String) {
        Logger.instance.debug("Adding auth session to manager: $name")
        // A repeated name replaces the session stored earlier.
        sessions[name] = session
    }

}
