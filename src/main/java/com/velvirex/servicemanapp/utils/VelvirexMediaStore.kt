/*
 * Keeps chat media in per-kind folders under an app-owned root and names every new file through
 * newFile, which only builds a path and leaves file creation to the writer. Content comes in by
 * copying from a content Uri or a file, by re-encoding photos as size-capped JPEGs, or by
 * downloading over HTTP. For playback, resolvePlayablePath prefers a usable file already on disk
 * and only then builds a remote URL. Voice downloads try the candidates from voiceRemoteUrls in
 * order and keep a file only if its header passes isLikelyAudioFile. No state is held between
 * calls apart from the files on disk.
 */
package com.velvirex.servicemanapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max

/**
 * Local media store under Android/data/.../files/Documents/Velvirex/Chat/{images,videos,voice,documents}
 * (falls back to the internal files dir when external storage is unavailable).
 */
object VelvirexMediaStore {

    /**
     * Each folder value becomes a subdirectory name directly under chatRoot.
     */
    enum class Kind(val folder: String) {
        IMAGE("images"),
        VIDEO("videos"),
        VOICE("voice"),
        DOCUMENT("documents")
    }

    /**
     * Caps the longer side of a compressed photo and drives both the power-of-two sampling and the
     * final scaling.
     */
    private const val MAX_IMAGE_DIM = 1280
    private const val JPEG_QUALITY = 78

    /** Maximum video size in bytes (80 MB). */
    const val MAX_VIDEO_BYTES: Long = 80L * 1024L * 1024L

    /**
     * Uses filesDir when getExternalFilesDir returns null, and creates the folder on each call if
     * it is missing.
     */
    fun chatRoot(context: Context): File {
        val docs = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: context.filesDir
        return File(docs, "Velvirex/Chat").apply { if (!exists()) mkdirs() }
    }

    fun dir(context: Context, kind: Kind): File =
        File(chatRoot(context), kind.folder).apply { if (!exists()) mkdirs() }

    /**
     * Builds the name as a yyyyMMdd_HHmmss timestamp, an underscore, the first 8 characters of a
     * random UUID, then the extension. The UUID part keeps two files made in the same second
     * apart, and "jpg" and ".jpg" give the same suffix.
     */
    fun newFile(context: Context, kind: Kind, extension: String): File {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val ext = extension.removePrefix(".")
        return File(dir(context, kind), "${ts}_${UUID.randomUUID().toString().take(8)}.$ext")
    }

    fun copyFromUri(context: Context, uri: Uri, kind: Kind, preferredExt: String? = null): File? {
        return try {
            // The extension comes from preferredExt first, then from the Uri's MIME type, and last
            // from the default for the kind.
            val ext = preferredExt ?: run {
                val mime = context.contentResolver.getType(uri)
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                    ?: when (kind) {
                        Kind.IMAGE -> "jpg"
                        Kind.VIDEO -> "mp4"
                        Kind.VOICE -> "m4a"
                        Kind.DOCUMENT -> "bin"
                    }
            }
            val out = newFile(context, kind, ext)
            // A null stream returns null before FileOutputStream runs, so no empty file is left
            // behind.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            } ?: return null
            out
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Unlike copyFromUri, this lets copy exceptions reach the caller.
     */
    fun copyFile(context: Context, source: File, kind: Kind): File {
        val ext = source.extension.ifBlank {
            when (kind) {
                Kind.IMAGE -> "jpg"; Kind.VIDEO -> "mp4"; Kind.VOICE -> "m4a"; Kind.DOCUMENT -> "bin"
            }
        }
        val out = newFile(context, kind, ext)
        source.copyTo(out, overwrite = true)
        return out
    }

    /**
     * Resize & recompress a photo to JPEG; returns the source file if that fails.
     */
    fun compressImageForUpload(context: Context, source: File): File {
        return try {
            // Reads only the dimensions, without allocating pixels. If the file cannot be decoded,
            // outWidth and outHeight stay negative, the loop leaves sample at 1, and the null
            // decode below returns source.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.absolutePath, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            var sample = 1
            // For 4000x3000, sample goes 1, 2, 4 and stops at 1000x750. Because the loop already
            // brings both sides within the cap, scaleBitmap acts only if the decoded bitmap is
            // still larger.
            while (w / sample > MAX_IMAGE_DIM || h / sample > MAX_IMAGE_DIM) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeFile(source.absolutePath, opts) ?: return source
            val scaled = scaleBitmap(bmp, MAX_IMAGE_DIM)
            // The original is recycled only when scaleBitmap made a new bitmap. Otherwise it is
            // the same object, which is recycled after compressing.
            if (scaled != bmp) bmp.recycle()
            val out = newFile(context, Kind.IMAGE, "jpg")
            FileOutputStream(out).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)
            }
            scaled.recycle()
            out
        } catch (e: Exception) {
            e.printStackTrace()
            source
        }
    }

