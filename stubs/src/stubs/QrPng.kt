// Stand-in of the panel server for tests and the start example (not the real server).
// A QR-like picture as an 8-bit grayscale PNG, encoded by hand (no image library).
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater

internal object QrPng {
    /** [modules] x [modules] dark/light cells drawn from SHA-256 of [seed], with three finder squares. */
    fun render(seed: String, modules: Int = 29, scale: Int = 6, quiet: Int = 4): ByteArray {
        val bits = ByteArrayOutputStream()
        var block = 0
        while (bits.size() * 8 < modules * modules) {
            bits.write(MessageDigest.getInstance("SHA-256").digest("$seed#${block++}".toByteArray()))
        }
        val data = bits.toByteArray()
        // Each cell here is one bit of the SHA-256 hash output, not encoded data, so the picture
        // has only the three finder squares of a QR code and none of the standard's timing, format
        // or error-correction cells. A scanner cannot decode it, unlike a real linking QR code.
        val dark = Array(modules) { y -> BooleanArray(modules) { x -> val i = y * modules + x; (data[i / 8].toInt() shr (i % 8)) and 1 == 1 } }
        for ((fx, fy) in listOf(0 to 0, modules - 7 to 0, 0 to modules - 7)) {
            for (y in -1..7) for (x in -1..7) {
                val cx = fx + x
                val cy = fy + y
                if (cx !in 0 until modules || cy !in 0 until modules) continue
                val ring = maxOf(kotlin.math.abs(x - 3), kotlin.math.abs(y - 3)) // 0..4 from the centre
                dark[cy][cx] = ring != 2 && ring != 4
            }
        }
        val size = (modules + 2 * quiet) * scale
        val raw = ByteArray(size * (size + 1))
        for (py in 0 until size) {
            val row = py * (size + 1) // each row starts with filter byte 0
            for (px in 0 until size) {
                val mx = px / scale - quiet
                val my = py / scale - quiet
                val on = mx in 0 until modules && my in 0 until modules && dark[my][mx]
                raw[row + 1 + px] = if (on) 0 else 255.toByte()
            }
        }
        return png(size, size, raw)
    }

    private fun png(width: Int, height: Int, raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 0, 0, 0, 0)) }
        }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", deflate(raw))
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun deflate(raw: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(raw)
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        DataOutputStream(out).apply {
            writeInt(data.size); write(type.toByteArray()); write(data); writeInt(crc.value.toInt())
        }
    }
}
