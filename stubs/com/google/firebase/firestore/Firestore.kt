/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): only the
 * members the app calls, over one in-process store that the whole process shares. Documents sit in
 * top-level collections, kept in document-id order. A write applies at once and returns a
 * completed Task; a snapshot listener gets the current state when it is added and again after
 * each write that changes what it watches, on the main thread.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun document(collection: String, id: String): DocumentSnapshot =
        synchronized(this) { DocumentSnapshot(id, collections[collection]?.get(id)) }

    internal fun run(query: Query): QuerySnapshot = synchronized(this) {
        QuerySnapshot(
            collections[query.path].orEmpty().entries
                .filter { (_, data) -> query.matches(data) }
                .take(query.max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                .map { (id, data) -> DocumentSnapshot(id, data) }
        )
    }

    /** Applies [change] to one document (null removes it) and refreshes every listener. */
    internal fun write(collection: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> =
        try {
            synchronized(this) {
                val docs = collections.getOrPut(collection) { TreeMap() }
                val next = change(docs[id])
                if (next == null) docs.remove(id) else docs[id] = next
                watches.forEach { it.refresh() }
            }
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }

    internal fun <T : Any> watch(snapshot: () -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(this) { Watch(snapshot, listener).also { watches += it; it.refresh() } }

    private inner class Watch<T : Any>(val snapshot: () -> T, val listener: EventListener<T>) : ListenerRegistration {
        private var last: T? = null
        @Volatile private var removed = false

        fun refresh() {
            val now = snapshot()
            if (now == last) return
            last = now
            main.post { if (!removed) listener.onEvent(now, null) }
        }

        override fun remove() {
            removed = true
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    internal val max: Long = Long.MAX_VALUE,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(db, path, filters + (field to stored(value, null)), max)

    /**
     * A limit of zero gives an empty result here, whereas Firestore rejects any limit that is not
     * positive.
     */
    fun limit(limit: Long): Query = Query(db, path, filters, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.watch({ db.run(this) }, listener)

    /**
     * Values are compared with Kotlin equality after whole numbers become Long, so filtering on 1
     * misses a stored 1.0; Firestore treats integer and floating-point values of the same number
     * as equal in queries.
     */
    internal fun matches(data: Map<String, Any?>) = filters.all { (field, value) -> data.containsKey(field) && data[field] == value }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, path, documentPath)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    val id: String,
) {
    /** The app only ever merges, so [options] is always SetOptions.merge(). */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.write(collection, id) { old -> merged(old.orEmpty(), data) }

    fun update(field: String, value: Any?): Task<Void> = db.write(collection, id) { old ->
        old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $collection/$id")
        old + (field to stored(value, old[field]))
    }

    fun delete(): Task<Void> = db.write(collection, id) { null }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.document(collection, id))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.document(collection, id) }, listener)
}

/** A nested map merges into the stored one, as SetOptions.merge() does for every field it names. */
private fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> =
    old + new.mapValues { (field, value) ->
        val before = old[field]
        if (value is Map<*, *> && before is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            merged(before as Map<String, Any?>, value as Map<String, Any?>)
        } else {
            stored(value, before)
        }
    }

/** The value as Firestore keeps it: whole numbers as Long, decimals as Double, sentinels applied. */
private fun stored(value: Any?, before: Any?): Any? = when (value) {
    is FieldValue.ServerTimestamp -> Date()
    is FieldValue.ArrayRemove -> (before as? List<*>).orEmpty().filter { it !in value.elements }
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to stored(v, null) }
    is Collection<*> -> value.map { stored(it, null) }
    is Array<*> -> value.map { stored(it, null) }
    else -> value
}

data class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as String?
    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()
    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()
    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
}

data class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class SetOptions private constructor() {
    companion object {
        @JvmStatic fun merge(): SetOptions = SetOptions()
    }
}

sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal class ArrayRemove(val elements: List<Any?>) : FieldValue()

    companion object {
        /**
         * Here the sentinel becomes the device's current java.util.Date as soon as the write
         * applies, whereas Firestore stores the server's time, reads it back as a Timestamp, and
         * by default shows null for it while the write is still pending.
         */
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.map { stored(it, null) })
    }
}
