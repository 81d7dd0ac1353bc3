/*
 * Opens the camera as soon as the screen appears, decodes a barcode from the picture and hands its
 * text to onScanned. The camera result goes through decodeQr, which turns the bitmap's pixels into
 * ZXing's binary image. When nothing is found, the screen shows a message and offers to scan again
 * with the same launcher.
 */
package com.velvirex.servicemanapp.ui.home

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.components.VastButton

/** The number a QR code in the picture holds, or null when it holds none. */
internal fun decodeQr(bitmap: Bitmap): String? {
    // getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width, so a
    // 640×480 picture gives 307200 entries.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // RGBLuminanceSource reduces each ARGB pixel to a brightness value, which is all the binarizer
    // uses.
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return try {
        // HybridBinarizer picks a black/white threshold for each local block, which copes with
        // uneven lighting. MultiFormatReader tries every format it has enabled, not only QR.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        // ReaderException covers not found, checksum and format failures, and every one of them
        // counts as no code.
        null
    }
}

/** Scan: a picture from the camera, its QR code read, on to send money with that number. */
@Composable
fun QrScanScreen(onBackClick: () -> Unit, onScanned: (String) -> Unit) {
    var message by remember { mutableStateOf("Point the camera at a QR code") }
    // TakePicturePreview returns a small bitmap, or null when the rider backs out. Null and an
    // unreadable picture both end in the message.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val number = bitmap?.let(::decodeQr)
        if (number != null) onScanned(number) else message = "No QR code found in the picture"
    }
    // Keying the effect on Unit opens the camera once, when the screen first enters composition,
    // and not again on recomposition.
    LaunchedEffect(Unit) { camera.launch(null) }
    Column(Modifier.fillMaxSize()) {
        AuthHeader(title = "Scan QR", subtitle = message, onBackClick = onBackClick)
        VastButton("Scan again", { camera.launch(null) }, Modifier.padding(22.dp))
    }
}
