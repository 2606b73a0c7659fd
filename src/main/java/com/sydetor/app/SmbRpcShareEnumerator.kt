/*
 * Lists the disk share names of an SMB host by opening the srvsvc named pipe on its IPC$ share and
 * making paged NetShareEnum calls over DCE/RPC. enumerateShares creates the pipe and wraps it in
 * Transport, then loops. Each MsrpcShareEnum request carries the last resume value, Transport writes the
 * request bytes and reads back one whole response fragment, and collectShareNames filters the
 * returned entries. The pipe and transport are closed by use in reverse order of opening. The
 * context built from empty Properties is released in finally on every outcome.
 */
package com.sydetor.app

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ImpersonationLevel
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.NamedPipe
import com.hierynomus.smbj.share.PipeShare
import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.dcerpc.DcerpcException
import jcifs.dcerpc.DcerpcHandle
import jcifs.dcerpc.msrpc.MsrpcShareEnum
import jcifs.dcerpc.msrpc.srvsvc
import java.io.IOException
import java.util.EnumSet
import java.util.Properties

internal object SmbRpcShareEnumerator {
    class Transport @Throws(DcerpcException::class) constructor(
        private val context: CIFSContext,
        private val session: Session,
        private val host: String,
        val pipe: NamedPipe,
    ) : DcerpcHandle(context, parseBinding("ncacn_np:$host[\\PIPE\\srvsvc]")) {
        override fun getServer(): String = host
        override fun getServerWithDfs(): String = host
        override fun getTransportContext(): CIFSContext = context
        override fun getSessionKey(): ByteArray =
            session.sessionContext.sessionKey?.encoded ?: throw CIFSException("SMB session has no key")

        /**
         * Writes the whole request first, then blocks for one response fragment; the return is the
         * byte count of that fragment in response.
         */
        override fun doSendReceiveFragment(
            buffer: ByteArray,
            start: Int,
            count: Int,
            response: ByteArray,
        ): Int {
            doSendFragment(buffer, start, count)
            return doReceiveFragment(response)
        }

        /**
         * Loops because one pipe write may accept fewer bytes than asked; each pass sends the tail
         * from start + sent and advances by the count the server reports as written.
         */
        override fun doSendFragment(buffer: ByteArray, start: Int, count: Int) {
            var sent = 0
            while (sent < count) {
                val written = pipe.write(buffer, start + sent, count - sent)
                // A zero or negative count would otherwise make the loop spin with no progress.
                if (written <= 0) throw IOException("SMB pipe closed while writing")
                sent += written
            }
        }

        /**
         * Reads exactly one DCE/RPC fragment: first the fixed 16-byte header, then the rest up to
         * the length the header declares.
         */
        override fun doReceiveFragment(buffer: ByteArray): Int {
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
    fun enumerateShares(session: Session, host: String): List<String> {
        val context = BaseContext(PropertyConfiguration(Properties()))
        try {
            val ipc = session.connectShare("IPC\$") as PipeShare
            // The pipe is opened for read and write with every sharing mode allowed; open fails
            // on an unsuccessful create before any handle is used.
            val access = EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE)
            val attrs = EnumSet.noneOf(FileAttributes::class.java)
            val sharing = EnumSet.allOf(SMB2ShareAccess::class.java)
            val options = EnumSet.noneOf(SMB2CreateOptions::class.java)
            ipc.open(
                "srvsvc", SMB2ImpersonationLevel.Impersonation, access, attrs, sharing,
                SMB2CreateDisposition.FILE_OPEN, options,
            ).use { pipe ->
                Transport(context, session, host, pipe).use { transport ->
                    val shares = linkedSetOf<String>()
                    // resume starts at 0 and is copied into each request's resume_handle; the
                    // resume_handle of each response becomes the next start point.
                    var resume = 0
                    // At most 256 pages are requested, so a server that keeps paging cannot hold
                    // the loop forever.
                    repeat(256) {
                        val response = MsrpcShareEnum(host).also { it.resume_handle = resume }
                        transport.sendrecv(response)
                        // Status 0 ends the listing, 234 asks for another page, and any other
                        // status aborts; status 5 is reported as access denied.
                        if (response.retval != 0 && response.retval != 234) {
                            val status = response.retval
                            val message = if (status == 5) {
                                "MSRPC access denied"
                            } else {
                                "MSRPC NetShareEnum status $status"
                            }
                            throw IOException(message)
                        }
                        shares += collectShareNames(response)
                        if (response.retval == 0) return shares.toList()
                        val next = response.resume_handle
                        // An unchanged resume value would request the same page again.
                        if (next == resume) throw IOException("MSRPC pagination did not advance")
                        resume = next
                    }
                    throw IOException("MSRPC share count limit exceeded")
                }
            }
        } finally {
            context.close()
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun collectShareNames(request: MsrpcShareEnum): ArrayList<String> {
        // A null entry array counts as empty, so any positive returned count then fails the check
        // below.
        val info = request.info as srvsvc.ShareInfoCtr1
        val entries = info.array ?: emptyArray<srvsvc.ShareInfo1>()
        val returned = info.count
        // Only the first count entries are used. For example, type 0x80000000 passes the filter
        // because its low 16 bits are zero, and type 1 does not. Trailing slashes and backslashes
        // are cut from the kept names.
        if (returned < 0 || returned > entries.size) throw IOException("Invalid RPC share count")
        // Only disk shares (type 0 in the low 16 bits) are kept.
        return entries
            .take(returned)
            .filter { (it.type and 0xffff) == 0 }
            .mapTo(ArrayList()) { it.netname.trimEnd('/', '\\') }
    }
}
