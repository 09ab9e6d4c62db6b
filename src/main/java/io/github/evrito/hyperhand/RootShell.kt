/*
 * Runs shell commands through the first su binary on a fixed list that can be started, trying each
 * path in order. hasRoot checks that su reports uid 0. su returns null on success and a message
 * otherwise. Both read the process's stdout through readStream.
 */
package io.github.evrito.hyperhand

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

object RootShell {

    private val BINS = arrayOf("su", "/system/bin/su", "/debug_ramdisk/su", "/sbin/su")

    /** 返回 true 表示 root 可用 */
    fun hasRoot(): Boolean {
        for (su in BINS) {
            var p: Process? = null
            try {
                p = Runtime.getRuntime().exec(arrayOf(su, "-c", "id -u"))
                // A timeout ends the probe with false instead of trying the remaining binaries.
                if (!p.waitFor(10_000, TimeUnit.MILLISECONDS)) return false
                val out = p.inputStream.readStream().trim()
                // 第一个能启动的 su 决定结果
                return p.exitValue() == 0 && out == "0"
            } catch (_: Throwable) {
            } finally {
                p?.destroy()
            }
        }
        return false
    }

    /** null = 成功；非 null = 错误/输出信息 */
    fun su(cmd: String, timeoutMs: Long): String? {
        var lastErr = "未找到可用的 su"
        for (suBin in BINS) {
            var p: Process? = null
            try {
                p = Runtime.getRuntime().exec(arrayOf(suBin, "-c", cmd))
                // Stdout is read to the end of the stream only after the process exits within the
                // timeout, so a command that runs on cannot block the read.
                if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    p.destroy()
                    return "执行超时"
                }
                val out = p.inputStream.readStream()
                val code = p.exitValue()
                // A nonzero exit returns the trimmed output, or for example exit 1 when there is
                // no output.
                if (code != 0) return out.trim().ifEmpty { "exit $code" }
                return null
            } catch (e: Throwable) {
                // Only an exception moves on to the next path; if every path fails, the last error
                // message is returned.
                lastErr = e.message ?: "exec 失败"
            } finally {
                p?.destroy()
            }
        }
        return lastErr
    }

    private fun InputStream.readStream(): String {
        return try {
            val bo = ByteArrayOutputStream()
            val buf = ByteArray(512)
            while (true) {
                val n = read(buf)
                if (n <= 0) break
                bo.write(buf, 0, n)
            }
            bo.toByteArray().toString(Charsets.UTF_8)
        } catch (_: Throwable) {
            ""
        }
    }
}
