package com.example.callblocker.ui

// Content type of a country picker item.
internal class CountryItemContentType(
    private val contentTypeOf: (Pair<String, String>) -> Any?,
    private val shown: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(shown[index])
}
