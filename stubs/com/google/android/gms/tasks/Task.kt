// Stand-in for Play services' Task, which no registry here serves.
package com.google.android.gms.tasks

/**
 * Empty and constructible here, while Play services' Task is abstract.
 */
class Task<T>
