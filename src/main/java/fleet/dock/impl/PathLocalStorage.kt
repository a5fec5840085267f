/*
 * Keeps byte values as JSON files under a root directory, mapping dotted keys to nested
 * subdirectories. get reads the versioned file and falls back to a flat name at the root. put
 * creates missing parents and writes while holding a file lock. remove reads the file, then
 * deletes it. Failures are logged or swallowed, not thrown.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.tracing.span
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.createParentDirectories

internal class PathLocalStorage(private val path: Path) : LocalStorage {
  override fun get(key: LocalStorageKey): ByteBuffer? {
    return span("localStorage.get") {
      runCatching { ByteBuffer.wrap(Files.readAllBytes(keyToPath(key))) }
        .recoverCatching {
          // The fallback is flat at the root: key a.b with version 0 reads a.b.json, and version 2
          // reads a.b.2.json.
          val name = if (key.version == "0") {
            "${key.key}.json"
          }
          else {
            "${key.key}.${key.version}.json"
          }
          ByteBuffer.wrap(Files.readAllBytes(path.resolve(name)))
        }
        .onFailure {
          // A missing file is the normal absent case and quietly yields null; any other error is
          // logged.
          when (it) {
            is NoSuchFileException -> {
              // ignore
            }
            else -> LocalStorageInDirectory.logger.apply { warn { "Can't read value by key $key due to $it" } }
          }
        }
        .getOrNull()
    }
  }

  override fun put(key: LocalStorageKey, value: ByteBuffer) {
    span("localStorage.put") {
      val file = keyToPath(key)
      try {
        if (!Files.exists(file)) {
          // createParentDirectories returns the same path, so createFile runs only after the
          // directories exist.
          Files.createFile(file.createParentDirectories())
        }
        writeFile(file, value)
      }
      catch (e: Exception) {
        LocalStorageInDirectory.logger.apply {
          warn(e) {
            "Can't put value by key $key"
          }
        }
      }
    }
  }

  fun writeFile(path: Path, content: ByteBuffer) {
    // TRUNCATE_EXISTING clears old bytes first; the lock is released when use closes the channel.
    FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
      channel.lock()
      channel.write(content, 0)
    }
  }

  override fun remove(key: LocalStorageKey): ByteBuffer? {
    val file = keyToPath(key)
    val result = runCatching {
      ByteBuffer.wrap(Files.readAllBytes(file))
    }
    runCatching { Files.deleteIfExists(file) }
    return result.getOrNull()
  }

  private fun keyToPath(key: LocalStorageKey): Path {
    val components = key.key.split('.')
    var accumulator = path
    for (part in components.dropLast(1)) {
      accumulator = accumulator.resolve(part)
    }
    // For example, key a.b.c with version 1 resolves to root/a/b/c.1.json.
    return accumulator.resolve("${components.last()}.${key.version}.json")
  }
}
