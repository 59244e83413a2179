/*
 * Merges a list of audio items into one loudness-normalized file with FFmpegKit, and reads a
 * file's audio bit rate with ffprobe. merge creates the output entry first, builds the ffmpeg
 * command in createCommand, runs it asynchronously, and reports every state through the single
 * onResult callback: Loading, then Processing updates, then Success, Failure or Cancel. On success
 * it tries a second, blocking ffmpeg pass that attaches a cover image. On failure or cancel it
 * deletes the output entry. Content uris reach ffmpeg and ffprobe as SAF parameters from
 * FFmpegKitConfig rather than as file paths.
 */
package com.dalneren.audio.mergeaudios.ffmpeg

import android.content.Context
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalneren.audio.mergeaudios.data.AudioFormat
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.data.Response
import com.dalneren.audio.mergeaudios.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import kotlin.math.round
import kotlin.math.roundToLong

class FFmpegManager(private val context: Context) {

    /**
     * Runs ffprobe on the IO dispatcher with only the stream sections in its output, then parses
     * that text with the private overload below.
     */
    suspend fun getAudioBitRate(uri: Uri): String? = withContext(Dispatchers.IO) {
        val ffProbeSession = FFprobeKit.execute(
            "-v quiet " +
                    "-show_streams "
                    + FFmpegKitConfig.getSafParameterForRead(context, uri)
        )
        getAudioBitRate(ffProbeSession.output)
    }

    private fun getAudioBitRate(output: String): String? {
        val videoAudioMap = FFmpegUtils.extractVideoAudioInfo(output)
        if (videoAudioMap.isNotEmpty()) {
            // Only one "audio" entry survives parsing, the last audio stream in the output.
            // Example: "bit_rate=128000" gives "128000", while "N/A" fails isNumber and the method
            // returns null.
            videoAudioMap["audio"]?.get("bit_rate")?.trim()?.takeIf {
                FFmpegUtils.isNumber(it)
            }?.also { return it }
        }
        return null
    }

    fun merge(
        audios: List<MediaStoreData>,
        audioFormat: AudioFormat,
        fileOutputName: String,
        onResult: (Response<Uri>) -> Unit
    ) {
        onResult(Response.Loading)

        val extensionFormat = audioFormat.title.lowercase()
        val fileOutputNameWithExtension = "${fileOutputName}.${extensionFormat}"
        // Item durations are summed and divided by 1000 to get seconds, e.g. 30000 + 45000 gives
        // 75.0; the progress callback divides by this value.
        val duration = audios.sumOf { it.duration } / 1000.0
        // The output entry must exist before the command is built, because its uri becomes
        // ffmpeg's write target.
        val outputUri = FileUtils.createOutputAudioFile(
            context = context,
            filename = fileOutputNameWithExtension,
            mimeType = audioFormat.mimeType
        )
        if (outputUri == null) {
            val message = "Uri de entrada é nulo"
            FirebaseCrashlytics.getInstance().setCustomKey(
                "OUTPUT_URI", "O uri de saída é nulo e mostrou um erro ao usuario. " +
                        "\nNome do arquivo: $fileOutputNameWithExtension" +
                        ".\nArquivos de entrada: ${audios.map { it.toString() }}"
            )
            onResult(Response.Failure(cause = message))
            return
        }

        //Create the command
        val command = createCommand(
            audioUris = audios.map { it.uri },
            audioFormat = audioFormat,
            outputPath = FFmpegKitConfig.getSafParameterForWrite(context, outputUri)
        )

        Timber.i("FFmpegManager.COMANDO == $command")

        FFmpegKit.executeAsync(
            command,
            { session ->
                if (ReturnCode.isSuccess(session.returnCode)) {

                    val bitmap = FileUtils.getBitmapArt(context)
                    val bitmapPath = FileUtils.saveBitmapToCache(context, bitmap)

                    if (bitmapPath != null) {
                        // This second pass runs synchronously inside the completion callback. It
                        // copies the merged audio and adds the cover image as an extra stream into a
                        // cache file, which replaces the merged audio only when ffmpeg succeeds, so
                        // Success is sent only after it returns.
                        val withCover = File(context.cacheDir, "cover.$extensionFormat")
                        val coverSession = FFmpegKit.execute("-y -i \"${FFmpegKitConfig.getSafParameterForRead(context, outputUri)}\" -i \"$bitmapPath\" -map 0 -map 1 -c copy -id3v2_version 3 \"${withCover.path}\"")
                        // Mode "wt" truncates the output before the copy, so the cover version
                        // fully replaces the merged audio instead of overwriting only its start.
                        if (ReturnCode.isSuccess(coverSession.returnCode)) context.contentResolver.openOutputStream(outputUri, "wt")?.use { withCover.inputStream().use { input -> input.copyTo(it) } }
                        withCover.delete()
                        // A final Processing at 100% is sent right before Success, so listeners
                        // see completion even if the last statistics update was below 1.
                        onResult(Response.Processing(progress = 1F, timeEstimated = 0))
                        onResult(Response.Success(data = outputUri))
                        File(bitmapPath).delete()
                    } else {
                        onResult(Response.Processing(progress = 1F, timeEstimated = 0))
                        onResult(Response.Success(data = outputUri))
                    }
                } else {

                    // Both the cancel path and the failure path remove the partly written output
                    // entry before reporting, so no incomplete file is left behind.
                    if (ReturnCode.isCancel(session.returnCode)) {
                        //Exclui arquivo inválido
                        val deleteSuccess = context.contentResolver.delete(outputUri, null, null) > 0
                        Timber.i("Excluiu arquivo invalido: $deleteSuccess")
                        onResult(
                            Response.Cancel
                        )
                    } else {
                        //Exclui arquivo inválido
                        val deleteSuccess = context.contentResolver.delete(outputUri, null, null) > 0
                        Timber.i("Excluiu arquivo invalido: $deleteSuccess")
                        onResult(
                            Response.Failure(
                                cause = session.failStackTrace
                            )
                        )
                    }
                }
            },
            {
                Timber.i("LOG== ${it.message}")
            },
            {
                // Statistics time is divided by 1000 and then by the total seconds, e.g. time
                // 37500 with a 75.0 s total gives 0.5.
                val progressRatio = it.time / 1000 / duration
                val progress =
                    if (progressRatio.toFloat().rem(1) == 0.999f) round(progressRatio.toFloat().toDouble())
                        .toFloat() else progressRatio.toFloat()
                val totalDuration = audios.sumOf { audio -> audio.duration }
                onResult(
                    Response.Processing(
                        progress = progress,
                        timeEstimated = ((totalDuration - it.time) / it.speed).roundToLong()
                    )
                )
                Timber.i("Statistics.size ${it.size}")
                Timber.i("Statistics.bitrate ${it.bitrate}")
                Timber.i("Statistics.time ${it.time}")
                Timber.i("Statistics.speed ${it.speed}")
                Timber.i("Statistics.percentage ${progressRatio.toFloat()}")
            }
        )
    }

