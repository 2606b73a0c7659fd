/*
 * Declares ClipboardBridge with no constructor parameters, members or behavior.
 */
package com.sydetor.app

class ClipboardBridge
