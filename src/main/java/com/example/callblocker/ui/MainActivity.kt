/*
 * Hosts the app's Compose UI and gives it three view models. Each is built lazily by an
 * activity-scoped factory from the application's appContainer, so they share its objects:
 * container.account goes to both AccountViewModel and PhoneViewModel. onCreate hands all three to
 * MainScreen inside the theme.
 */
package com.example.callblocker.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.callblocker.appContainer
import com.example.callblocker.ui.phone.PhoneViewModel
import com.example.callblocker.ui.theme.CallBlockerTheme

class MainActivity : ComponentActivity() {

    /**
     * The initializer runs only when the activity's ViewModelStore has no MainViewModel yet, so a
     * rotation reuses the existing instance.
     */
    private val viewModel: MainViewModel by viewModels {
        viewModelFactory {
            initializer {
                val container = application.appContainer
                MainViewModel(application, container)
            }
        }
    }

    private val accountViewModel: AccountViewModel by viewModels {
        viewModelFactory {
            initializer {
                val container = application.appContainer
                AccountViewModel(application, container.account)
            }
        }
    }

    private val phoneViewModel: PhoneViewModel by viewModels {
        viewModelFactory {
            initializer {
                val container = application.appContainer
                PhoneViewModel(container.phone, container.account, container.normalizer, container.settings)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the window draws behind the system bars from the first frame.
        enableEdgeToEdge()
        setContent {
            CallBlockerTheme {
                MainScreen(viewModel, accountViewModel, phoneViewModel)
            }
        }
    }
}
