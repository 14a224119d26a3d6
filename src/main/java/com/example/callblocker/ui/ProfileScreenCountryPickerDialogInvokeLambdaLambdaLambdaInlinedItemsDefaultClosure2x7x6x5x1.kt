package com.example.callblocker.ui

// Default content type of the country picker's items: none.
internal object ProfileScreenCountryPickerDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x7x6x5x1 :
    (Pair<String, String>) -> Any? {
    override fun invoke(item: Pair<String, String>): Any? = null
}