    private fun scaleBitmap(src: Bitmap, maxDim: Int): Bitmap {
        val w = src.width
        val h = src.height
        val max = max(w, h)
        if (max <= maxDim) return src
        val ratio = maxDim.toFloat() / max.toFloat()
        // For 2000x1000 with a cap of 1280, ratio is 0.64, giving 1280x640. coerceAtLeast(1) stops
        // very thin images from collapsing to zero width or height.
        return Bitmap.createScaledBitmap(
            src,
            (w * ratio).toInt().coerceAtLeast(1),
            (h * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * Prefer the local file, then a local path given as remote path, then the full media URL.
     */
    fun resolvePlayablePath(localPath: String?, remotePath: String?, folderHint: String): String? {
        // A local file must be non-empty. For a voice hint it must also pass the audio header
        // check, so a saved error page is skipped.
        if (!localPath.isNullOrBlank()) {
            val f = File(localPath)
            if (f.exists() && f.length() > 0 &&
                (kindFromHint(folderHint) != Kind.VOICE || isLikelyAudioFile(f))
            ) {
                return f.absolutePath
            }
        }
        if (remotePath.isNullOrBlank()) return null
        if (remotePath.startsWith("/") || remotePath.startsWith("file:")) {
            val f = File(remotePath.removePrefix("file://"))
            if (f.exists() && f.length() > 0) return f.absolutePath
        }
        // Relative paths that contain a separator but are not server upload paths are tried
        // against the working directory.
        if (!remotePath.startsWith("http") && remotePath.contains(File.separator) &&
            !remotePath.startsWith("uploads/") && !remotePath.startsWith("user-uploads/")) {
            val f = File(remotePath)
            if (f.exists() && f.length() > 0) return f.absolutePath
        }
        return ChatUtils.getFullMediaUrl(remotePath, folderHint)
    }

    /**
     * Candidate GET URLs for a voice message, in order; caller should verify audio file after download.
     */
    fun voiceRemoteUrls(remotePath: String?): List<String> {
        if (remotePath.isNullOrBlank()) return emptyList()
        if (remotePath.startsWith("http://") || remotePath.startsWith("https://")) {
            return listOf(remotePath)
        }
        val clean = remotePath.removePrefix("/")
        // linkedSetOf keeps insertion order and drops duplicate candidates. "voice/a.m4a" is tried
        // with an "uploads/" prefix first and then as given, while a bare "a.m4a" is tried under
        // the voice folder and then the chat folder.
        val urls = linkedSetOf<String>()
        if (clean.startsWith("uploads/") || clean.startsWith("user-uploads/")) {
            urls += ChatUtils.getFullMediaUrl(clean, "uploads/voice/")
        } else {
            if (clean.contains("/")) {
                urls += ChatUtils.getFullMediaUrl("uploads/$clean", "uploads/voice/")
                urls += ChatUtils.getFullMediaUrl(clean, "uploads/voice/")
            } else {
                urls += ChatUtils.getFullMediaUrl(clean, "uploads/voice/")
                urls += ChatUtils.getFullMediaUrl(clean, "uploads/chat/")
            }
        }
        return urls.filter { it.isNotBlank() }
    }

    /** Checks the header for MP4/ID3/Ogg/AMR signatures and rejects text bodies (HTML, JSON, plain errors). */
    fun isLikelyAudioFile(file: File): Boolean {
        // Uses the same 64-byte minimum as the download check.
        if (!file.exists() || file.length() < 64) return false
        return try {
            FileInputStream(file).use { input ->
                val header = ByteArray(12)
                val read = input.read(header)
                // read may return fewer than 12 bytes, and any unread tail of header stays zero.
                if (read < 8) return false
                // The checks test, in order: "ftyp" at offset 4 (MP4/M4A boxes), an ID3 tag, OggS,
                // and "#!AM" for AMR.
                if (header[4] == 'f'.code.toByte() && header[5] == 't'.code.toByte() &&
                    header[6] == 'y'.code.toByte() && header[7] == 'p'.code.toByte()
                ) {
                    return true
                }
                if (header[0] == 'I'.code.toByte() && header[1] == 'D'.code.toByte() &&
                    header[2] == '3'.code.toByte()
                ) return true
                if (header[0] == 'O'.code.toByte() && header[1] == 'g'.code.toByte() &&
                    header[2] == 'g'.code.toByte() && header[3] == 'S'.code.toByte()
                ) return true
                if (header[0] == '#'.code.toByte() && header[1] == '!'.code.toByte() &&
                    header[2] == 'A'.code.toByte() && header[3] == 'M'.code.toByte()
                ) return true
                val ascii = header.decodeToString(0, minOf(read, 12))
                if (ascii.startsWith("<!") || ascii.startsWith("<html", ignoreCase = true) ||
                    ascii.startsWith("{") || ascii.startsWith("Not ")
                ) return false
                // Byte is signed, so values of 128 and above are negative and count as below 9.
                // The file is accepted only if some header byte falls outside printable ASCII.
                header.any { it < 9 || it > 126 }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun kindFromHint(folderHint: String): Kind? {
        val hint = folderHint.lowercase(Locale.US)
        // The order of the checks matters: a hint holding both "voice" and "chat" maps to VOICE,
        // and "chat" alone maps to IMAGE.
        return when {
            hint.contains("voice") -> Kind.VOICE
            hint.contains("video") -> Kind.VIDEO
            hint.contains("document") -> Kind.DOCUMENT
            hint.contains("chat") || hint.contains("image") -> Kind.IMAGE
            else -> null
        }
    }

    /** Download remote URL to a local file (blocking IO — call from IO thread). */
    fun cacheRemoteToLocal(context: Context, remoteUrl: String, kind: Kind, suggestedName: String?): File? {
        return try {
            val ext = remoteUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.')
                .takeIf { it.length in 1..5 }
                ?: suggestedName?.substringAfterLast('.', "")?.takeIf { it.length in 1..5 }
                ?: when (kind) {
                    Kind.IMAGE -> "jpg"
                    Kind.VIDEO -> "mp4"
                    Kind.VOICE -> "m4a"
                    Kind.DOCUMENT -> "bin"
                }
            val out = newFile(context, kind, ext)
            val conn = (URL(remoteUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15000
                readTimeout = 45000
                requestMethod = "GET"
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            // Deleting out here is harmless because nothing has created it yet.
            if (code !in 200..299) {
                conn.disconnect()
                out.delete()
                return null
            }
            val input = conn.inputStream ?: run {
                conn.disconnect()
                out.delete()
                return null
            }
            // On a copy failure the partial file is removed and the exception is rethrown to the
            // outer catch, which returns null. The finally block disconnects in both cases.
            try {
                input.use { inp -> out.outputStream().use { os -> inp.copyTo(os) } }
            } catch (e: Exception) {
                out.delete() // no partial file stays
                throw e
            } finally {
                conn.disconnect()
            }
            // Bodies under 64 bytes are treated as failed downloads.
            if (out.length() < 64) {
                out.delete()
                return null
            }
            // Rejects voice bodies that arrive with a 2xx status but are not audio, such as HTML
            // pages.
            if (kind == Kind.VOICE && !isLikelyAudioFile(out)) {
                out.delete()
                return null
            }
            out
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Try each candidate URL until a real audio file downloads (avoids HTML 404 bodies). */
    fun cacheVoiceRemoteToLocal(context: Context, remotePath: String?): File? {
        // The first success wins. Each failed try deletes its own file, so at most one downloaded
        // file remains.
        for (url in voiceRemoteUrls(remotePath)) {
            cacheRemoteToLocal(context, url, Kind.VOICE, remotePath)?.let { return it }
        }
        return null
    }

    /**
     * Uses 1024-based units: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Negative values fall
     * into the bytes branch.
     */
    fun humanSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb)
        val mb = kb / 1024.0
        return String.format(Locale.US, "%.1f MB", mb)
    }
}
