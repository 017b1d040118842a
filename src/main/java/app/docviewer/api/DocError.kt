package app.docviewer.api

/** A document that cannot be read; the message is the short code, e.g. `cfb_sig`. */
sealed class DocError(code: String) : Exception(code) {
    /** The bytes break the format. */
    class Corrupted(code: String) : DocError(code)

    /** The document asks for more than [Limits] allow. */
    class ResourceLimit(code: String) : DocError(code)
}
