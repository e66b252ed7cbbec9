package com.fentato.phone.presentation

/**
 * Rutas de navegación centralizadas.
 */
object Routes {
    // Autenticación
    const val LOGIN = "login"
    const val REGISTER = "register"

    // Principal
    const val HOME = "home"
    const val PROFILE = "profile"

    // Chat
    const val CHATS = "chats"
    /**
     * Pattern with a {conversationId} argument; chat() must keep the same "chat/" prefix, e.g.
     * chat("abc") gives "chat/abc".
     */
    const val CHAT = "chat/{conversationId}"
    const val NEW_CHAT = "new_chat"

    // Dispositivos
    const val DEVICES = "devices"

    /** Marcador (pestaña de la barra inferior). */
    const val DIALER = "dialer"

    // Sin conexión
    const val OFFLINE = "offline"

    /** Construye la ruta del chat con un ID concreto. */
    fun chat(conversationId: String) = "chat/$conversationId"

    /** Rutas que tienen la barra inferior visible. */
    val TAB_ROUTES = setOf(HOME, DIALER, CHATS, DEVICES)
}
