package com.taldemex.cabinet

internal class MobicombFirstPlansByPrice : Comparator<PhonePlan> {
    /**
     * Orders plans by ascending price.
     */
    override fun compare(o1: PhonePlan, o2: PhonePlan): Int = compareValues(o1.price, o2.price)
}
