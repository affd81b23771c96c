/*
 * Unit tests for the two guards that drop repeated verify requests, calling `tryStart`,
 * `markSuccess` and `finish` in the order the screens do. The guards are called on their types, so
 * their state carries from one call to the next.
 */
package com.dalrorel.ty.groupbuy

import com.dalrorel.ty.ui.groupbuy.MerchantOrderVerifyGuard
import com.dalrorel.ty.ui.profile.MerchantVerifyRequestGuard
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupBuyRulesTest {
    // A verify in flight blocks a second one; a verified code stays blocked for a while, another code does not.
    @Test
    fun verifyGuardStopsDoubleSubmissions() {
        assertTrue(MerchantOrderVerifyGuard.tryStart("A"))
        // While A is in flight, B is refused no matter what its code is.
        assertFalse(MerchantOrderVerifyGuard.tryStart("B"))
        MerchantOrderVerifyGuard.markSuccess("A")
        assertFalse(MerchantOrderVerifyGuard.tryStart("A"))
        // `markSuccess` ends the in-flight state but keeps A blocked, so B can now start.
        assertTrue(MerchantOrderVerifyGuard.tryStart("B"))
        // Releasing B leaves the guard idle for whatever runs next.
        MerchantOrderVerifyGuard.finish()
    }

    // The scanner sends a code once at a time, not again right after, and not again for a while once verified.
    @Test
    fun scannerGuardDropsRepeatedCodes() {
        assertTrue(MerchantVerifyRequestGuard.tryStart("C1"))
        assertFalse(MerchantVerifyRequestGuard.tryStart("C2"))
        MerchantVerifyRequestGuard.finish()
        // Even after `finish`, C1 is still refused right away, while a different code passes.
        assertFalse(MerchantVerifyRequestGuard.tryStart("C1"))
        assertTrue(MerchantVerifyRequestGuard.tryStart("C2"))
        MerchantVerifyRequestGuard.markSuccess("C2")
        assertTrue(MerchantVerifyRequestGuard.wasRecentlySuccessful("C2"))
        assertFalse(MerchantVerifyRequestGuard.tryStart("C2"))
    }
}
