/*
 * Declares a class with no members or state.
 */
package com.sydetor.app

internal class SmbPlaybackDeadline
