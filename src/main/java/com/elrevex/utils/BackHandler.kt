/*
 * Implemented by screens; false means the press was not consumed and is left to the caller.
 */
package com.elreVex.utils

/** A screen that handles the back key itself; true when it consumed the press. */
interface BackHandler {
    fun onBackPressed(): Boolean
}
