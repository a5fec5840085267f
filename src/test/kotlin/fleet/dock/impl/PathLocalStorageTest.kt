/*
 * Exercises PathLocalStorage over a temporary root: the dots of a key become directories and the
 * version is appended to the file name, and a read falls back to a flat file named after the whole
 * key when the nested file is absent.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorageKey
import fleet.dock.api.getString
import fleet.dock.api.putString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PathLocalStorageTest {
  @TempDir
  lateinit var root: Path

  @Test
  fun `dotted keys nest in directories, overwrite, and are removed`() {
    val storage = PathLocalStorage(root)
    val key = LocalStorageKey("a.b.c", "2")
    storage.putString(key, "long first value")
    storage.putString(key, "second")
    // Key "a.b.c" at version "2" lands in a/b/c.2.json, which holds only the last value written.
    assertEquals("second", Files.readString(root.resolve("a/b/c.2.json")))
    assertEquals("second", storage.getString(key))
    // remove returns the removed bytes, decoded here as UTF-8, and a second remove of the same key
    // gives null.
    assertEquals("second", storage.remove(key)?.let { Charsets.UTF_8.decode(it).toString() })
    assertFalse(Files.exists(root.resolve("a/b/c.2.json")))
    assertNull(storage.getString(key))
    assertNull(storage.remove(key))
  }

  @Test
  fun `a value missing from the nested layout is read from the flat one`() {
    Files.writeString(root.resolve("x.y.json"), "flat, version 0")
    Files.writeString(root.resolve("x.y.3.json"), "flat, version 3")
    val storage = PathLocalStorage(root)
    // Version "0" is read from x.y.json, with no version part, and version "3" from x.y.3.json; a
    // version with no file reads as null.
    assertEquals("flat, version 0", storage.getString(LocalStorageKey("x.y", "0")))
    assertEquals("flat, version 3", storage.getString(LocalStorageKey("x.y", "3")))
    assertNull(storage.getString(LocalStorageKey("x.y", "4")))
  }
}
