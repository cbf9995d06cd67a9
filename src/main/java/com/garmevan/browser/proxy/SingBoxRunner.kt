/*
 * Runs the bundled sing-box binary as a child process. start writes the config file, launches "run
 * -c" and streams merged output to Logcat on a daemon thread. It then reports whether the process
 * survived a short wait. start and stop are synchronized and share process and configHash, and
 * start stops any earlier process first.
 */
package com.garmevan.browser.proxy

import android.content.Context
import android.util.Log
import java.io.File

class SingBoxRunner(private val context: Context) {
    companion object {
        const val WEBVIEW_PROXY_PORT = 18888
        const val SINGBOX_PORT = 18889
        private const val TAG = "SingBoxRunner"
    }

    private val configFile: File
        get() = File(context.filesDir, "garmevan-sing-box.json")

    private var process: Process? = null
    private var configHash: Int? = null

    val isRunning: Boolean
        get() = process?.isAlive == true

    @Synchronized
    fun start(configJson: String): Boolean {
        val hash = configJson.hashCode()
        // Skips a restart only when the process is alive and the new text hashes like the running
        // config.
        if (isRunning && configHash == hash) return true
        stop()

        val bin = File(context.applicationInfo.nativeLibraryDir, "libsingbox.so")
        // A file under 1,000,000 bytes counts as missing.
        if (!bin.exists() || bin.length() < 1_000_000) {
            Log.w(TAG, "sing-box native lib missing: ${bin.absolutePath}")
            return false
        }

        configFile.writeText(configJson)
        return try {
            val pb = ProcessBuilder(
                bin.absolutePath,
                "run",
                "-c",
                configFile.absolutePath,
            )
            pb.directory(context.filesDir)
            pb.redirectErrorStream(true)
            val proc = pb.start()
            process = proc
            // This is recorded before the alive check; if the process exits, isRunning turns false
            // and the next start relaunches it anyway.
            configHash = hash
            Thread {
                try {
                    proc.inputStream.bufferedReader().use { reader ->
                        reader.lineSequence().forEach { line -> Log.i(TAG, line) }
                    }
                } catch (_: Exception) {
                }
            }.apply {
                isDaemon = true
                name = "singbox-log"
            }.start()
            // Blocks the caller, holding the lock, for 2.5 s so an early crash returns false.
            Thread.sleep(2500)
            proc.isAlive
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        process?.destroy()
        // The old process lets go of its port before a new one is started.
        process?.waitFor()
        process = null
        configHash = null
    }
}
