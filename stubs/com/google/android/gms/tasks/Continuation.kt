// Stand-in for Play services' Continuation, which no registry here serves.
package com.google.android.gms.tasks

interface Continuation<T, R> {
    fun then(task: Task<T>): R
}
