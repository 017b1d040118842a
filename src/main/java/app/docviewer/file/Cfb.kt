package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import java.io.ByteArrayOutputStream
import java.util.BitSet

/**
 * A small reader for the **OLE2 / Compound File Binary (CFB)** format used by
 * legacy `.doc`, `.xls` and `.ppt`.
 *
 * Layout:
 *  - A 512-byte header (sig, sector size 2^shift, FAT geometry, directory + mini-FAT starts).
 *  - The FAT is a chain of sectors, each holding 4-byte little-endian entries; each entry gives
 *    the *next* sector of a stream (or [END]). Sector `i` lives at file offset `(i + 1) * size`
 *    (sector counting is offset by one, past the header).
 *  - Streams shorter than [miniCutoff] live in **mini sectors**, themselves a chain in
 *    the mini-FAT, whose byte store is the root entry's stream.
 *  - Directory entries are 128 bytes: 64-byte UTF-16 name, type (1 storage, 2 stream, 5 root),
 *    child/sibling red-black tree links, and (start, size).
 *
 * The directory sector chain is followed until [END] with a visited-set guard so a self-referencing
 * FAT cannot hang or exhaust the process. Heavy work is bounded by [Limits].
 */
class Cfb(private val src: ByteSource, private val limits: Limits) {

    val entries: List<DirEntry>

    private val sectorSize: Int
    private val miniSectorSize: Int
    private val miniCutoff: Long
    private val fat: IntArray
    private val miniFat: IntArray
    private val miniStream: ByteArray

    init {
        if (src.size < 512) throw DocError.Corrupted("cfb_small")
        val h = src.readFully(0, 512)
        if (!isCfb(h)) throw DocError.Corrupted("cfb_sig")
        val shift = le16(h, 30)
        if (shift != 9 && shift != 12) throw DocError.Corrupted("cfb_sector")
        sectorSize = 1 shl shift
        miniSectorSize = 1 shl le16(h, 32)
        val nFat = le32(h, 44)
        val dirStart = le32(h, 48)
        miniCutoff = le32(h, 56).toLong() and 0xFFFFFFFFL
        val miniFatStart = le32(h, 60)
        val nMiniFat = le32(h, 64)
        var difatStart = le32(h, 68)
        val nDifat = le32(h, 72)

        val maxSectors = ((src.size + sectorSize - 1) / sectorSize).toInt() + 1
        if (nFat < 0 || nFat > maxSectors) throw DocError.Corrupted("cfb_nfat")

        // DIFAT: first 109 FAT-sector locations live in the header, then optional DIFAT chain.
        val fatSectors = ArrayList<Int>()
        for (i in 0 until 109) {
            val s = le32(h, 76 + i * 4)
            if (s >= 0) fatSectors.add(s)
        }
        var guard = 0
        val difatSeen = BitSet()
        while (difatStart >= 0 && difatStart != END && guard++ < (nDifat.coerceIn(0, maxSectors) + 1)) {
            if (difatSeen.get(difatStart)) throw DocError.Corrupted("cfb_chain")
            difatSeen.set(difatStart)
            val b = sector(difatStart)
            val per = sectorSize / 4 - 1
            for (i in 0 until per) {
                val s = le32(b, i * 4)
                if (s >= 0) fatSectors.add(s)
            }
            difatStart = le32(b, per * 4)
        }

        // Assemble the FAT from the gathered FAT sectors.
        val fatList = IntArray(fatSectors.size * (sectorSize / 4))
        fatSectors.take(nFat).forEachIndexed { k, s ->
            val b = sector(s)
            for (i in 0 until sectorSize / 4) fatList[k * sectorSize / 4 + i] = le32(b, i * 4)
        }
        fat = fatList

        // Directory stream, following the chain with a visited-set guard.
        val dirBytes = chain(dirStart, -1, fat, sectorSize) { sector(it) }
        entries = buildList {
            val n = dirBytes.size / 128
            for (i in 0 until n) {
                val o = i * 128
                val nameLen = le16(dirBytes, o + 64)
                val type = dirBytes[o + 66].toInt()
                val name = if (nameLen in 2..64) String(dirBytes, o, nameLen - 2, Charsets.UTF_16LE) else ""
                val size = if (sectorSize == 512) le32(dirBytes, o + 120).toLong() and 0xFFFFFFFFL
                           else (le32(dirBytes, o + 120).toLong() and 0xFFFFFFFFL) or
                                ((le32(dirBytes, o + 124).toLong()) shl 32)
                add(DirEntry(i, name, type, le32(dirBytes, o + 68), le32(dirBytes, o + 72),
                    le32(dirBytes, o + 76), le32(dirBytes, o + 116), size))
            }
        }
        if (entries.isEmpty() || entries[0].type != 5) throw DocError.Corrupted("cfb_root")

        miniFat = if (nMiniFat > 0 && miniFatStart >= 0) {
            val b = chain(miniFatStart, -1, fat, sectorSize) { sector(it) }
            IntArray(b.size / 4) { le32(b, it * 4) }
        } else IntArray(0)

        val root = entries[0]
        miniStream = if (root.start >= 0 && root.size > 0) {
            chain(root.start, root.size, fat, sectorSize) { sector(it) }
        } else ByteArray(0)
    }

