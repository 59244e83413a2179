/*
 * Drives the Play in-app review flow for an activity. It keeps a usage counter and a flag, telling
 * whether the flow has run, in private shared preferences. Callers add to the counter with
 * setCountingReview and ask isShowReviewFlow whether the count has reached three. They then call
 * show, which requests a ReviewInfo and launches the flow with it. Once the launch completes the
 * flag is set, after which the counter stops growing and isShowReviewFlow returns false.
 */
package com.dalneren.audio.mergeaudios.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import timber.log.Timber

class InAppReview(private val activity: Activity) {
    /**
     * Created on first use, so an InAppReview that never calls show never builds a ReviewManager.
     */
    private val manager: ReviewManager by lazy {
        ReviewManagerFactory.create(activity)
    }
    private val preferences = activity.getSharedPreferences(APP_REVIEW_APP_KEY, Context.MODE_PRIVATE)

    fun show() {
        requestReviewFlow()
    }

    private fun requestReviewFlow() {
        // The request is asynchronous; when it fails nothing is launched, and only a non-null
        // exception is logged.
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                launchReviewFlow(reviewInfo)
                Timber.i("InAppReview.requestReviewFlow app trial flow started successfully")
            } else {
                if (task.exception != null) {
                    Timber.i("InAppReview.requestReviewFlow error: ${task.exception?.message}")
                }
            }
        }
    }

    private fun launchReviewFlow(reviewInfo: ReviewInfo?) {
        Timber.i("InAppReview.launchReviewFlow reviewInfo $reviewInfo")
        reviewInfo?.let {
            // The flow is marked shown as soon as the launch task completes, whether it succeeded
            // or failed, so a failed launch also freezes the counter.
            manager.launchReviewFlow(activity, it).addOnCompleteListener {
                setShowReviewFlow(true)
            }.addOnFailureListener { error ->
                Timber.i("InAppReview.launchReviewFlow app review flow failed: ${error.message}")
            }
        }
    }

    fun getCountingReview() = preferences.getInt(FLOW_APP_REVIEW_COUNTING, 0)

    /**
     * Adds value to the stored count, e.g. a count of 2 plus 1 stores 3; once the shown flag is
     * set the call changes nothing.
     */
    fun setCountingReview(value: Int) {
        val counting = getCountingReview()
        val reviewFlow = preferences.getBoolean(REVIEW_SHOWED, false)
        if (!reviewFlow) {
            preferences.edit().putInt(FLOW_APP_REVIEW_COUNTING, counting + value).apply()
        }
    }

    fun isShowReviewFlow(): Boolean {
        val reviewFlow = preferences.getBoolean(REVIEW_SHOWED, false)
        if (reviewFlow) {
            Timber.i("InAppReview.isShowReviewFlow USUARIO J\u00c1 VISUALIZOU O FLUXO DE REVIEW")
        } else {
            Timber.i("InAppReview.isShowReviewFlow contagem: ${getCountingReview()}")
            // Three or more counted events make the flow due: counts 0, 1 and 2 give false, and 3
            // gives true.
            return getCountingReview() >= 3
        }
        return false
    }

    fun setShowReviewFlow(value: Boolean) {
        preferences.edit().putBoolean(REVIEW_SHOWED, value).apply()
    }

    companion object {
        const val APP_REVIEW_APP_KEY = "app_review_app_key"
        const val FLOW_APP_REVIEW_COUNTING = "flow_app_review_counting"
        const val REVIEW_SHOWED = "review_showed"
    }
}
