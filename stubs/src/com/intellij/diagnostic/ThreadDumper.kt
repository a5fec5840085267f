// Stand-in for the thread dumper of another product's platform, which is not published where this
// build can fetch it: it dumps the threads of this JVM with the JDK's own management API.
package com.intellij.diagnostic

import java.lang.management.ManagementFactory

object ThreadDumper {
  @JvmStatic
  fun dumpThreadsToString(): String = buildString {
    val threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)
    for (info in threads) {
      append('"').append(info.threadName).append("\" #").append(info.threadId)
      if (info.isDaemon) append(" daemon")
      append(" prio=").append(info.priority).append(' ').append(info.threadState).append('\n')
      info.lockName?.let { append("    waiting on ").append(it).append('\n') }
      for (frame in info.stackTrace) {
        append("\tat ").append(frame).append('\n')
      }
      append('\n')
    }
  }
}
