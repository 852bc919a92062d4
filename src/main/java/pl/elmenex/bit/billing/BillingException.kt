/*
 * fromResult keeps the code for callers to test and builds the text: code 3 with debug message x
 * gives "Billing response 3: x".
 */
package pl.elmenex.bit.billing

import com.android.billingclient.api.BillingResult

/**
 * A billing call that answered with a response code other than OK.
 */
class BillingException(val responseCode: Int, message: String) : Exception(message) {

    companion object {
        fun fromResult(result: BillingResult) =
                BillingException(result.responseCode, "Billing response ${result.responseCode}: ${result.debugMessage}")
    }
}
