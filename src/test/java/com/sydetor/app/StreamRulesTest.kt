/*
 * The rules the streaming jobs rest on: the prefetching range stream, the whole-file reader of
 * scripts, and the HTTP server's range replies.
 */
package com.sydetor.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.EOFException
import java.io.IOException

/**
 * Drives the three rules directly with in-memory readers. Each request is recorded so block sizes
 * and offsets can be checked.
 */
class StreamRulesTest {
    /**
     * The period of 251 divides neither 65 536 nor 524 288, so a block copied from a shifted
     * offset would not match.
     */
    private val file = ByteArray(2_000_000) { (it % 251).toByte() }

    /** A positioned reader over [file] that records its calls and returns at most [cap] bytes. */
    private fun reader(calls: MutableList<Pair<Long, Int>>, cap: Int = Int.MAX_VALUE): (Long, Int) -> ByteArray = { offset, length ->
        synchronized(calls) { calls += offset to length }
        file.copyOfRange(offset.toInt(), offset.toInt() + minOf(length, cap))
    }

    @Test
    fun prefetchStreamAsksForGrowingBlocksWithinTheRemainingBytes() {
        val calls = mutableListOf<Pair<Long, Int>>()
        assertArrayEquals(file.copyOfRange(10, 1_000_010), SmbPrefetchInputStream(10, 1_000_000, reader(calls)).readBytes())
        // Blocks grow from 65 536 to 524 288, and the last one is cut to what remains. The offsets
        // are 10 + 65 536 = 65 546 and 65 546 + 524 288 = 589 834, and the last block is 1 000 000
        // - 65 536 - 524 288 = 410 176. Calls are sorted because they may be recorded out of
        // order.
        assertEquals(listOf(10L to 65_536, 65_546L to 524_288, 589_834L to 410_176), calls.sortedBy { it.first })
        // A short block moves the next request to where that block ended.
        val shortCalls = mutableListOf<Pair<Long, Int>>()
        assertArrayEquals(file.copyOf(100_000), SmbPrefetchInputStream(0, 100_000, reader(shortCalls, cap = 40_000)).readBytes())
        // Reads here are capped at 40 000. The 65 536 asked at 0 yields 40 000. 60 000 then
        // remain, less than the 524 288 block, so 60 000 is asked at 40 000 and again yields 40
        // 000. The last 20 000 come from 80 000.
        assertEquals(listOf(0L to 65_536, 40_000L to 60_000, 80_000L to 20_000), shortCalls.sortedBy { it.first })
    }

    @Test
    fun prefetchStreamEndsOnCloseOrAnEmptyBlockAndWrapsReadFailures() {
        val stream = SmbPrefetchInputStream(0, 1_000_000, reader(mutableListOf()))
        assertEquals(0, stream.read())
        // Close ends the stream: reads then return -1 even though bytes remain.
        stream.close()
        assertEquals(-1, stream.read(ByteArray(10), 0, 10))
        // An empty block counts as the end of the stream.
        assertEquals(-1, SmbPrefetchInputStream(0, 10) { _, _ -> ByteArray(0) }.read())
        // A block longer than requested is refused with IllegalArgumentException, not wrapped.
        assertThrows(IllegalArgumentException::class.java) { SmbPrefetchInputStream(0, 10) { _, _ -> ByteArray(20) }.read() }
        // Other reader failures surface as IOException, with the original error kept as the cause.
        val failure = assertThrows(IOException::class.java) { SmbPrefetchInputStream(0, 10) { _, _ -> error("refused") }.read() }
        assertTrue(failure.cause is IllegalStateException)
    }

    @Test
    fun wholeFileReaderReadsInHalfMebibyteChunksAndRefusesBadSizesAndReads() {
        val calls = mutableListOf<Pair<Long, Int>>()
        val bytes = SmbWholeFileReader.readWholeFile(1_200_000, 2_000_000) { buffer, position, offset, length ->
            calls += position to length
            file.copyInto(buffer, offset, position.toInt(), position.toInt() + minOf(length, 300_000))
            minOf(length, 300_000)
        }
        assertArrayEquals(file.copyOf(1_200_000), bytes)
        // Each ask is min(524 288, remaining), made from wherever the last short read ended. At
        // 300 000 per read, that gives offsets 0, 300 000, 600 000 and 900 000, and the last ask
        // is only the 300 000 left.
        assertEquals(listOf(0L to 524_288, 300_000L to 524_288, 600_000L to 524_288, 900_000L to 300_000), calls)
        // A size over the limit fails before any read; the reader here would throw if it were
        // called.
        assertEquals("smb file too large",
            assertThrows(IOException::class.java) { SmbWholeFileReader.readWholeFile(101, 100) { _, _, _, _ -> error("read") } }.message)
        // A read of 0 bytes before the size is reached ends in EOFException, and a reader claiming
        // more bytes than asked is refused.
        assertThrows(EOFException::class.java) { SmbWholeFileReader.readWholeFile(10, 100) { _, _, _, _ -> 0 } }
        assertThrows(IOException::class.java) { SmbWholeFileReader.readWholeFile(10, 100) { _, _, _, length -> length + 1 } }
    }

    @Test
    fun serverAnswersRangesWithPartialWholeOrUnsatisfiable() {
        fun reply(range: String?) = VideoHttpServer.reply(range, 1000)
        // Reply holds status, start and length for a 1000-byte file. No header, or a unit other
        // than bytes, serves the whole file with 200.
        assertEquals(SmbHttpRange.Reply(200, 0, 1000), reply(null))
        assertEquals(SmbHttpRange.Reply(200, 0, 1000), reply("items=1-2"))
        // Ranges are inclusive: 100-199 is 100 bytes.
        assertEquals(SmbHttpRange.Reply(206, 100, 100), reply("bytes=100-199"))
        assertEquals(SmbHttpRange.Reply(206, 900, 100), reply("bytes=900-"))
        // An end past the file is cut to the last byte.
        assertEquals(SmbHttpRange.Reply(206, 900, 100), reply("bytes=900-5000"))
        // A suffix range takes the last 250 bytes, starting at 750.
        assertEquals(SmbHttpRange.Reply(206, 750, 250), reply("bytes=-250"))
        // The unit matches in any case, and a suffix larger than the file covers all of it, still
        // as 206.
        assertEquals(SmbHttpRange.Reply(206, 0, 1000), reply("Bytes=-5000"))
        // A start at the size, or an end before the start, cannot be satisfied.
        assertEquals(416, reply("bytes=1000-").status)
        assertEquals(416, reply("bytes=500-400").status)
    }
}
