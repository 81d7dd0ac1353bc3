package com.velvirex.servicemanapp.ui.home

// Maps a lazy list index to the key of the item at that index.
class CryptoKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws; null entries are handed to key unchanged.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
