// Stand-in for the Luban image compressor: keeps a file under the size limit, else writes a half-size copy.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

class Luban private constructor() {
    private var maxSize = 0
    private var folder = ""

    fun ignoreBy(maxSize: Int) {
        this.maxSize = maxSize
    }

    fun setTargetDir(folder: String) {
        this.folder = folder
    }

    fun get(path: String): File {
        val file = File(path)
        // Compares bytes, unlike Luban, whose ignoreBy size is in kilobytes.
        if (file.length() < maxSize) return file
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 2 })
        val jpeg = file.extension.lowercase() in setOf("jpg", "jpeg")
        val copy = File(folder, "small_" + file.name)
        copy.outputStream().use {
            bitmap.compress(if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 60, it)
        }
        bitmap.recycle()
        return copy
    }

    companion object {
        fun with(context: Context) = Luban()
    }
}
