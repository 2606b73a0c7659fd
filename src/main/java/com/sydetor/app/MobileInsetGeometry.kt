/*
 * Declares an empty internal class with no members.
 */
package com.sydetor.app

internal class MobileInsetGeometry
