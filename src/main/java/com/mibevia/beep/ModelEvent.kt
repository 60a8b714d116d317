package com.mibevia.beep

/** A change a model reports to UsersDB.onModelEvent. */
class ModelEvent
