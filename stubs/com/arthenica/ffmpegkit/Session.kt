// Stand-in for FFmpegKit: hands the work to Debian's ffmpeg/ffprobe, run as child processes.
package com.arthenica.ffmpegkit

import java.util.concurrent.atomic.AtomicLong

private val nextSessionId = AtomicLong(1)

abstract class Session internal constructor() {
    val sessionId: Long = nextSessionId.getAndIncrement()

    /** Null while the session is running. */
    @Volatile
    var returnCode: ReturnCode? = null
        internal set

    /** Stack trace of the exception thrown when starting the process, else null. */
    @Volatile
    var failStackTrace: String? = null
        internal set

    private val outputText = StringBuilder()

    val output: String
        get() = synchronized(outputText) { outputText.toString() }

    internal fun appendOutput(line: String) {
        synchronized(outputText) { outputText.append(line).append('\n') }
    }
}

class FFmpegSession internal constructor() : Session() {
    internal var process: Process? = null
    internal var cancelled = false

    /** Marks the session cancelled and destroys its process, if one runs. */
    internal fun cancel() {
        synchronized(this) {
            cancelled = true
            process?.destroy()
        }
    }
}

class FFprobeSession internal constructor() : Session()

class ReturnCode(val value: Int) {
    companion object {
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0

        fun isCancel(returnCode: ReturnCode?): Boolean = returnCode?.value == 255
    }
}
