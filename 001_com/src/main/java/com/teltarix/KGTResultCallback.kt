/*
 * A single-method callback that hands a KGTResult back to its caller; a Kotlin lambda can
 * implement it.
 */
package com.teltarix

fun interface KGTResultCallback<T> {
    fun onResult(result: KGTResult<T>)
}
