package com.garteren.onroad.ui.shared

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// QR codes (ZXing core) and picked images turned into multipart parts.

/** A black-on-white QR bitmap of the given text. */
fun encodeQr(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Index i is column i % size and row i / size, the row-major order createBitmap reads: with
    // size 512, i = 513 is the module at x = 1, y = 1.
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** The text of the QR code found in the luminance source, or null when there is none. */
fun decodeQr(source: LuminanceSource): String? = try {
    MultiFormatReader().decode(
        BinaryBitmap(HybridBinarizer(source)),
        mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
    ).text
} catch (e: NotFoundException) {
    null
}

fun decodeQr(bitmap: Bitmap): String? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    // The stride equals the width, so rows are packed with no gap, as RGBLuminanceSource expects.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return decodeQr(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
}

/** Decodes the QR code of an image picked from the gallery. */
fun decodeQr(context: Context, uri: Uri): String? =
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { decodeQr(it) }

/** The picked file as a multipart part named fieldName. */
fun uriToPart(context: Context, uri: Uri, fieldName: String): MultipartBody.Part {
    val resolver = context.contentResolver
    // A URI with no known type is sent as JPEG.
    val type = resolver.getType(uri) ?: "image/jpeg"
    // A null stream throws here instead of producing an empty part.
    val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
    // The extension is the MIME subtype: "image/png" gives "png", and a type with no '/' gives
    // "jpg".
    val extension = type.substringAfter('/', "jpg")
    return MultipartBody.Part.createFormData(fieldName, "$fieldName.$extension", bytes.toRequestBody(type.toMediaTypeOrNull()))
}
