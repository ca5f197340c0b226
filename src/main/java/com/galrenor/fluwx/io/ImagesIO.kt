/*
 * Declares the contract for an image wrapper: an ImagesIO holds one ImageSource and returns its
 * bytes either as read or compressed against maxSize.
 */
package com.galrenor.fluwx.io

import android.content.Context

/** An image that the caller hands in: its bytes and its file suffix, such as ".jpg". */
interface ImageSource {
    val suffix: String

    suspend fun readByteArray(): ByteArray
}

interface ImagesIO {
    val image: ImageSource

    suspend fun compressedByteArray(context: Context, maxSize: Int): ByteArray

    suspend fun readByteArray(): ByteArray
}