    /**
     * Function is responsible to concat audios
     * */
    private fun createCommand(
        audioUris: List<Uri?>,
        audioFormat: AudioFormat,
        outputPath: String
    ): String {
        // This list collects the whole command, not only the inputs: the filter, map, codec and
        // output are appended to it later.
        val inputs = mutableListOf<String>()
        val loudnormFilters = mutableListOf<String>()

        // Adiciona a entrada "-i {path}" para cada áudio e aplica o filtro loudnorm
        audioUris.forEachIndexed { index, uri ->
            inputs.add("-i \"${FFmpegKitConfig.getSafParameterForRead(context, uri)}\"")
            // Each input index gets its own loudnorm filter with a labelled output, so the concat
            // step can name the streams in order.
            loudnormFilters.add("[$index:a]loudnorm=I=-24:TP=-1.5:LRA=11[loudnorm$index];")
        }

        // Monta a string do filter_complex
        val filterComplex = buildString {
            append(loudnormFilters.joinToString(separator = ""))
            append(loudnormFilters.indices.joinToString(separator = "") { "[loudnorm$it]" })
            // For two uris the filter reads
            // "[0:a]loudnorm=…[loudnorm0];[1:a]loudnorm=…[loudnorm1];[loudnorm0][loudnorm1]concat=n=2:v=0:a=1[out]",
            // which joins the audio streams in list order into one labelled [out] stream with no
            // video.
            append("concat=n=${audioUris.size}:v=0:a=1[out]")
        }

        // Monta a parte final do comando
        inputs.add("-filter_complex \"$filterComplex\"")
        inputs.add("-map \"[out]\"")
        // The codec comes from audioFormat, while the output's extension and mime type come from
        // its title and mimeType in merge.
        inputs.add("-c:a ${audioFormat.codec}")
        inputs.add("\"$outputPath\"")

        return inputs.joinToString(" ")
    }

    fun cancel() {
        // With no session id, FFmpegKit cancels every running session; the overload below stops
        // only the session with that id.
        FFmpegKit.cancel()
    }

    fun cancel(sessionId: Long) {
        FFmpegKit.cancel(sessionId)
    }
}
