/*
 * Lists the disk share names of an SMB host by opening the srvsvc named pipe on its IPC$ share and
 * making paged NetShareEnum calls over DCE/RPC. enumerateShares creates the pipe and wraps it in
 * Transport, then loops. Each C3.c_2 request carries the last resume value, Transport.c writes the
 * request bytes and reads back one whole response fragment, and collectShareNames filters the
 * returned entries. The pipe and transport are closed by use in reverse order of opening. The
 * context built from empty Properties is released in finally on every outcome.
 */
package com.sydetor.app

import A3.a_2
import S2.e_2
import r3.b_2

import java.io.IOException
import java.util.EnumSet
import java.util.Properties

internal object SmbRpcShareEnumerator {
    class Transport @Throws(B3.e_2::class) constructor(
        context: a_2,
        session: b_2,
        host: String,
        val pipe: s3.h,
    ) : B3.f_2(context, B3.f_2.d("ncacn_np:$host[\\PIPE\\srvsvc]")) {
        /**
         * Writes the whole request first, then blocks for one response fragment; the return is the
         * byte count of that fragment in response.
         */
        override fun c(
            start: Int,
            count: Int,
            buffer: ByteArray,
            response: ByteArray,
        ): Int {
            b(start, count, buffer)
            return a(response)
        }

        /**
         * Loops because one pipe write may accept fewer bytes than asked; each pass sends the tail
         * from start + sent and advances by the count the server reports as written.
         */
        override fun b(start: Int, count: Int, buffer: ByteArray) {
            var sent = 0
            while (sent < count) {
                val data = o3.a_2(start + sent, count - sent, buffer)
                pipe.y.A(pipe.x, data.c, "Writing to {} from offset {}")
                val share = pipe.v as s3.j_2
                val fileId = pipe.w
                val written = (s3.m_2.b(
                    share.c(S2.u_2(share.y, fileId, share.F, share.w, data, share.B)),
                    "Write",
                    fileId,
                    s3.n_2.t,
                    share.C,
                ) as S2.v_2).e
                // A zero or negative count would otherwise make the loop spin with no progress.
                if (written <= 0) throw IOException("SMB pipe closed while writing")
                sent += written
            }
        }

        /**
         * Reads exactly one DCE/RPC fragment: first the fixed 16-byte header, then the rest up to
         * the length the header declares.
         */
        override fun a(buffer: ByteArray): Int {
            var read = pipe.read(buffer, 0, 16)
            if (read <= 0) throw IOException("SMB pipe closed before RPC response")
            while (read < 16) {
                val length = pipe.read(buffer, read, 16 - read)
                if (length <= 0) throw IOException("SMB pipe truncated RPC header")
                read += length
            }
            // Bytes 0 and 1 must hold RPC version 5.0; any other value means the stream is out of
            // step.
            if (buffer[0].toInt() != 5 || buffer[1].toInt() != 0) throw IOException("Invalid RPC header")
            // The fragment length is little-endian in header bytes 8 and 9; for example 0x48 then
            // 0x01 gives 0x0148 = 328 bytes, header included.
            val fragmentLength = (buffer[8].toInt() and 0xff) or ((buffer[9].toInt() and 0xff) shl 8)
            // Rejects lengths too short for the header, too long for buffer, or shorter than the
            // bytes already read.
            if (fragmentLength < 16 || fragmentLength > buffer.size || read > fragmentLength) {
                throw IOException("Invalid RPC fragment length")
            }
            while (read < fragmentLength) {
                val length = pipe.read(buffer, read, fragmentLength - read)
                if (length <= 0) throw IOException("SMB pipe truncated RPC fragment")
                read += length
            }
            return read
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun enumerateShares(session: b_2, host: String): List<String> {
        val context = a_2(z3.a_2(Properties()))
        try {
            val ipc = session.a("IPC\$") as s3.j_2
            // The pipe is opened for read and write with every sharing mode allowed, and s3.m_2.b
            // checks the create result before its handle is used.
            val access = EnumSet.of(L2.a_2.GENERIC_READ, L2.a_2.GENERIC_WRITE)
            val attrs = EnumSet.noneOf(N2.a_2::class.java)
            val sharing = EnumSet.allOf(R2.u_2::class.java)
            val options = EnumSet.noneOf(R2.d_2::class.java)
            val name = k3.b_2(ipc.c, "srvsvc")
            val request = S2.d_2(ipc.y, ipc.F, ipc.w, 3, access, attrs, sharing, options, name)
            val create = ipc.c(request)
            val handle = s3.m_2.b(create, "Create", name, s3.m_2.H, ipc.E) as e_2
            s3.h(handle.f, ipc, name).use { pipe ->
                Transport(context, session, host, pipe).use { transport ->
                    val shares = linkedSetOf<String>()
                    // resume starts at 0 and is copied into each request's F; the F of each
                    // response becomes the next start point.
                    var resume = 0
                    // At most 256 pages are requested, so a server that keeps paging cannot hold
                    // the loop forever.
                    repeat(256) {
                        val response = C3.c_2(host).also { it.F = resume }
                        transport.g(response)
                        // Status 0 ends the listing, 234 asks for another page, and any other
                        // status aborts; status 5 is reported as access denied.
                        if (response.A != 0 && response.A != 234) {
                            val status = response.A
                            val message = if (status == 5) {
                                "MSRPC access denied"
                            } else {
                                "MSRPC NetShareEnum status $status"
                            }
                            throw IOException(message)
                        }
                        shares += collectShareNames(response)
                        if (response.A == 0) return shares.toList()
                        val next = response.F
                        // An unchanged resume value would request the same page again.
                        if (next == resume) throw IOException("MSRPC pagination did not advance")
                        resume = next
                    }
                    throw IOException("MSRPC share count limit exceeded")
                }
            }
        } finally {
            context.a()
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun collectShareNames(request: C3.c_2): ArrayList<String> {
        // A null entry array counts as empty, so any positive returned count then fails the check
        // below.
        val info = request.D as C3.h
        val entries = info.v ?: emptyArray<C3.g>()
        val returned = info.c
        // Only the first c entries are used. For example, type 0x80000000 passes the filter
        // because its low 16 bits are zero, and type 1 does not. Trailing slashes and backslashes
        // are cut from the kept names.
        if (returned < 0 || returned > entries.size) throw IOException("Invalid RPC share count")
        // Only disk shares (type 0 in the low 16 bits) are kept.
        return entries
            .take(returned)
            .filter { (it.v and 0xffff) == 0 }
            .mapTo(ArrayList()) { it.c.trimEnd('/', '\\') }
    }
}
