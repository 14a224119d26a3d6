package com.example.callblocker.ui

// Key of a country picker item: its ISO code.
internal class CountryItemKey(
    private val keyOf: (Pair<String, String>) -> Any,
    private val shown: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(shown[index])
}
