/*
 * Covers four helpers in one test: uppercase hex MD5, ${AUCTION_PRICE} substitution, lenient Bid
 * decoding and the system-property log switch.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.publisher.nativead.substituteAuctionPrice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun `md5, price macros, lenient JSON and the log switch`() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", "abc".toMD5())

        // Every macro occurrence is replaced; a null price leaves the macro's place empty.
        assertEquals("a=1.5&b=1.5", "a=\${AUCTION_PRICE}&b=\${AUCTION_PRICE}".substituteMacroses(1.5f))
        assertEquals("a=", "a=\${AUCTION_PRICE}".substituteMacroses(null))
        assertEquals("p=0.25", "p=\${AUCTION_PRICE}".substituteAuctionPrice(0.25f))

        // Unquoted keys and values are accepted, and the unknown field is ignored.
        val bid = Json().decodeFromString(Bid.serializer(), "{adm: markup, price: 2, unknown: {x: 1}}")
        assertEquals("markup", bid.adm)
        assertEquals(2f, bid.price)

        assertFalse(AdbUtil.canShowLogs("debug.test.logs"))
        // An unset property gives false; the uppercase value TRUE turns logs on.
        ShadowSystemProperties.override("debug.test.logs", "TRUE")
        assertTrue(AdbUtil.canShowLogs("debug.test.logs"))
    }
}
