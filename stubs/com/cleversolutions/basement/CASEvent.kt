// Stand-in for the ads library's event: its subscribers, walked from the root node.
package com.cleversolutions.basement

class CASEvent<T> {
    class Node<T>(private val value: T, private val next: Node<T>?) {
        fun getNext() = next

        fun getValue() = value
    }

    @Volatile
    private var root: Node<T>? = null

    fun getRoot() = root

    /** Each change builds a new chain, so a walk that has begun goes on over the old one. */
    @Synchronized
    fun add(value: T) {
        val values = values()
        if (value !in values) root = chain(values + value)
    }

    @Synchronized
    fun remove(value: T) {
        root = chain(values() - value)
    }

    fun clear() {
        root = null
    }

    private fun values() = generateSequence(root) { it.getNext() }.map { it.getValue() }.toList()

    private fun chain(values: List<T>) = values.foldRight(null as Node<T>?) { value, next -> Node(value, next) }
}
