package com.garsavan.internal.service

import java.util.UUID

/**
 * Makes a new random id on every call.
 */
class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
