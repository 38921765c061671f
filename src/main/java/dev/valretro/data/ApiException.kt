package dev.valretro.data

import java.io.IOException

/** A failed server call; [code] is the HTTP status, or 0 when there was no response to read. */
class ApiException(message: String, val code: Int = 0) : IOException(message)
