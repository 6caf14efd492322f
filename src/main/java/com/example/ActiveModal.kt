/*
 * Six constants naming which modal is active, NONE among them.
 */
package com.example

enum class ActiveModal {
    NONE, ADD_TRANSACTION, ADD_AGENDA, SCANNER, SCANNER_VOICE, SCANNER_AGENDA
}
