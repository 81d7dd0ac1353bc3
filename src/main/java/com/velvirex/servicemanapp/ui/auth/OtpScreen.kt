/*
 * Shows the OTP entry step for several auth flows, chosen by purpose, and reads digits from an
 * on-screen VastKeypad rather than the system keyboard. Digits build up in otp. The sixth digit,
 * or the submit key once six are present, sends the code to AuthFlowViewModel.verifyOtp and
 * records it in submittedOtp. The screen watches the view model's uiState: Loading blocks input
 * and shows progress, OtpVerified hands the result to onVerified, OtpSent restarts the 60-second
 * resend countdown, and Error prints its message. Resending is offered only after the countdown
 * reaches zero.
 */
package com.velvirex.servicemanapp.ui.auth

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.components.VastKeypad
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.PrimaryOrangeDark
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * purpose picks the header texts and is passed unchanged to verifyOtp, sendOtp and onVerified.
 * onVerified receives phone, purpose and the accepted code, in that order.
 */
@Composable
fun OtpScreen(
    phone: String,
    purpose: String,
    onBackClick: () -> Unit,
    onVerified: (String, String, String) -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    val view = LocalView.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Skipped in layout previews, where the view is not backed by a real window. SideEffect runs
    // after every successful recomposition, so the orange status bar is reapplied each time. Light
    // status bar icons are turned off so they show as white against the orange header.
    if (!view.isInEditMode) {
        SideEffect {
            // The safe cast returns early when the context is not an Activity, for example when it
            // is a ContextWrapper, and leaves the window untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = PrimaryOrange.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    // The typed code, from 0 to 6 characters. Only the keypad callbacks and the resend action
    // change it.
    var otp by remember { mutableStateOf("") }
    // Holds the code that was sent to verifyOtp. It is what reaches onVerified, rather than
    // whatever otp holds when the result arrives.
    var submittedOtp by remember { mutableStateOf("") }
    // Remaining seconds before resend is allowed. 60 is shown as 01:00 and 59 as 00:59.
    var timer by remember { mutableIntStateOf(60) }

    val uiState by viewModel.uiState.collectAsState()
    val isLoading = uiState is AuthUiState.Loading
    
    // Any purpose not listed here, such as a signup flow, falls through to the phone-verification
    // title.
    val title = when(purpose) {
        "forgot_pin" -> "Verify OTP"
        "unlock" -> "Unlock Account"
        "login_device" -> "Verify Device"
        else -> "Phone Verification"
    }
    
    // Follows the same fallback as title, so an unknown purpose reads as the first step of signup.
    val stepLabel = when(purpose) {
        "unlock" -> "Unlock with OTP"
        "login_device" -> "New device security"
        "forgot_pin" -> "Secure PIN recovery"
        else -> "Step 1 of signup"
    }

    // Keyed on Unit, so this runs once when the screen enters composition. It keeps the system
    // keyboard out of the way of the custom keypad.
    LaunchedEffect(Unit) {
        keyboard?.hide()
    }

    // Timer logic
    LaunchedEffect(timer) {
        // The effect is keyed on timer, so each decrement cancels this run and starts a new one.
        // That gives one tick per second until 0, and then it stops. Setting timer back to 60 from
        // 0 starts the countdown again.
        if (timer > 0) {
            delay(1000)
            timer--
        }
    }

    // Handle verification success and resend results
    LaunchedEffect(uiState) {
        // The effect reruns only when uiState changes to a value that is not equal to the last
        // one. clearState is called after each handled result, before the next one arrives.
        if (uiState is AuthUiState.OtpVerified) {
            onVerified(phone, purpose, submittedOtp)
            viewModel.clearState()
        } else if (uiState is AuthUiState.OtpSent) {
            timer = 60 // Reset timer after a resend
            viewModel.clearState()
        }
    }

    // contentWindowInsets is zeroed, so system bars are handled by hand: statusBarsPadding in the
    // header and navigationBarsPadding in the bottom bar.
    Scaffold(
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFAFAFA))
                    .navigationBarsPadding()
            ) {
                if (isLoading) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = PrimaryOrange,
                        trackColor = Color(0xFFFFE4D9)
                    )
                }
                // Every keypad action is ignored while a request is loading.
                VastKeypad(
                    onDigitClick = { digit ->
                        if (!isLoading && otp.length < 6) {
                            otp += digit
                            // Auto-submits on the sixth digit. For example, with otp at "12345",
                            // tapping 6 makes "123456" and calls verifyOtp straight away.
                            if (otp.length == 6) {
                                keyboard?.hide()
                                submittedOtp = otp
                                viewModel.verifyOtp(phone, otp, purpose)
                            }
                        }
                    },
                    onDeleteClick = {
                        if (!isLoading && otp.isNotEmpty()) otp = otp.dropLast(1)
                    },
                    onSubmitClick = {
                        if (!isLoading && otp.length == 6) {
                            submittedOtp = otp
                            viewModel.verifyOtp(phone, otp, purpose)
                        }
                    }
                )
            }
        },
        containerColor = Color.White,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color.White)
        ) {
            // The gradient header sits under the status bar. Its inner statusBarsPadding pushes
            // the back button and titles below the system icons.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(PrimaryOrange, PrimaryOrangeDark)
                        ),
                        shape = RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 22.dp)
                    ) {
                        Text(
                            text = title,
                            color = Color.White,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.3).sp
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = stepLabel,
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 22.dp)
                    .padding(top = 22.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An info card that shows the phone number the code was requested for.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(8.dp, RoundedCornerShape(18.dp), spotColor = Color(0x33F95C00))
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0xFFFFE4D9), RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFFFF1EB)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.MarkEmailRead,
                            contentDescription = null,
                            tint = PrimaryOrange,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Code sent via SMS",
                            color = TextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "A verification code has been sent to your sms.",
                            color = TextSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                        Text(
                            text = phone,
                            color = PrimaryOrange,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(28.dp))
                Text(
                    text = "Enter verification code",
                    color = Color(0xFF0F172A),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Type the 6-digit code from your SMS",
                    color = TextSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp, bottom = 20.dp)
                )
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Draws six fixed cells from otp rather than a text field. Each cell takes an
                    // equal share of the width through weight(1f).
                    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (i in 0 until 6) {
                val digit = if (i < otp.length) otp[i].toString() else ""
                // The focused cell is the first empty one. With otp "123", cells 0 to 2 show
                // digits, cell 3 shows an orange "|" caret, and cells 4 and 5 are blank. With six
                // digits, no cell is focused.
                val isFocused = i == otp.length && otp.length < 6
                val isFilled = digit.isNotEmpty()
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(66.dp)
                        .shadow(
                            elevation = if (isFocused) 10.dp else 3.dp,
                            shape = RoundedCornerShape(16.dp),
                            spotColor = Color(if (isFocused) 0x55F95C00 else 0x22000000)
                        )
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (isFocused) Color(0xFFFFF1EB) else Color.White)
                        .border(
                            width = if (isFocused || isFilled) 2.5.dp else 1.5.dp,
                            color = if (isFocused) PrimaryOrange else if (isFilled) Color(0xFFE07A4F) else Color(0xFFD1D5DB),
                            shape = RoundedCornerShape(16.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = digit.ifEmpty { if (isFocused) "|" else "" },
                        color = if (digit.isEmpty()) PrimaryOrange else Color(0xFF0F172A),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Shows the countdown until timer reaches 0, then swaps in the clickable resend
                // text.
                if (timer > 0) {
                    Text(
                        text = String.format("Resend code in %02d:%02d", timer / 60, timer % 60),
                        color = Color(0xFF374151),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Disabled while loading. It clears the typed digits before asking for a new
                    // code, and the countdown restarts only when the view model reports OtpSent.
                    Text(
                        text = "Resend Code",
                        color = PrimaryOrange,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.clickable(enabled = !isLoading) {
                            otp = ""
                            viewModel.sendOtp(phone, purpose)
                        }
                    )
                }

                // uiState is a delegated property, so Kotlin cannot smart-cast it after the is
                // check, and the explicit cast is needed. The message stays until uiState moves to
                // another state.
                if (uiState is AuthUiState.Error) {
                    Text(
                        text = (uiState as AuthUiState.Error).message,
                        color = Color(0xFFDC2626),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp)
                    )
                }
                viewModel.lastDebugOtp?.let { debug ->
                    Text(
                        text = "Dev OTP: $debug",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }
                // Shown along with the linear bar in the bottom bar, and for the same Loading
                // state.
                if (isLoading) {
                    CircularProgressIndicator(
                        color = PrimaryOrange,
                        strokeWidth = 3.dp,
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .size(28.dp)
                    )
                }
            }
        }
    }
}
