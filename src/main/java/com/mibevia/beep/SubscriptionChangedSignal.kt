package com.mibevia.beep

/** The subscription status changed (VipModel): 1 pending, 2 or 3 active. */
fun interface SubscriptionChangedSignal {
    fun dispatch(status: Int)
}
