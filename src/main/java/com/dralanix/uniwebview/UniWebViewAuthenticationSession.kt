package com.dralanix.uniwebview

/**
 * An authentication session that the host opens and keeps in [AuthenticationSessionManager] by
 * name; the package calls none of its members.
 */
class UniWebViewAuthenticationSession
