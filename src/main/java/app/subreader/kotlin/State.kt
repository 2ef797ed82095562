/*
 * Pairs a mutable playing flag with a mutable time, compared by value.
 */
package app.subreader.kotlin

data class State(var playing: Boolean, var time: Double)
