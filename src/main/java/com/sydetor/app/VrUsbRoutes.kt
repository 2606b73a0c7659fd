/*
 * Keeps a map from handles to normalized serial port names and reports which registered handles
 * have a name in the allowed set.
 */
package com.sydetor.app

class VrUsbRoutes {
    var allowedPorts = emptySet<String>()
    val portNames = LinkedHashMap<Int, String>()

    // Route keys are the port name with separators and dots replaced by '_'.
    @Synchronized
    fun registerPortName(handle: Int, portName: String) {
        // For example, "a/b.c" is stored as "serial_a_b_c".
        portNames[handle] = "serial_" + portName.replace('\\', '_').replace('.', '_').replace('/', '_')
    }

    @Synchronized
    fun listAllowedHandles(): List<Int> {
        val seen = linkedMapOf<Int, String>()
        for ((handle, normalized) in portNames) {
            if (normalized in allowedPorts) seen[handle] = normalized
        }
        return seen.keys.toList()
    }

}
