// Stand-in for Firebase's common registrar, which no registry here serves.
package com.google.firebase

class FirebaseCommonRegistrar {
    companion object {
        /** The name with spaces and slashes made underscores. */
        fun a(name: String) = name.replace(' ', '_').replace('/', '_')
    }
}
