package com.mibevia.beep

/** Base of the main screen's tabs: they know their screen and reload on [refresh]. */
abstract class BaseFragment : BaseFragment2() {
    var screen: BaseFragment2? = null
        private set

    fun setScreen(screen: BaseFragment2?) {
        this.screen = screen
    }

    open fun refresh() {
        onRefresh()
    }

    open fun onRefresh() {
    }
}
