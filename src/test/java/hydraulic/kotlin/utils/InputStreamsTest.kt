/*
 * Tests the stream helpers: a copy spanning several buffers must arrive byte for byte, and
 * transferFromAndClose must close the output before the input, even when reading fails.
 * setContentTo must replace a file's content, keep the old content when the source fails, and
 * leave no ".tmp-" sibling behind.
 */
package hydraulic.kotlin.utils

import java.io.*
import kotlin.io.path.*
import kotlin.test.*

class InputStreamsTest {
    // Records close calls in order, so a test can check which stream was closed first.
    private val log = mutableListOf<String>()

    private fun failing() = object : InputStream() {
        override fun read(): Int = throw IOException()
        override fun close() { log += "in" }
    }

    @Test
    fun copyLongerThanSeveralBuffersArrivesExactly() {
        // The 7 extra bytes leave a partial last chunk for any power-of-two buffer size of 8 or
        // more.
        val data = ByteArray(3 * 1024 * 1024 + 7) { it.toByte() }
        val out = ByteArrayOutputStream()
        data.inputStream().fasterTransferTo(out)
        assertContentEquals(data, out.toByteArray())
    }

    @Test
    fun transferFromAndCloseClosesOutputThenInput() {
        val out = object : ByteArrayOutputStream() {
            override fun close() { log += "out" }
        }
        out.transferFromAndClose("ab".byteInputStream())
        assertEquals("ab", out.toString())
        assertFailsWith<IOException> { out.transferFromAndClose(failing()) }
        // The failing call still logs "out", and logs it before "in".
        assertEquals(listOf("out", "out", "in"), log)
    }

    @Test
    fun setContentToReplacesFileOrKeepsItOnFailure() {
        val dir = createTempDirectory()
        // Covers a file inside a directory and a bare relative name with no parent.
        for (file in listOf(dir.resolve("a"), Path("setContentTo-test"))) {
            try {
                file.writeText("old")
                file.setContentTo("new".byteInputStream())
                assertEquals("new", file.readText())
                assertFailsWith<IOException> { file.setContentTo(failing()) }
                assertEquals("new", file.readText())
                assertFalse(file.resolveSibling(".tmp-${file.name}").exists())
            } finally {
                file.deleteIfExists()
            }
        }
        dir.deleteExisting()
    }
}
