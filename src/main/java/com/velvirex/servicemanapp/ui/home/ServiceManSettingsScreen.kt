package com.velvirex.servicemanapp.ui.home

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.auth.BiometricHelper
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.utils.LocaleUtils

/** Settings: the rider's card and the settings rows. */
@Composable
fun ServiceManSettingsScreen(
    onHelpSupportClick: () -> Unit,
    onChangePinClick: () -> Unit,
    onTrustedDevicesClick: () -> Unit,
    onLogout: () -> Unit,
    onProfileClick: () -> Unit,
    onBackClick: () -> Unit = EmptySettingsBackAction,
    onHomeClick: () -> Unit = EmptySettingsHomeAction,
    onWalletClick: () -> Unit = EmptySettingsWalletAction
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the rows that need an Activity then do nothing on
    // tap.
    val activity = context as? Activity
    // remember keeps one repository across recompositions. It is built on the application context
    // so it never holds this Activity.
    val authRepo = remember { RiderAuthRepository(context.applicationContext) }
    // Holds the name and phone. This file is separate from the one behind the active flag below.
    val prefs = context.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
    // A missing key becomes an empty string, so the card and header show blank text, never null.
    val name = prefs.getString("user_name", "") ?: ""
    val phone = prefs.getString("user_phone", "") ?: ""
    // True only when the context is a FragmentActivity and BiometricHelper reports biometrics
    // available. Otherwise the biometric row is hidden.
    val canBiometric = (context as? FragmentActivity)?.let(BiometricHelper::isAvailable) == true
    // Read once, when the screen enters composition. Later writes made elsewhere are not picked up
    // until it leaves and re-enters.
    val currentLang = remember { mutableStateOf(LocaleUtils.getSavedLanguage(context)) }
    val biometricEnabled = remember { mutableStateOf(authRepo.isBiometricEnabled) }
    // Holds only the active flag. Its name differs from the file above, and the two must not be
    // merged by accident.
    val activePrefs = context.getSharedPreferences("service_man_prefs", Context.MODE_PRIVATE)
    // Defaults to active when the flag has never been written.
    val isActive = remember { mutableStateOf(activePrefs.getBoolean("is_active", true)) }

    // The Settings tab shows as selected, and tapping it again does nothing.
    Scaffold(
        topBar = { AuthHeader(title = "Settings", subtitle = phone, onBackClick = onBackClick) },
        bottomBar = {
            ServiceManBottomNav(
                selected = "Settings",
                onHomeClick = onHomeClick,
                onWalletClick = onWalletClick,
                onSettingsClick = EmptySettingsTabAction
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(Modifier.fillMaxWidth().clickable(onClick = onProfileClick)) {
                // The content object is called with the card's ColumnScope.
                SettingsProfileCardContent(name, phone)(this)
            }
            Card(Modifier.fillMaxWidth()) {
                SettingsCardContent(
                    onHelpSupportClick, onChangePinClick, onTrustedDevicesClick, canBiometric, currentLang, context,
                    activity, biometricEnabled, authRepo, isActive, activePrefs, onLogout
                )(this)
            }
        }
    }
}

/**
 * A chip is selected only on an exact code match. A saved code other than "en" or "bn" selects
 * neither chip.
 */
@Composable
fun SettingsLanguageRow(currentLang: String, onEnglish: () -> Unit, onBangla: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Language, contentDescription = null, tint = TextPrimary)
        Spacer(Modifier.width(16.dp))
        Text("Language", Modifier.weight(1f), color = TextPrimary)
        FilterChip(selected = currentLang == "en", onClick = onEnglish, label = { Text("EN") })
        Spacer(Modifier.width(8.dp))
        FilterChip(selected = currentLang == "bn", onClick = onBangla, label = { Text("BN") })
    }
}

@Composable
fun SettingsDivider() {
    HorizontalDivider(color = Color(0xFFF3F4F6))
}

/**
 * The padding comes after clickable, so the whole padded row is the tap target.
 */
@Composable
fun SettingsNavRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = TextPrimary)
        Spacer(Modifier.width(16.dp))
        Text(title, color = TextPrimary)
    }
}

/**
 * The row itself is not clickable; only the Switch toggles the value.
 */
@Composable
fun SettingsSwitchRow(icon: ImageVector, title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = TextPrimary)
        Spacer(Modifier.width(16.dp))
        Text(title, Modifier.weight(1f), color = TextPrimary)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
