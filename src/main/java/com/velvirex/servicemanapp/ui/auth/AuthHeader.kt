/*
 * Draws the shared auth header and the inline error line that the sign-up, login and PIN screens
 * place above and below their forms. AuthHeader paints an orange vertical gradient with rounded
 * bottom corners behind the status bar. It shows a back arrow only when a click handler is given,
 * then the title and a slightly dimmed subtitle. AuthError renders only for AuthUiState.Error and
 * draws nothing for every other state, so screens can place it without checking the state first.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.PrimaryOrangeDark

/** The orange header of the sign-up and login screens, as on the OTP screen. */
@Composable
fun AuthHeader(title: String, subtitle: String, onBackClick: (() -> Unit)? = null) {
    // The background is set before statusBarsPadding, so the gradient fills the area behind the
    // status bar while the text starts below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(PrimaryOrange, PrimaryOrangeDark)),
                RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp)
            )
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 10.dp)
    ) {
        // A null handler leaves out the button and its space entirely, so screens without back
        // navigation show the title higher up.
        if (onBackClick != null) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
        }
        Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 22.dp)) {
            Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(subtitle, color = Color.White.copy(alpha = 0.92f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun AuthError(uiState: AuthUiState) {
    // Only the Error state has a message; Idle, Loading and every success state compose nothing
    // here.
    if (uiState is AuthUiState.Error) {
        Text(
            uiState.message,
            color = Color(0xFFDC2626),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp)
        )
    }
}
