package io.fenteno.views.subscriptions

import io.fenteno.models.PLYSubscriptionData

/** Holds the subscription that the subscription screens show. */
internal object PLYSubscriptionsController {

    private var data: PLYSubscriptionData? = null

    fun setData(subscription: PLYSubscriptionData?) {
        data = subscription
    }

    fun getData(): PLYSubscriptionData? = data
}
