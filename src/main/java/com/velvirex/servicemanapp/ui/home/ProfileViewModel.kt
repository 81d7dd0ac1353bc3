/*
 * Holds the signed-in rider's profile for the UI, fetching it from the API, caching it in shared
 * preferences, and falling back to that cache when the fetch throws. Each successful server answer
 * replaces the user flow and rewrites the cache through saveToPrefs, so the flow and the prefs
 * stay in step. The screen reads isLoading and updateSuccess directly as Compose state. The first
 * load starts in init, and submitDocument and a successful photo upload run loadProfile again so
 * the flow shows what the server changed. Most failures appear as long toasts on the application
 * context.
 */
package com.velvirex.servicemanapp.ui.home

import android.app.Application
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.models.User
import com.velvirex.servicemanapp.utils.VelvirexMediaStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val apiService = ApiClient.apiService
    /**
     * toggleOnline and uploadProfileImage read the status and user_id keys from this file when the
     * user flow is still null.
     */
    private val prefs = application.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user

    var isLoading by mutableStateOf(false)
    var updateSuccess by mutableStateOf(false)

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            isLoading = true
            try {
                val response = apiService.getRiderProfile().await()
                // A reply with success false or no data leaves the flow as it was, which is still
                // null on the first load; only a thrown exception reaches the cached fallback
                // below.
                if (response.success && response.data != null) {
                    _user.value = response.data
                    saveToPrefs(response.data)
                }
            } catch (e: Exception) {
                // Fallback to prefs if network fails
                val cachedUser = loadFromPrefs()
                // loadFromPrefs always builds a User, so after a network failure the flow is
                // non-null even if nothing was ever cached, holding defaults such as the name
                // "Service Man" and the status "pending".
                _user.value = cachedUser
            } finally {
                isLoading = false
            }
        }
    }

    fun updateProfile(name: String, email: String, phone: String) {
        viewModelScope.launch {
            isLoading = true
            try {
                val request = mapOf(
                    "name" to name,
                    "email" to email,
                    "phone" to phone
                )
                val response = apiService.updateProfile(request).await()
                if (response.success && response.data != null) {
                    _user.value = response.data
                    saveToPrefs(response.data)
                    // A later reply without success leaves updateSuccess at its previous value;
                    // only an exception sets it back to false.
                    updateSuccess = true
                }
            } catch (e: Exception) {
                updateSuccess = false
            } finally {
                isLoading = false
            }
        }
    }

    fun toggleOnline() {
        viewModelScope.launch {
            try {
                val currentOnline = _user.value?.isOnline ?: false
                // The status comes from the user, else from prefs, else "pending"; with no user
                // and no stored status the result is "pending", so going online is refused, while
                // going offline skips the check.
                val status = _user.value?.status ?: prefs.getString("status", "pending") ?: "pending"
                
                // Going online requires an active account
                if (!currentOnline && !status.equals("active", ignoreCase = true)) {
                     Toast.makeText(getApplication(), "Account pending verification. Cannot go online yet.", Toast.LENGTH_LONG).show()
                     return@launch
                }

                // The server flips the state itself, and the new isOnline value is taken from the
                // returned user instead of being negated here.
                val response = apiService.toggleOnline().await()
                if (response.success && response.data != null) {
                    _user.value = response.data
                    saveToPrefs(response.data)
                } else {
                    Toast.makeText(getApplication(), response.message ?: "Could not change the online status", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(getApplication(), ApiClient.friendlyConnectError(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun submitDocument(type: String, imageUrl: String) {
        viewModelScope.launch {
            try {
                val request = mapOf(
                    "type" to type,
                    "imageUrl" to imageUrl
                )
                val response = apiService.submitDocument(request).await()
                if (response.success) {
                    // loadProfile starts its own coroutine, so this call returns before the reload
                    // finishes.
                    loadProfile() // Reload the profile
                } else {
                    Toast.makeText(getApplication(), response.message ?: "Could not submit the document", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(getApplication(), ApiClient.friendlyConnectError(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun uploadProfileImage(uri: Uri) {
        viewModelScope.launch {
            isLoading = true
            var uploaded = false
            try {
                val context = getApplication<Application>()
                val file = VelvirexMediaStore.copyFromUri(context, uri, VelvirexMediaStore.Kind.IMAGE)
                // A null copy ends without a toast or a reload; only isLoading is cleared.
                if (file != null) {
                    val upload = VelvirexMediaStore.compressImageForUpload(context, file)
                    // If neither the flow nor prefs holds an id, the string "0" is sent as the
                    // user id.
                    val userId = _user.value?.userId ?: prefs.getString("user_id", "0") ?: "0"

                    // The compressed result, not the file copied from the Uri, is what gets
                    // uploaded.
                    val requestFile = upload.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    val body = MultipartBody.Part.createFormData("file", upload.name, requestFile)

                    val userIdBody = userId.toRequestBody("text/plain".toMediaTypeOrNull())
                    val categoryBody = "profile".toRequestBody("text/plain".toMediaTypeOrNull())

                    // the answer names the stored file; an error answer has no url and throws
                    JSONObject(apiService.uploadImage("profile", userIdBody, categoryBody, body).await().string()).getString("url")
                    // The flag is set only after the url field parses, so a reply without a url
                    // goes to the catch block and skips the reload.
                    uploaded = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(getApplication(), "Could not upload the photo", Toast.LENGTH_LONG).show()
            } finally {
                isLoading = false
            }
            // Reload the profile to pick up the new image (it shows its own loading)
            if (uploaded) loadProfile()
        }
    }

    private fun saveToPrefs(user: User) {
        val editor = prefs.edit()
        editor.putString("user_id", user.userId)
        editor.putString("user_name", user.fullName)
        editor.putString("user_email", user.email)
        editor.putString("user_phone", user.phone)
        editor.putString("profile_image", user.profileImage)
        // A null status is stored as "pending", so the online check treats an unknown status as
        // not active.
        editor.putString("status", user.status ?: "pending")
        editor.putBoolean("is_online", user.isOnline)
        // apply queues the write to disk without blocking the coroutine, and the in-memory prefs
        // update right away.
        editor.apply()
    }

    /**
     * Any key that was never saved takes the default given here, and userId stays null if no
     * profile was ever stored.
     */
    private fun loadFromPrefs(): User {
        return User(
            userId = prefs.getString("user_id", null),
            fullName = prefs.getString("user_name", "Service Man"),
            phone = prefs.getString("user_phone", ""),
            email = prefs.getString("user_email", ""),
            profileImage = prefs.getString("profile_image", ""),
            isOnline = prefs.getBoolean("is_online", false),
            status = prefs.getString("status", "pending")
        )
    }
}
