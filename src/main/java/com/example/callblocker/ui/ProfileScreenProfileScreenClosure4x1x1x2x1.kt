package com.example.callblocker.ui

// Retry button of the profile screen: loads the profile again.
internal class ProfileScreenProfileScreenClosure4x1x1x2x1(
    private val viewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadProfile()
    }
}
