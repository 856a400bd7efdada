/*
 * Wraps a string-producing function so the provider itself can be called.
 */
package com.garsavan.internal.service

class CountryCodeProvider(private val function: () -> String) {
    operator fun invoke() = function()
}
