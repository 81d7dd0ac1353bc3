/*
 * Bound action that passes its captured conversation to the partner-profile callback when invoked.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class OpenPartnerProfile(
    private val onPartnerProfileClick: (Conversation) -> Unit,
    private val conversation: Conversation
) : () -> Unit {
    override fun invoke() {
        onPartnerProfileClick(conversation)
    }
}
