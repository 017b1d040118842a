/*
 * Builds compound files in memory and checks what Cfb reads from them and which error codes it
 * raises. image lays out a header, the FAT sector, an optional DIFAT sector, stream data, the mini
 * stream, the mini FAT and the directory, and open hands the bytes to Cfb through a ByteSource
 * wrapper. The corruption tests patch single little-endian words in a copy of the version 3 image;
 * sector n starts at byte (n+1)·512 there, because the header fills the first 512 bytes.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CfbTest {
    private val small = ByteArray(100) { it.toByte() }
    private val big = ByteArray(5000) { (it * 7).toByte() }
    private val ole = "ole!".toByteArray()
    /**
     * Uses 512-byte sectors: Big, at 5000 bytes, reaches the 4096-byte cutoff and gets a chain of
     * 10 regular sectors, Small and the Ole stream go to 64-byte mini sectors, and Empty has no
     * chain at all.
     */
    private val v3 = image(9, mapOf("Small" to small, "Big" to big, "Empty" to ByteArray(0), "ObjectPool/_1234/Ole" to ole))
    private val limits = Limits(1L shl 20)

    private fun open(b: ByteArray, l: Limits = limits) = Cfb(object : ByteSource {
        override val size = b.size.toLong()
        override fun readFully(offset: Long, len: Int) = b.copyOfRange(offset.toInt(), offset.toInt() + len)
    }, l)

    @Test
    fun opensVersion3AndReadsStreams() {
        val cfb = open(v3)
        assertEquals(5, cfb.entries[0].type)
        assertEquals(setOf("Small", "Big", "Empty", "ObjectPool"), cfb.childrenOf(cfb.entries[0]).map { it.name }.toSet())
        assertContentEquals(small, cfb.read("Small"))
        assertContentEquals(big, cfb.read("Big"))
        assertContentEquals(ByteArray(0), cfb.read("Empty"))
        // The path differs from the stored names only in letter case, so find is expected to match
        // regardless of case.
        assertContentEquals(ole, cfb.read(cfb.find("objectpool/_1234/OLE")!!))
    }

    @Test
    fun findAndReadAreNullForMissingPathsAndStorages() {
        val cfb = open(v3)
        assertNull(cfb.find("ObjectPool/_9/Ole"))
        assertNull(cfb.read("Missing"))
        // This path names a storage, which read is expected to refuse with null.
        assertNull(cfb.read("ObjectPool/_1234"))
    }

    @Test
    fun opensVersion4WithChainedDifat() {
        // Uses 4096-byte sectors, and the FAT sector is listed only in DIFAT sector 1, not in the
        // header.
        val cfb = open(image(12, mapOf("Small" to small, "Big" to big), difatChain = true))
        assertContentEquals(big, cfb.read("Big"))
        assertContentEquals(small, cfb.read("Small"))
    }

    @Test
    fun recognisesTheSignature() {
        assertTrue(Cfb.isCfb(v3))
        assertFalse(Cfb.isCfb(v3.copyOf(7)))
        assertFalse(Cfb.isCfb(ByteArray(8)))
    }

    @Test
    fun refusesBadInput() {
        fun code(b: ByteArray) = assertFailsWith<DocError.Corrupted> { open(b) }.message
        fun patched(at: Int, v: Int) = v3.copyOf().also { le32(it, at, v) }
        assertEquals("cfb_small", code(v3.copyOf(511)))
        assertEquals("cfb_sig", code(patched(0, 0)))
        // The four-byte write at offset 30 sets the sector shift to 10 and also clears the mini
        // sector shift at offset 32.
        assertEquals("cfb_sector", code(patched(30, 10)))
        assertEquals("cfb_nfat", code(patched(44, 1000)))
        val dirStart = Cfb.le32(v3, 48)
        // The FAT occupies sector 0, so its entry for sector k sits at byte 512 + 4k.
        assertEquals("cfb_chain", code(patched(512 + dirStart * 4, dirStart))) // directory sector points at itself
        // This word sets the root name length at 64 to 0 and the type byte at 66 to 2.
        assertEquals("cfb_root", code(patched((dirStart + 1) * 512 + 64, 0x0102_0000))) // root entry typed as a stream
        assertEquals("cfb_sector_range", code(patched(76, 1000))) // FAT sector past the end
        // Entry 1 is Small. The mini stream holds only 3 mini sectors (2 for Small and 1 for Ole),
        // and the test expects the error only when Small is read.
        val miniOut = patched((dirStart + 1) * 512 + 128 + 116, 100) // mini sector past the mini stream
        assertEquals("cfb_mini_range", assertFailsWith<DocError.Corrupted> { open(miniOut).read("Small") }.message)
    }

    @Test
    fun refusesStreamsOverTheLimit() {
        val cfb = open(v3, Limits(2048))
        assertContentEquals(small, cfb.read("Small"))
        assertEquals("cfb_stream_too_large", assertFailsWith<DocError.ResourceLimit> { cfb.read("Big") }.message)
        // The test expects the limit to be applied during open as well as in read.
        assertFailsWith<DocError.ResourceLimit> { open(v3, Limits(512)) }
    }

    private fun le32(b: ByteArray, at: Int, v: Int) {
        for (i in 0..3) b[at + i] = (v shr (8 * i)).toByte()
    }

    /**
     * A compound file with 2^[shift]-byte sectors holding [streams] by path, storages made from the paths:
     * sector 0 is the one FAT sector, then an optional DIFAT sector that lists it in place of the header,
     * the streams, mini stream, mini FAT and directory.
     */
    private fun image(shift: Int, streams: Map<String, ByteArray>, difatChain: Boolean = false): ByteArray {
        val ss = 1 shl shift
        val names = mutableListOf("Root Entry")
        val data = mutableListOf<ByteArray?>(null)
        val kids = mutableListOf(mutableListOf<Int>())
        for ((path, bytes) in streams) {
            val parts = path.split('/')
            // Walks the path parts from the root and reuses a child with the same name or appends
            // a new entry. Only the last part gets bytes, so the entries created before it become
            // storages.
            parts.foldIndexed(0) { k, parent, p ->
                kids[parent].firstOrNull { names[it] == p } ?: names.size.also {
                    names += p; data += if (k == parts.lastIndex) bytes else null; kids += mutableListOf<Int>(); kids[parent] += it
                }
            }
        }
        // Value -3 marks sector 0 as the FAT sector, and -4 marks sector 1 as the DIFAT sector.
        val fat = mutableListOf(-3)
        if (difatChain) fat += -4
        val body = ByteArrayOutputStream().apply { write(ByteArray(fat.size * ss)) }
        val miniFat = mutableListOf<Int>()
        val mini = ByteArrayOutputStream()
        // Appends a chain to table in which each unit points at the next and the last holds END,
        // then writes b padded to whole units. For example, 100 bytes in 64-byte units take 2
        // entries.
        fun alloc(b: ByteArray, unit: Int, table: MutableList<Int>, out: ByteArrayOutputStream): Int {
            if (b.isEmpty()) return Cfb.END
            val first = table.size
            val n = (b.size + unit - 1) / unit
            for (i in 1..n) table += if (i == n) Cfb.END else first + i
            out.write(b.copyOf(n * unit))
            return first
        }
        val starts = data.map { b -> if (b == null) Cfb.END else if (b.size < 4096) alloc(b, 64, miniFat, mini) else alloc(b, ss, fat, body) }
        val rootStart = alloc(mini.toByteArray(), ss, fat, body)
        val miniFatStart = alloc(ByteArray(miniFat.size * 4).also { b -> miniFat.forEachIndexed { i, v -> le32(b, i * 4, v) } }, ss, fat, body)
        val dir = ByteArray(names.size * 128)
        names.forEachIndexed { i, name ->
            val o = i * 128
            name.toByteArray(Charsets.UTF_16LE).copyInto(dir, o)
            dir[o + 64] = ((name.length + 1) * 2).toByte()
            dir[o + 66] = (if (i == 0) 5 else if (data[i] == null) 1 else 2).toByte()
            le32(dir, o + 68, -1)
            // Siblings form a chain of right links in insertion order, with every left link set to
            // -1.
            val sibs = if (i == 0) emptyList() else kids.first { i in it }
            le32(dir, o + 72, sibs.getOrElse(sibs.indexOf(i) + 1) { -1 })
            le32(dir, o + 76, kids[i].firstOrNull() ?: -1)
            le32(dir, o + 116, if (i == 0) rootStart else starts[i])
            le32(dir, o + 120, if (i == 0) mini.size() else data[i]?.size ?: 0)
        }
        val dirStart = alloc(dir, ss, fat, body)
        val out = body.toByteArray()
        fat.forEachIndexed { i, v -> le32(out, i * 4, v) }
        // The unused FAT slots are set to -1 (free).
        for (i in fat.size until ss / 4) le32(out, i * 4, -1)
        val h = ByteArray(ss)
        Cfb.SIG.copyInto(h)
        h[26] = (if (shift == 9) 3 else 4).toByte(); h[30] = shift.toByte(); h[32] = 6
        // The header holds 1 FAT sector, the directory start, the 4096 mini cutoff, the mini FAT
        // start, a mini FAT count of 1, and END for no DIFAT chain.
        for ((at, v) in listOf(44 to 1, 48 to dirStart, 56 to 4096, 60 to miniFatStart, 64 to 1, 68 to Cfb.END)) le32(h, at, v)
        for (i in 0 until 109) le32(h, 76 + i * 4, if (i == 0 && !difatChain) 0 else -1)
        if (difatChain) {
            for (i in 0 until ss / 4) le32(out, ss + i * 4, if (i == 0) 0 else -1)
            // The last slot of the DIFAT sector holds END, so no further DIFAT sector follows. The
            // header then names sector 1 as the first DIFAT sector and gives a count of 1.
            le32(out, ss + ss - 4, Cfb.END); le32(h, 68, 1); le32(h, 72, 1)
        }
        return h + out
    }
}
