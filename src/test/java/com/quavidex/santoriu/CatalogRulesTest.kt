package com.quavidex.santoriu

import com.quavidex.santoriu.model.Effect
import com.quavidex.santoriu.model.EffectCategory
import com.quavidex.santoriu.model.EffectsCatalog
import com.quavidex.santoriu.model.itemsFor
import com.quavidex.santoriu.unlock.UnlockConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class CatalogRulesTest {
    @Test fun unlockLinksAndWaitsFallBack() {
        val c = UnlockConfig(claim_link = "claim", wait_seconds = 7, wait_signup = 0, wait_accept1 = -1, wait_accept2 = 4)
        assertEquals(listOf("claim", "claim", "claim"), listOf(c.invite1(), c.invite2(), c.inviteOrClaim()))
        assertEquals(listOf(7, 7, 4), listOf(c.waitSignup(), c.waitAccept1(), c.waitAccept2()))
        val d = c.copy(invite_link = "a", invite_link_2 = "b")
        assertEquals(listOf("a", "b", "a"), listOf(d.invite1(), d.invite2(), d.inviteOrClaim()))
    }

    @Test fun relockMsIsZeroWhenOff() {
        assertEquals(5_400_000L, UnlockConfig(relock_hours = 1.5).relockMs())
        assertEquals(0L, UnlockConfig(relock_enabled = false).relockMs())
        assertEquals(0L, UnlockConfig(relock_hours = 0.0).relockMs())
    }

    @Test fun itemsForKeepsEachCategory() {
        val cat = EffectsCatalog(recall = listOf(Effect(id = "r")), elimination = listOf(Effect(id = "e1"), Effect(id = "e2")))
        assertEquals(listOf("e1", "e2"), cat.itemsFor(EffectCategory.ELIMINATION).map { it.effect.id })
        assertEquals(EffectCategory.RECALL, cat.itemsFor(EffectCategory.RECALL).single().category)
        assertEquals(emptyList<Any>(), cat.itemsFor(EffectCategory.TRAIL))
    }
}
