/*
 * Holds the two switches set in the logDie build-script block and read by the transform.
 */
package com.bramerio.logdie

open class LogDieExtension {
    var enableLogDie = false
    var logDetail = false
}
