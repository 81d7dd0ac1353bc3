package com.velvirex.servicemanapp.ui.chat

// The key of a row of the message list.
internal object ChatRowKey : (ChatRow) -> Any {
    /**
     * The h_ and a_ prefixes keep header and album keys apart from message ids. A message without
     * an id falls back to its identity hash, which changes with the instance. An album with no
     * messages throws from first().
     */
    override fun invoke(row: ChatRow): Any = when (row) {
        is ChatRow.Header -> "h_" + row.text
        is ChatRow.Single -> row.message.id ?: System.identityHashCode(row.message)
        is ChatRow.Album -> "a_" + row.messages.first().id
    }
}
