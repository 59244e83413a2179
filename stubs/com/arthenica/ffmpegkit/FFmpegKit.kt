// Stand-in for FFmpegKit: hands the work to Debian's ffmpeg/ffprobe, run as child processes.
package com.arthenica.ffmpegkit

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

class Log internal constructor(val message: String)

/** time: ms of output written, speed: x realtime, size: bytes, bitrate: kbit/s. */
class Statistics internal constructor(
    val time: Double,
    val speed: Double,
    val size: Long,
    val bitrate: Double
)

object FFmpegKit {
    private val running = ConcurrentHashMap<Long, FFmpegSession>()

    /** Starts ffmpeg on a new background thread and returns at once; callbacks come on background threads. */
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): FFmpegSession {
        val session = FFmpegSession()
        running[session.sessionId] = session
        thread(name = "ffmpegkit-session-${session.sessionId}") {
            run(session, command, logCallback, statisticsCallback)
            completeCallback.apply(session)
        }
        return session
    }

    fun execute(command: String): FFmpegSession {
        val session = FFmpegSession()
        running[session.sessionId] = session
        run(session, command, null, null)
        return session
    }

    /** Cancels every running session. */
    fun cancel() {
        running.values.forEach { it.cancel() }
    }

    fun cancel(sessionId: Long) {
        running[sessionId]?.cancel()
    }

    private fun run(
        session: FFmpegSession,
        command: String,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?
    ) {
        val args = listOf("ffmpeg", "-hide_banner", "-nostdin", "-y", "-progress", "pipe:1", "-nostats") +
            FFmpegKitConfig.parseArguments(command).map(FFmpegKitConfig::safPath)
        try {
            val process = synchronized(session) {
                if (session.cancelled) null else ProcessBuilder(args).start().also { session.process = it }
            }
            if (process == null) {
                session.returnCode = ReturnCode(255)
                return
            }
            val progressReader = thread(name = "ffmpegkit-progress-${session.sessionId}") {
                readProgress(process, statisticsCallback)
            }
            forEachLine(process.errorStream) { line ->
                session.appendOutput(line)
                // As FFmpegKit does, an exception from a session's callback is logged and the session goes on.
                runCatching { logCallback?.apply(Log(line)) }.onFailure { System.err.println("Log callback: ${it.stackTraceToString()}") }
            }
            val exitCode = process.waitFor()
            progressReader.join()
            session.returnCode = ReturnCode(if (session.cancelled) 255 else exitCode)
        } catch (e: Exception) {
            session.failStackTrace = e.stackTraceToString()
            session.returnCode = ReturnCode(if (session.cancelled) 255 else 1)
        } finally {
            running.remove(session.sessionId)
        }
    }

    /** Turns the key=value blocks of -progress (each ends with a progress= line) into Statistics. */
    private fun readProgress(process: Process, statisticsCallback: StatisticsCallback?) {
        val values = HashMap<String, String>()
        forEachLine(process.inputStream) { line ->
            val key = line.substringBefore('=').trim()
            val value = line.substringAfter('=', "").trim()
            if (key != "progress") {
                values[key] = value
                return@forEachLine
            }
            // out_time_ms is in microseconds too, like out_time_us.
            val timeUs = number(values["out_time_us"] ?: values["out_time_ms"])
            val statistics = Statistics(
                time = timeUs / 1000.0,
                speed = number(values["speed"]?.removeSuffix("x")),
                size = number(values["total_size"]).toLong(),
                bitrate = number(values["bitrate"]?.removeSuffix("kbits/s"))
            )
            values.clear()
            runCatching { statisticsCallback?.apply(statistics) }.onFailure { System.err.println("Statistics callback: ${it.stackTraceToString()}") }
        }
    }

    /** Reads lines until the stream ends or is closed, as destroy() on cancel does. */
    private fun forEachLine(stream: InputStream, action: (String) -> Unit) {
        try {
            stream.bufferedReader().forEachLine(action)
        } catch (e: IOException) {
            // Closed by cancel().
        }
    }

    /** "N/A", missing or unparsable values give 0. */
    private fun number(text: String?): Double = text?.trim()?.toDoubleOrNull() ?: 0.0
}
