// Sample files for the Kino server stand-in: a generated WAV tone as the video files, a plain
// poster and a placeholder APK. Nothing here is real content.
package cz.quavimex.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

object SampleMedia {
    /** 8 kHz mono 16-bit PCM, a 440 Hz tone. */
    fun wav(seconds: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buffer.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        return buffer.array()
    }

    /** A 60×90 poster in one solid colour. */
    val POSTER: ByteArray by lazy {
        val image = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x2E, 0x7D, 0x32); fillRect(0, 0, 60, 90); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    val APK: ByteArray = "placeholder APK of the Kino stand-in".toByteArray()
}
