package com.jallaza

import com.jallaza.util.EndpointHelper
import java.util.concurrent.CountDownLatch

/**
 * Completion handler of EndpointHelper.updateEndpoints for MainWebViewActivity.onCreate. It counts
 * the latch down once the endpoints are in place: fetched now, or loaded by an earlier fetch that
 * this call skipped. Otherwise it tries again after a pause while attempts are left.
 */
class LoadEndpointsCallback(
    private val attempts: Int,
    private val latch: CountDownLatch,
    private val context: MainWebViewActivity
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success || EndpointHelper.lastUpdated > 0) {
            latch.countDown()
        } else if (attempts > 1) {
            Thread.sleep(RETRY_DELAY_MS)
            context.loadEndpoints(latch, attempts - 1)
        }
    }

    companion object {
        const val RETRY_DELAY_MS = 2000L
    }
}