    // ---- raw access -------------------------------------------------------

    /** Bytes of sector [id] in the full (regular) sector space. */
    private fun sector(id: Int): ByteArray {
        val off = (id.toLong() + 1) * sectorSize
        if (id < 0 || off + sectorSize > src.size + sectorSize) throw DocError.Corrupted("cfb_sector_range")
        val len = minOf(sectorSize.toLong(), src.size - off).toInt()
        if (len <= 0) throw DocError.Corrupted("cfb_sector_range")
        return if (len == sectorSize) src.readFully(off, len)
        else src.readFully(off, len).copyOf(sectorSize)
    }

    /**
     * Follow a FAT chain from [start], returning at most [size] bytes (or all, if [size] < 0).
     * A visited-set guards against FAT loops; total bytes are bounded by [limits].
     */
    private fun chain(start: Int, size: Long, table: IntArray, unit: Int, read: (Int) -> ByteArray): ByteArray {
        if (size > limits.maxEntryUncompressed) throw DocError.ResourceLimit("cfb_stream_too_large")
        val out = ByteArrayOutputStream(if (size > 0) size.toInt() else unit * 4)
        val seen = BitSet()
        var s = start
        while (s >= 0 && s != END) {
            if (s >= table.size || seen.get(s)) throw DocError.Corrupted("cfb_chain")
            seen.set(s)
            out.write(read(s))
            if (size in 0..out.size().toLong()) break
            if (out.size() > limits.maxEntryUncompressed) throw DocError.ResourceLimit("cfb_stream_too_large")
            s = table[s]
        }
        val all = out.toByteArray()
        return if (size in 0 until all.size) all.copyOf(size.toInt()) else all
    }

    // ---- directory / streams ----------------------------------------------

    fun find(path: String): DirEntry? {
        var cur = entries[0]
        for (part in path.split('/')) cur = childrenOf(cur).firstOrNull { it.name.equals(part, true) } ?: return null
        return cur
    }

    /** Children of a storage entry, flattened from its red-black tree. */
    fun childrenOf(storage: DirEntry): List<DirEntry> {
        val out = ArrayList<DirEntry>()
        val stack = ArrayDeque<Int>()
        if (storage.child >= 0) stack.add(storage.child)
        var guard = 0
        while (stack.isNotEmpty() && guard++ < entries.size * 2) {
            val i = stack.removeLast()
            if (i < 0 || i >= entries.size) continue
            val e = entries[i]; out.add(e)
            if (e.left >= 0) stack.add(e.left)
            if (e.right >= 0) stack.add(e.right)
        }
        return out
    }

    /** Read the stream at [path] (e.g. `WordDocument`, `Workbook`, `PowerPoint Document`). */
    fun read(path: String): ByteArray? {
        val e = find(path) ?: return null
        if (!e.isStream) return null
        return read(e)
    }

    fun read(e: DirEntry): ByteArray {
        if (e.size > limits.maxEntryUncompressed) throw DocError.ResourceLimit("cfb_stream_too_large")
        if (e.size == 0L) return ByteArray(0)
        return if (e.size < miniCutoff) {
            chain(e.start, e.size, miniFat, miniSectorSize) { id ->
                val o = id * miniSectorSize
                if (o < 0 || o + miniSectorSize > miniStream.size) throw DocError.Corrupted("cfb_mini_range")
                miniStream.copyOfRange(o, o + miniSectorSize)
            }
        } else {
            chain(e.start, e.size, fat, sectorSize) { sector(it) }
        }
    }

    class DirEntry(val id: Int, val name: String, val type: Int, val left: Int, val right: Int,
                   val child: Int, val start: Int, val size: Long) {
        val isStream get() = type == 2
        val isStorage get() = type == 1 || type == 5
    }

    companion object {
        const val END = -2
        val SIG = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(),
                              0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte())
        fun isCfb(h: ByteArray) = h.size >= 8 && (0..7).all { h[it] == SIG[it] }
        fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        fun le32(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or
                ((b[i + 2].toInt() and 0xFF) shl 16) or ((b[i + 3].toInt() and 0xFF) shl 24)
    }
}
