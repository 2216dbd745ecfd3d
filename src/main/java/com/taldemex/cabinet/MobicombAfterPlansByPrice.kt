package com.taldemex.cabinet

class MobicombAfterPlansByPrice<T> :
    Comparator<T> {
    /**
     * Same ascending price order; a non-PhonePlan element throws ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as PhonePlan).price, (o2 as PhonePlan).price)
}
