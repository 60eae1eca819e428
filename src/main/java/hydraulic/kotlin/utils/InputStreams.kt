/*
 * Copies streams in 1 MiB chunks and replaces a file's content through a temporary sibling, which
 * setContentTo fills via transferFromAndClose (closing both streams) before moving it over the
 * target.
 */
package hydraulic.kotlin.utils

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.name
import kotlin.io.path.outputStream

@JvmOverloads
fun InputStream.fasterTransferTo(to: OutputStream, bufferSize: Int = 1024 * 1024) {
    val from =
        if (this is BufferedInputStream) this else BufferedInputStream(this, bufferSize)
    val buffer = ByteArray(bufferSize)

    while (true) {
        val read = from.read(buffer)
        if (read < 0) break
        to.write(buffer, 0, read)
    }
}

fun OutputStream.transferFromAndClose(from: InputStream) {
    try {
        from.fasterTransferTo(this)
    } finally {
        // The output is closed before the input.
        from.use { close() }
    }
}

// Writes to a temporary sibling file first, then moves it over this path.
fun Path.setContentTo(stream: InputStream) {
    val tmp = this.resolveSibling(".tmp-${this.name}")
    try {
        // Closes the input if the temporary file cannot be opened, since nothing else would close
        // it on that path.
        val os = try { tmp.outputStream() } catch (e: Throwable) { stream.close(); throw e }
        os.transferFromAndClose(stream)
        Files.move(tmp, this, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // After a successful move the temporary file is already gone, so this only removes what a
        // failed copy left behind.
        Files.deleteIfExists(tmp)
    }
}
