/*
 * Produces random string identifiers, and each thread gets its own SecureRandom.
 */
package fleet.dock.impl

import java.math.BigInteger
import java.security.SecureRandom

private val rnd = object : ThreadLocal<SecureRandom>() {
  override fun initialValue(): SecureRandom = SecureRandom()
}

private const val len = 20
private const val radix = 32

/**
 * Renders a random non-negative 128-bit number in base 32, drops its first digit and keeps at most
 * 20 characters.
 */
fun randomId(): String = BigInteger(128, rnd.get()).toString(radix).drop(1).take(len)
