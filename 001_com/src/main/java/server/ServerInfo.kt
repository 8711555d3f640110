package server

import java.io.Serializable

/**
 * The platform servers of one server type.
 */
data class ServerInfo(
    val serverType: String,
    val infoDeskUrl: String,
    val sessionUrl: String,
    val openApiUrl: String,
) : Serializable
