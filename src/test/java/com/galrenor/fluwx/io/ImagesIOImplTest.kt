/*
 * Runs ImagesIOImpl on Robolectric with an in-memory ImageSource that yields fixed bytes and a
 * chosen suffix. Random noise encoded at full quality gives inputs that cannot shrink without real
 * scaling or heavier recompression. One test can therefore require a large image to come back
 * smaller, narrower and in its suffix's format. Another requires empty or already small input to
 * return untouched.
 */
package com.galrenor.fluwx.io

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.ByteArrayOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ImagesIOImplTest {
    private fun compress(bytes: ByteArray, suffix: String, maxSize: Int) = runBlocking {
        ImagesIOImpl(object : ImageSource {
            override val suffix = suffix
            override suspend fun readByteArray() = bytes
        }).compressedByteArray(RuntimeEnvironment.getApplication(), maxSize)
    }

    // Noise, so that the encoders cannot shrink it away.
    private fun noise(side: Int, format: Bitmap.CompressFormat): ByteArray {
        // Seeding with side gives the same noise on every run.
        val random = Random(side)
        // ORing in the top byte makes every pixel fully opaque.
        val pixels = IntArray(side * side) { random.nextInt() or 0xFF000000.toInt() }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888).compress(format, 100, out)
        return out.toByteArray()
    }

    @Test(timeout = 60_000)
    fun largeImageComesBackSmallerAndScaledInTheSuffixsEncoding() {
        // Each triple pairs a suffix with its encoder and with the first byte that files in that
        // format start with.
        for ((suffix, format, magic) in listOf(
            Triple(".jpg", Bitmap.CompressFormat.JPEG, 0xFF), Triple(".png", Bitmap.CompressFormat.PNG, 0x89))) {
            val input = noise(400, format)
            val output = compress(input, suffix, 10_000)
            val bitmap = BitmapFactory.decodeByteArray(output, 0, output.size)
            // Under 200 pixels wide means the 400-pixel input was scaled by at least half, not
            // only re-encoded.
            assertTrue(output.size < input.size && bitmap.width < 200)
            assertEquals(magic.toByte(), output[0])
        }
    }

    @Test
    fun emptyOrSmallInputComesBackAsItIs() {
        assertEquals(0, compress(ByteArray(0), ".png", 20_000).size)
        val small = noise(20, Bitmap.CompressFormat.PNG)
        // The 20-pixel image is under the 20 000-byte limit, so the very same bytes must come
        // back.
        assertArrayEquals(small, compress(small, ".png", 20_000))
    }
}
