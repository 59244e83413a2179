package com.dalneren.audio.mergeaudios.data

/**
 * State of a long operation such as a merge. progress runs from 0 to 1 and timeEstimated is the
 * time left in milliseconds.
 */
sealed class Response<out T> {
    data object Idle : Response<Nothing>()
    data object Loading : Response<Nothing>()
    data class Processing(val progress: Float, val timeEstimated: Long) : Response<Nothing>()
    data class Success<out T>(val data: T) : Response<T>()
    data class Failure(val cause: String?) : Response<Nothing>()
    data object Cancel : Response<Nothing>()
}
