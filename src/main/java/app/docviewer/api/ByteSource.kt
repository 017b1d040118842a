package app.docviewer.api

/** Random access to a file's bytes, handed in by the library's caller. */
interface ByteSource {
    /** Byte count of the whole source. */
    val size: Long

    /** Exactly [len] bytes at [offset]. */
    fun readFully(offset: Long, len: Int): ByteArray
}
