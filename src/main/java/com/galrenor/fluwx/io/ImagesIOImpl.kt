package com.galrenor.fluwx.io

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.buffer
import okio.sink
import okio.source

internal class ImagesIOImpl(override val image: ImageSource) : ImagesIO {

    private fun scaleBitmap(bmp: Bitmap, targetSize: Int, recycleOrigin: Boolean): Bitmap {
        var targetBmp = bmp
        do {
            // byteCount grows with pixel count, so each side is scaled by sqrt of the ratio.
            // Example: 4,000,000 bytes toward 1,000,000 gives factor 0.25, halving width and
            // height.
            val targetFactor = targetSize.toDouble() / targetBmp.byteCount.toDouble()
            val newWidth = (targetBmp.width.toDouble() * Math.sqrt(targetFactor)).toInt()
            val newHeight = (targetBmp.height.toDouble() * Math.sqrt(targetFactor)).toInt()
            val newBitmap = Bitmap.createScaledBitmap(targetBmp,
                newWidth, newHeight, true)
            // Intermediate bitmaps are freed at once. The input is freed only when recycleOrigin
            // is set.
            if (targetBmp != bmp) {
                targetBmp.recycle()
            }
            targetBmp = newBitmap
        } while (targetBmp.byteCount > targetSize)
        if (recycleOrigin) bmp.recycle()
        return targetBmp
    }

    private fun compressFile(stream: InputStream): File {
        // A random UUID name keeps concurrent calls from sharing a temp file.
        val file = File.createTempFile(UUID.randomUUID().toString(), this.image.suffix)
        val sink = FileOutputStream(file).sink().buffer()
        val source = stream.source()
        sink.writeAll(source)
        source.close()
        sink.close()
        return file
    }

    private fun compressBitmap(bitmap: Bitmap, imgType: String): ByteArray? {
        val bos = ByteArrayOutputStream()
        var format = Bitmap.CompressFormat.PNG
        // Only .jpg or .jpeg, in any case, give JPEG. Every other suffix is encoded as PNG.
        if (imgType.toLowerCase(Locale.US) == ".jpg"
                || imgType.toLowerCase(Locale.US) == ".jpeg") {
            format = Bitmap.CompressFormat.JPEG
        }
        bitmap.compress(format, 100, bos)
        val bis = ByteArrayInputStream(bos.toByteArray())
        var bytes: ByteArray? = null
        // The bitmap is recycled here, so callers must not use it afterwards.
        bitmap.recycle()
        val source = bis.source()
        val bufferedSource = source.buffer()
        try {
            bytes = bufferedSource.readByteArray()
            source.close()
            bufferedSource.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bytes
    }

    private fun compressFile(file: File, maxSize: Int): ByteArray {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val scaledBitmap = bitmap?.let { scaleBitmap(it, maxSize, true) }
        if (scaledBitmap != null) {
            return compressBitmap(scaledBitmap, image.suffix) ?: byteArrayOf()
        }
        return byteArrayOf()
    }

    override suspend fun compressedByteArray(context: Context, maxSize: Int): ByteArray {
        return withContext(Dispatchers.IO) {
            val bytes = readByteArray()
            // Empty input is returned unchanged, and no temp file is written.
            if (bytes.isEmpty()) return@withContext bytes

            val inputStream = bytes.inputStream()
            val tempFile = compressFile(inputStream)
            val builder = top.zibin.luban.Luban.with(context)
            builder.ignoreBy(maxSize)
            builder.setTargetDir(context.cacheDir.absolutePath)
            val file = builder.get(tempFile.absolutePath)

            // A result already under maxSize is returned as is. Otherwise it is decoded and scaled
            // down as a bitmap.
            if (file.length() < maxSize) {
                val source = file.source()
                val bufferedSource = source.buffer()
                val compressedBytes = bufferedSource.readByteArray()
                source.close()
                bufferedSource.close()
                return@withContext compressedBytes
            }

            return@withContext compressFile(file, maxSize)
        }
    }

    override suspend fun readByteArray(): ByteArray {
        return image.readByteArray()
    }
}
