/*
 * Creates one instance per holder on first use.
 */
package com.elreVex.db

/** Holds the one instance that [creator] makes on first use, for database companions. */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    /**
     * Double-checked locking; after first use creator is dropped and later arguments are ignored.
     */
    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also {
            instance = it
            creator = null
        }
    }
}
