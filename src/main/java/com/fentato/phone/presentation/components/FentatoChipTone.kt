/*
 * Defines six fixed tone constants, compared by identity and declaration order.
 */
package com.fentato.phone.presentation.components

enum class FentatoChipTone {
    Ok,
    Off,
    Warn,
    Err,
    Accent,
    Violet
}
