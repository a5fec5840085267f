package fleet.reporting.anonymization

import fleet.dock.bootstrap.UserHome
import fleet.dock.impl.getConfigDirectoryPath
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Keeps one id of this device per purpose, generated on first use and stored in the dock's config
 * directory.
 */
object DeviceIdManager {
  interface DeviceIdToken

  /**
   * Synchronized serializes callers in this process only; another process can still write the same
   * file.
   */
  @Synchronized
  fun getOrGenerateId(token: DeviceIdToken, purpose: String): String {
    // purpose becomes the file name under device-id.
    val file = configDirectory().resolve("device-id").resolve(purpose)
    if (Files.exists(file)) {
      // An empty or blank file counts as absent and is overwritten with a fresh id.
      Files.readString(file).trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    val id = UUID.randomUUID().toString()
    Files.createDirectories(file.parent)
    Files.writeString(file, id)
    return id
  }

  private fun configDirectory(): Path = getConfigDirectoryPath(UserHome.userHome)
}
