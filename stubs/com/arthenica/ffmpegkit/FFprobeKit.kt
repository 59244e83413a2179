// Stand-in for FFmpegKit: hands the work to Debian's ffmpeg/ffprobe, run as child processes.
package com.arthenica.ffmpegkit

object FFprobeKit {
    /** Runs ffprobe synchronously; output holds what it printed (stdout and stderr). */
    fun execute(command: String): FFprobeSession {
        val session = FFprobeSession()
        val args = listOf("ffprobe", "-hide_banner") + FFmpegKitConfig.parseArguments(command).map(FFmpegKitConfig::safPath)
        try {
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            process.inputStream.bufferedReader().forEachLine { session.appendOutput(it) }
            session.returnCode = ReturnCode(process.waitFor())
        } catch (e: Exception) {
            session.failStackTrace = e.stackTraceToString()
            session.returnCode = ReturnCode(1)
        }
        return session
    }
}
