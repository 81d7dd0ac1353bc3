package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvirex.servicemanapp.ui.components.ServiceManProfileAvatar
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.ui.theme.TextSecondary

// Profile card content: avatar, name and phone, and a chevron.
internal class SettingsProfileCardContent(
    private val name: String,
    private val phone: String
) {
    /**
     * Takes the Card's ColumnScope so it can be called directly from the Card content lambda.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar has a fixed 55dp size no matter what the name length is.
            ServiceManProfileAvatar(size = 55.dp)
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) gives the text column the leftover width, so a long name wraps and the
            // chevron stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // An empty name renders as an empty line, not a placeholder.
                Text(text = name, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(text = phone, color = TextSecondary, fontSize = 14.sp)
            }
            // The chevron is decorative and has no content description.
            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = TextSecondary)
        }
    }
}
