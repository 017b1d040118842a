package app.docviewer.api

/** Bounds on the work a reader may do for one document. */
class Limits(val maxEntryUncompressed: Long)
