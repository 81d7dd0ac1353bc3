package com.velvirex.servicemanapp.ui.home

// Maps a lazy list index to the key of the item at that index.
class CardTypeKeyAtIndex(
    private val key: (Pair<String, Int>) -> Any,
    private val items: List<Pair<String, Int>>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
