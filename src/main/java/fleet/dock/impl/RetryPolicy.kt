/*
 * Describes how many times to retry, optionally pausing between attempts.
 */
package fleet.dock.impl

import kotlin.time.Duration

/**
 * The private constructor limits policies to the two nested kinds.
 */
internal sealed class RetryPolicy private constructor(val times: Int) {
  class NoDelay(times: Int) : RetryPolicy(times)
  class WithDelay(times: Int, val delay: Duration) : RetryPolicy(times)
}
