/*
 * Two identities match only when both are non-empty after normalization, so blank values never
 * match each other, while "C:\v\a\" and "C:/v/a" do.
 */
package com.sydetor.app

/**
 * Compares source identities after trimming, turning backslashes into slashes and dropping
 * trailing slashes.
 */
object SkyboxSourceIdentity {
    @JvmStatic
    fun matchesSource(actual: String, expected: String): Boolean {
        val actualPath = normalizePath(actual)
        val expectedPath = normalizePath(expected)
        return actualPath.isNotEmpty() &&
            expectedPath.isNotEmpty() &&
            actualPath == expectedPath
    }

    @JvmStatic
    fun normalizePath(value: String): String =
        value.trim().replace('\\', '/').trimEnd('/')
}
