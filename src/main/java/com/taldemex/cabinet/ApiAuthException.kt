/*
 * An exception carrying an integer status next to its message.
 */
package com.taldemex.cabinet

class ApiAuthException(val status: Int, message: String) : Exception(message)
