package co.lorrenor.app.feature.wallet

/**
 * Default per-item lambda for the wallet's transaction LazyColumn items;
 * always yields null.
 */
internal val walletDefaultKey: (Any?) -> Any? = { null }
