/*
 * Each result carries its code in value rather than its ordinal, so adding or reordering constants
 * keeps existing codes intact.
 */
package com.fenvabex.googleiap.billing

/**
 * Purchase results sent to the game; UserCancelled and Other keep the codes message 129 uses.
 */
enum class IabResult(val value: Int) {
    Success(0),
    UserCancelled(1),
    Other(2),
    RepeatedPurchase(3),
    ValidationFailed(4),
    InvalidReceipt(5),
    NoUnfinishedTransaction(6)
}
