package com.taldemex.cabinet

class MobicombFirstPlansByPrice<T> :
    Comparator<T> {
    /**
     * Orders plans by ascending price; any element that is not a PhonePlan throws
     * ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as PhonePlan).price, (o2 as PhonePlan).price)
}
