package com.example.callblocker.ui

// Default content type of the country picker's items: none.
internal object CountryNoContentType :
    (Pair<String, String>) -> Any? {
    override fun invoke(item: Pair<String, String>): Any? = null
}
