package com.dalrorel.ty.groupbuy

import com.dalrorel.ty.ui.groupbuy.MerchantOrderVerifyGuard
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupBuyRulesTest {
    // A verify in flight blocks a second one; a verified code stays blocked for a while, another code does not.
    @Test
    fun verifyGuardStopsDoubleSubmissions() {
        assertTrue(MerchantOrderVerifyGuard.tryStart("A"))
        assertFalse(MerchantOrderVerifyGuard.tryStart("B"))
        MerchantOrderVerifyGuard.markSuccess("A")
        assertFalse(MerchantOrderVerifyGuard.tryStart("A"))
        assertTrue(MerchantOrderVerifyGuard.tryStart("B"))
        MerchantOrderVerifyGuard.finish()
    }
}
