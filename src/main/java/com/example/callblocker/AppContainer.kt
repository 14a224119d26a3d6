/*
 * Builds every shared object of the app once from a Context, so features get the same database,
 * normalizer, settings and API client through one instance. Properties initialise top to bottom,
 * so each one is declared after the objects it receives; moving account or callActions above
 * rules, settings or contacts would hand them uninitialised values.
 */
package com.example.callblocker

import android.content.Context
import com.example.callblocker.data.AccountRepository
import com.example.callblocker.data.AiListRepository
import com.example.callblocker.data.AppDatabase
import com.example.callblocker.data.AppUpdater
import com.example.callblocker.data.CallerPhotoCache
import com.example.callblocker.data.ContactsChecker
import com.example.callblocker.data.HistoryRepository
import com.example.callblocker.data.PhoneRepository
import com.example.callblocker.data.ProfilePhotoCache
import com.example.callblocker.data.RuleRepository
import com.example.callblocker.data.SettingsRepository
import com.example.callblocker.data.remote.ApiClient
import com.example.callblocker.data.remote.TokenStore
import com.example.callblocker.domain.PhoneNumberNormalizer
import com.example.callblocker.screening.CallActions
import com.example.callblocker.screening.CallerCardOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Manual DI container; everything a feature needs is reached through this object.
 */
class AppContainer(context: Context) {

    /**
     * Private, so outside code reaches stored data only through the repositories below.
     */
    private val database = AppDatabase.build(context)

    val normalizer = PhoneNumberNormalizer()

    val settings = SettingsRepository(context)

    val rules = RuleRepository(database, normalizer)

    val history = HistoryRepository(database)

    val contacts = ContactsChecker(context)

    /**
     * The base URL comes from the callblocker.api system property, with a built-in default when
     * that property is unset.
     */
    private val api = ApiClient(System.getProperty("callblocker.api", "https://api.service.example/api/v1/"))

    val aiList = AiListRepository(database, api, settings)

    val updater = AppUpdater(context.applicationContext, api)

    val account = AccountRepository(api, TokenStore(context), rules, ProfilePhotoCache(context), normalizer, settings, CallerPhotoCache(context))

    val callerCards = CallerCardOverlay(context.applicationContext)

    val phone = PhoneRepository(context.applicationContext)

    val callActions = CallActions(context, settings, rules, contacts, account)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched in this
     * scope.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
