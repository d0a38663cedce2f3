/*
 * Maps one category's catalog entries to EffectItems tagged with that category.
 */
package com.quavidex.santoriu.model

/**
 * There is no else branch, so each EffectCategory value needs its own case.
 */
fun EffectsCatalog.itemsFor(cat: EffectCategory): List<EffectItem> =
    when (cat) {
        EffectCategory.RECALL -> recall.map { EffectItem(cat, it) }
        EffectCategory.ELIMINATION -> elimination.map { EffectItem(cat, it) }
        EffectCategory.EMOTE -> emote.map { EffectItem(cat, it) }
        EffectCategory.TRAIL -> trail.map { EffectItem(cat, it) }
    }
