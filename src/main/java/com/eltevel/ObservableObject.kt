package com.eltevel

import java.util.Observable

/**
 * Tells its observers, with a Boolean, whether the device is connected.
 */
class ObservableObject private constructor() : Observable() {

    fun updateValue(connected: Boolean) {
        setChanged()
        notifyObservers(connected)
    }

    companion object {
        private val instance = ObservableObject()

        fun getInstance(): ObservableObject = instance
    }
}
