package com.example.callblocker.ui

// Retry button of the profile screen: loads the profile again.
internal class RetryProfileLoad(
    private val viewModel: AccountViewModel,
) : () -> Unit {
    /**
     * Used inside remember(viewModel), so one instance serves all recompositions.
     */
    override fun invoke() {
        viewModel.loadProfile()
    }
}
