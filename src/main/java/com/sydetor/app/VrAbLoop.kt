/*
 * Holds an optional loop start and end; either stays null when unset.
 */
package com.sydetor.app

class VrAbLoop {
    var loopStart: Long? = null
    var loopEnd: Long? = null
}
