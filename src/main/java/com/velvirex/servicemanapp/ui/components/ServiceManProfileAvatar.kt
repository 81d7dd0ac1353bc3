/*
 * Draws a circular profile avatar whose image URL comes from ProfileImageUtils using the current
 * Android context, not from a parameter. A null or blank URL shows the placeholder drawable at
 * once. Otherwise Coil's SubcomposeAsyncImage loads the URL, with an orange spinner while it loads
 * and the same placeholder if it fails. Child sizes are fractions of the size parameter, so that
 * one value scales the whole avatar.
 */
package com.velvirex.servicemanapp.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.utils.ProfileImageUtils

@Composable
fun ServiceManProfileAvatar(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    borderWidth: Dp = 0.dp,
    name: String = ""
) {
    val context = LocalContext.current
    val profileImageUrl = ProfileImageUtils.getProfileImageUrl(context)
    // Takes only the first character and uppercases it, so "ravi kumar" gives "R" and an empty
    // name gives null.
    val firstInitial = name.firstOrNull()?.toString()?.uppercase()

    // Clipping before the background keeps the faint grey fill inside the circle, and the size set
    // here bounds the fillMaxSize children below.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.LightGray.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center
    ) {
        when {
            // Show placeholder if no image URL exists
            profileImageUrl.isNullOrBlank() -> {
                PlaceholderIcon(size)
            }

            // Show image with loading/error states
            else -> {
                // The subcompose variant lets the loading and error slots be composables, and Crop
                // fills the circle without stretching by trimming whatever overflows.
                SubcomposeAsyncImage(
                    model = profileImageUrl,
                    contentDescription = "Profile photo",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    loading = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner is half the avatar, for example 24dp for the default
                            // 48dp.
                            CircularProgressIndicator(
                                modifier = Modifier.size(size * 0.5f),
                                color = PrimaryOrange,
                                strokeWidth = 2.dp
                            )
                        }
                    },
                    error = {
                        // Always show placeholder instead of initials
                        PlaceholderIcon(size)
                    },
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

@Composable
private fun PlaceholderIcon(size: Dp) {
    // The icon is drawn at 70% of the avatar (33.6dp at 48dp) and 60% opacity, centred by the
    // parent Box, and its null contentDescription leaves it unannounced to accessibility services.
    Image(
        painter = painterResource(id = R.drawable.ic_profile_placeholder),
        contentDescription = null,
        modifier = Modifier.size(size * 0.7f),
        contentScale = ContentScale.Fit,
        alpha = 0.6f
    )
}

@Composable
private fun InitialsView(
    initials: String,
    size: Dp
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The font size reuses the Dp number as sp at 40%, so a 48dp avatar gives 19.2sp text.
        Text(
            text = initials,
            color = PrimaryOrange,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
