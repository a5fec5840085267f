package fleet.rpc.relay.jwt

/**
 * The thumbprint that names a lobby session.
 */
data class JWKThumbprint(val value: String)
