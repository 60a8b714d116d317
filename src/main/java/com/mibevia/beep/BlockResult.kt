package com.mibevia.beep

/** The result of a database write that answers nothing: callbacks receive null. */
typealias BlockResult = Void?
