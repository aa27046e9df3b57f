// Stand-in for Play services' OnCompleteListener, which no registry here serves.
package com.google.android.gms.tasks

interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
