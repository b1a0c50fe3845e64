/*
 * Each constant keeps its fixed code in value, independent of its ordinal, so reordering the
 * constants leaves the codes unchanged.
 */
package com.fenvabex.googleiap.billing

/**
 * The action that leads each callback to the game, in the series of the subscription status
 * callback (12200).
 */
enum class IabCallbackAction(val value: Int) {
    SyncFinished(12000),
    PurchaseFinished(12100)
}
