/*
 * A real Samba server for the tests, on 127.0.0.1:445 only (jcifs-ng's share listing always uses
 * 445), with its config, state and shares under target/samba: "media" open to guests, "private"
 * for the user smbtest (password in Samba's own database). Started once per test JVM, stopped at
 * exit with its helper processes, by their pid files. A lock file keeps two test JVMs of this
 * machine from holding port 445 at once.
 */
package com.sydetor.app.testing

import java.io.File
import java.util.concurrent.TimeUnit

object SambaServer {
    const val USER = "smbtest"
    const val PASSWORD = "smbtest-secret"
    private val root = File("target/samba").absoluteFile
    private val pidDir = File(root, "pid")
    private var started = false
    private var portLock: java.nio.channels.FileLock? = null

    /** The folder behind a share, for the test to put files in. */
    fun share(name: String): File = File(root, "shares/$name").apply { mkdirs() }

    @Synchronized
    fun start() {
        if (started) return
        if (portLock == null) portLock = java.nio.channels.FileChannel.open(
            java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "sydetor-samba.lock"),
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE,
        ).lock()
        stop()
        listOf("private", "lock", "state", "cache", "log").forEach { File(root, it).mkdirs() }
        pidDir.mkdirs()
        share("media"); share("private")
        File(root, "shares").walk().forEach { it.setReadable(true, false); it.setExecutable(it.isDirectory || it.canExecute(), false) }
        val conf = File(root, "smb.conf")
        conf.writeText(
            """
            [global]
              server role = standalone server
              interfaces = 127.0.0.1
              bind interfaces only = yes
              smb ports = 445
              disable netbios = yes
              private dir = $root/private
              lock directory = $root/lock
              state directory = $root/state
              cache directory = $root/cache
              pid directory = $pidDir
              ncalrpc dir = $root/lock/ncalrpc
              log file = $root/log/log.%m
              passdb backend = tdbsam:$root/private/passdb.tdb
              map to guest = Bad User
              guest account = nobody
              load printers = no
              printcap name = /dev/null
            [media]
              path = ${share("media")}
              guest ok = yes
              read only = yes
            [private]
              path = ${share("private")}
              valid users = $USER
              read only = no
            """.trimIndent() + "\n"
        )
        run("sh", "-c", "id $USER >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin $USER")
        run("sh", "-c", "printf '%s\\n%s\\n' '$PASSWORD' '$PASSWORD' | smbpasswd -c '$conf' -s -a $USER")
        run("smbd", "-D", "-s", conf.path)
        repeat(100) {
            if (runCatching { java.net.Socket("127.0.0.1", 445).close() }.isSuccess) {
                started = true
                Runtime.getRuntime().addShutdownHook(Thread { stop() })
                return
            }
            Thread.sleep(100)
        }
        error("smbd did not start; see $root/log")
    }

    /** Ends smbd and its helpers (samba-dcerpcd, rpc daemons) by their pid files. */
    fun stop() {
        pidDir.listFiles { f -> f.name.endsWith(".pid") }?.forEach { pidFile ->
            pidFile.readText().trim().toLongOrNull()?.let { pid ->
                ProcessHandle.of(pid).ifPresent { it.destroy(); it.onExit().get(10, TimeUnit.SECONDS) }
            }
            pidFile.delete()
        }
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "${command.joinToString(" ")}: $output" }
    }
}
