/*
 * Checked exception type carrying only a message string, with no cause.
 */
package com.fentato.phone.data.crypto

class CryptoManagerException(message: String) : Exception(message)
