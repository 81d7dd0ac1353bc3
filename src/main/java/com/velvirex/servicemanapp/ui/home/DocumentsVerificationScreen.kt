/*
 * Lists the two verification documents, each with its status and an upload button. A tap records
 * which document type is being picked and opens the system content picker for images. The result
 * callback copies, compresses and uploads the chosen picture, then passes the returned URL with
 * that type to ProfileViewModel.submitDocument. Status lines come from the view model's user, and
 * any failure along the way shows as a single error line.
 */
package com.velvirex.servicemanapp.ui.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import com.velvirex.servicemanapp.utils.VelvirexMediaStore
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * In each pair, the first value is the key for user.documents and submitDocument, and the second
 * is the label shown on screen.
 */
private val DOCUMENT_TYPES = listOf("nid" to "National ID", "driving_license" to "Driving License")

/** Verification documents: pick a photo of each, upload it, then submit it for review. */
@Composable
fun DocumentsVerificationScreen(onBackClick: () -> Unit, viewModel: ProfileViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by viewModel.user.collectAsState()
    // Bridges the tap and the picker result, which arrive at different times; the callback reads
    // it to know which document the picture belongs to.
    var pickingFor by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val type = pickingFor
        // A cancelled pick gives a null uri and does nothing. The upload runs on the screen's
        // scope, so leaving the screen cancels it.
        if (uri != null && type != null) scope.launch {
            try {
                viewModel.submitDocument(type, uploadDocument(context, uri, user?.userId.orEmpty()))
            } catch (e: Exception) {
                error = ApiClient.friendlyConnectError(e)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Documents", subtitle = "Upload a photo of each document", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            DOCUMENT_TYPES.forEach { (type, label) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(label)
                        // A document with a status shows Submitted followed by that status; a
                        // missing entry, or a user not loaded yet, shows Not submitted.
                        Text(user?.documents?.get(type)?.status?.let { "Submitted: $it" } ?: "Not submitted", color = TextSecondary)
                    }
                    OutlinedButton(onClick = { pickingFor = type; picker.launch("image/*") }) { Text("Upload $label", color = PrimaryOrange) }
                }
            }
            error?.let { Text(it) }
        }
    }
}

private suspend fun uploadDocument(context: Context, uri: Uri, userId: String): String {
    // error() throws IllegalStateException when the copy yields null, and like every other failure
    // here it reaches the caller's catch block.
    val file = VelvirexMediaStore.copyFromUri(context, uri, VelvirexMediaStore.Kind.IMAGE) ?: error("Cannot read the picture")
    val upload = VelvirexMediaStore.compressImageForUpload(context, file)
    // The picture is sent under the form field named file with an image/jpeg type.
    val part = MultipartBody.Part.createFormData("file", upload.name, upload.asRequestBody("image/jpeg".toMediaTypeOrNull()))
    val json = ApiClient.apiService.uploadImage(
        "documents", userId.toRequestBody("text/plain".toMediaTypeOrNull()),
        "document".toRequestBody("text/plain".toMediaTypeOrNull()), part
    ).await().string()
    // The response body must be a JSON object holding a url string; otherwise JSONObject or
    // getString throws.
    return JSONObject(json).getString("url")
}
