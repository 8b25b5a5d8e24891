// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, which is not served here),
// with only the members that data/FirebaseProviderProfileRepository.kt calls. Documents live in
// memory for the life of the process; results come as play-services Tasks, like the real ones.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    private val documents = mutableMapOf<String, Map<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    internal fun write(path: String, data: Map<String, Any?>, merge: Boolean) = synchronized(documents) {
        val fields = (if (merge) documents[path].orEmpty() else emptyMap()) + data
        documents[path] = fields.filterValues { it !== FieldValue.DELETE }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(firestore.read(path)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        firestore.write(path, data, options.merge)
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as? String
    fun getDouble(field: String): Double? = (data?.get(field) as? Number)?.toDouble()
    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /** Keeps the stored fields that the written map does not name. */
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

class FieldValue private constructor() {
    companion object {
        internal val DELETE = FieldValue()

        /** Written as a field's value, removes that field. */
        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}
