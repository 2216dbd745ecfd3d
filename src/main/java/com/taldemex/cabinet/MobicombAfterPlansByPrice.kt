/*
 * Comparator that orders PhonePlan values by their price fields with compareValues, so the lower
 * price comes first.
 */
package com.taldemex.cabinet

internal class MobicombAfterPlansByPrice : Comparator<PhonePlan> {
    /**
     * Same ascending price order.
     */
    override fun compare(o1: PhonePlan, o2: PhonePlan): Int = compareValues(o1.price, o2.price)
}
