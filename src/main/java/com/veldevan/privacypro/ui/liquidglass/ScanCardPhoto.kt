package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.detectCardBrandFromBin

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device OCR of a card photo. The temporary photo is deleted after decoding;
 * `parseScannedCard` derives fields and the detected values only pre-fill the
 * editable form so the user can review them before saving.
 */
internal suspend fun scanCardPhoto(
    context: Context,
    photo: File,
    message: MutableState<String?>,
    cardNumber: MutableState<String>,
    last4: MutableState<String>,
    binPref: MutableState<String>,
    selectedBrandName: MutableState<String?>,
    expiry: MutableState<String>,
    holder: MutableState<String>
) {
    // Decoding runs on the IO dispatcher so the file read does not block the caller's thread.
    val bitmap = withContext(Dispatchers.IO) { decodeScannedCardBitmap(photo) }
    // The photo is deleted whether or not decoding worked; a failed delete is ignored.
    runCatching { photo.delete() }
    if (bitmap == null) {
        message.value = context.getString(R.string.vault_card_scan_failed)
        return
    }
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    // A rotation of 0 treats the bitmap as already upright.
    recognizer.process(InputImage.fromBitmap(bitmap, 0))
        .addOnSuccessListener { visionText ->
            val parsed = parseScannedCard(visionText.text)
            var filled = false
            parsed.number?.let { number ->
                cardNumber.value = number
                last4.value = number.takeLast(4)
                // A BIN the user already entered is kept; otherwise the first six digits are used.
                if (binPref.value.isBlank()) binPref.value = number.take(6)
                val brand = detectCardBrandFromBin(number).name
                // An "OTHER" result leaves the user's current brand choice unchanged.
                if (brand != "OTHER") {
                    selectedBrandName.value = brand
                }
                filled = true
            }
            parsed.expiry?.let {
                expiry.value = it
                filled = true
            }
            // A holder name alone does not count as a successful scan
            if (holder.value.isBlank()) {
                parsed.holder?.let {
                    holder.value = it
                }
            }
            message.value = context.getString(
                if (filled) R.string.vault_card_scan_success else R.string.vault_card_scan_failed
            )
        }
        .addOnFailureListener {
            message.value = context.getString(R.string.vault_card_scan_failed)
        }
        .addOnCompleteListener {
            // This runs after success or failure, so the recognizer is closed either way.
            recognizer.close()
        }
}

/**
 * Decodes the camera's photo, scaled down so its long side is at most 2048 px (enough for OCR and
 * light on memory); null when the file is missing or not an image.
 */
internal fun decodeScannedCardBitmap(photo: File): Bitmap? {
    if (!photo.exists()) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(photo.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    return BitmapFactory.decodeFile(photo.path, BitmapFactory.Options().apply { inSampleSize = sample })
}
