/*
 * Shows a user's current subscription on a TV screen and lets them switch to another plan of the
 * same product or go to cancellation. onViewCreated reads the subscription from
 * PLYSubscriptionsController, fills the header views and hands the data to DetailAdapter. onResume
 * then fills the adapter's rows through displayOptions. Tapping a plan row stores that plan and
 * its row, shows a spinner on the row and starts purchase. Purchase outcomes arrive in
 * observeState, which clears the spinner and, after an alert, reloads the subscription matching
 * planToPurchase and redraws the rows; the adapter always appends one cancel button after the plan
 * rows.
 */
package io.fenteno.views.subscriptions.tv

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import coil.request.ImageRequest

import io.fenteno.R
import io.fenteno.common.isTV
import io.fenteno.common.plyString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.px
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.subscriptions.PLYSubscriptionsController

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PLYSubscriptionDetailTvFragment : PLYPurchaseFragment() {
    /**
     * Looked up lazily from the fragment's view. requireView throws if this is first read before
     * onCreateView returned a view.
     */
    private val recyclerView by lazy {
        requireView().findViewById<VerticalGridView>(R.id.verticalGridView)
    }
    /**
     * Built once per fragment. Its lateinit data must be set before any plan row binds, which
     * onViewCreated does before attaching it.
     */
    private val adapter by lazy {
        DetailAdapter(
            callbackCancel = {
                onCancel()
            },
            callbackClick = {
                onPlanClicked(it.first, it.second)
            })
    }

    /**
     * Levels are compared with null treated as 0. For example, current level 2 and tapped level 3
     * gives "UPGRADE", while both null gives 0 vs 0 and so "CROSSGRADE". The method reads data, so
     * it depends on onViewCreated having set it.
     */
    private fun onPlanClicked(plan: PLYPlan, view: View) {
        val change = when {
            (plan.level ?: 0) > (data.plan.level ?: 0) -> "UPGRADE"
            (plan.level ?: 0) < (data.plan.level ?: 0) -> "DOWNGRADE"
            else -> "CROSSGRADE"
        }

        PLYEventManager.newEvent(
            PLYEvent.SubscriptionPlanTapped(
                plan.vendorId,
                change = change
            )
        )

        // Remembered so that displayPurchaseProgress and hideProgress act on the tapped row,
        // including when observeState runs later.
        currentView = view

        // Start purchase process
        planToPurchase = plan
        displayPurchaseProgress()
        // The lambda passed to purchase puts the row back into its normal state.
        purchase(plan) {
            hideProgress()
        }

    }

    /**
     * The row currently showing purchase progress. onDetach clears it so the fragment stops
     * referencing a row view after it is detached.
     */
    var currentView: View? = null
    /**
     * Set when a plan is tapped. updateSubscription matches the refreshed subscriptions against
     * its id.
     */
    private var planToPurchase: PLYPlan? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.ply_fragment_tv_subscription_detail,
            container,
            false
        )
    }

    /**
     * Set in onViewCreated and replaced in updateSubscription. Reading it before it is set throws,
     * so onResume checks isInitialized first.
     */
    lateinit var data: PLYSubscriptionData

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without controller data there is nothing to show, so setup is skipped entirely,
        // including the super call and the viewed event; data then stays uninitialized and
        // onResume shows no rows.
        PLYSubscriptionsController.getData()?.let {
            data = it
        } ?: return
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch that reaches the root view itself, so those touches
        // are not passed on to views behind the fragment.
        view.setOnTouchListener { _, _ ->
            true
        }
        onSubscriptionSelected(data)
        view.requestFocus()
        // Set before the adapter is attached because binding a plan row reads it. Until
        // displayOptions runs, the list is empty and only the cancel button is shown.
        adapter.data = data
        recyclerView.adapter = adapter
        PLYEventManager.newEvent(PLYEvent.SubscriptionDetailsViewed(data.product.vendorId))
    }


    /**
     * When cancelledAt is set, the cancel pattern wins even if nextRenewalAt is also set. If
     * neither is set, the line is left empty. Both patterns receive the same formatted renewal
     * date.
     */
    private fun onSubscriptionSelected(subscriptionData: PLYSubscriptionData) {
        view?.findViewById<TextView>(R.id.subscriptionDescription)?.text = subscriptionData.plan.name
        val renewDate = subscriptionData.data.getFormattedRenewalDate(requireContext())
        view?.findViewById<TextView>(R.id.subscriptionRenewDate)?.let { textView ->
            textView.text = when {
                subscriptionData.data.cancelledAt != null -> String.format(
                    plyString(requireContext(),R.string.ply_subscription_cancel_pattern),
                    renewDate
                )
                subscriptionData.data.nextRenewalAt != null -> String.format(
                    plyString(requireContext(),R.string.ply_subscription_renew_pattern),
                    renewDate
                )
                else -> ""
            }
        }
        // The icon is loaded asynchronously into the ImageView through the shared loader held by
        // PLYManager.
        view?.let { rootView ->
            rootView.findViewById<ImageView>(R.id.imageSubscription)?.let { imgView ->
                val imageUrl = subscriptionData.product.icon?.url
                val loader  = PLYManager.coilImageLoader
                val request  = ImageRequest.Builder(imgView.context)
                    .data(imageUrl)
                    .target(imgView)
                    .build()

                loader.enqueue(request)
            }
        }

    }

    private fun onCancel() {
        if (isAdded) {
            // On TV, the root and its children stop taking focus, so D-pad focus cannot land on
            // the rows while the cancellation screen opens.
            if (isTV(requireContext())){
                view?.isFocusable = false
                view?.isFocusableInTouchMode = false
                (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }

        }
        PLYEventManager.newEvent(PLYEvent.SubscriptionCancelTapped(data.plan.vendorId))
        startActivity(
            PLYSubscriptionsActivity.newIntent(requireContext(), PLYSubscriptionsActivity.SCREEN_CANCEL)
        )
    }

    /**
     * Disabling the row makes the adapter's click listener ignore further clicks on it while a
     * purchase is pending. INVISIBLE keeps the row's space in the layout.
     */
    private fun displayPurchaseProgress() {
        currentView?.apply {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.INVISIBLE
            isEnabled = false
        }
    }

    override fun hideProgress() {
        currentView?.apply {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.VISIBLE
            isEnabled = true
        }
    }

    override fun observeState(state: State) {
        // Every state starts from a cleared row, and ValidatePurchase shows the spinner again.
        hideProgress()
        when (state) {
            is State.ValidatePurchase -> displayPurchaseProgress()
            is State.PurchaseComplete -> {
                // displayAlert needs an attached fragment, so a completion that arrives after
                // detaching is dropped.
                if (!isAdded) return
                val alertMessage = if (PLYManager.storage.vendorUserId != null)
                    PLYAlertMessage.InAppSuccess
                else
                    PLYAlertMessage.InAppSuccessUnauthentified

                displayAlert(alertMessage) {
                    updateSubscription()
                }
            }
            is State.PurchaseDeferred -> {
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        state.planVendorId,
                        null
                    )
                )

                // The alert shows the renewal date of the subscription still held in data, not of
                // the newly chosen plan.
                val date = data.data.getFormattedRenewalDate(requireContext())
                displayAlert(PLYAlertMessage.InAppOptionChangedSuccess(date)) {
                    if (isAdded)
                        updateSubscription()
                }
            }
            else -> super.observeState(state)
        }
    }

    /**
     * Runs in the fragment's lifecycleScope, so it is cancelled when the fragment is destroyed. If
     * no subscription's plan id matches planToPurchase, nothing changes.
     */
    private fun updateSubscription() = lifecycleScope.launch {
        Fenteno.userSubscriptions().find { it.plan.id == planToPurchase?.id }?.let {
            data = it
            adapter.data = data
            displayOptions()
        }
    }

    /**
     * Keeps renewing-subscription plans that have a store product, and drops plans with isVisible
     * == false unless that plan is the current one. For example, with A (current, false), B (null)
     * and C (false), A and B are kept and C is dropped.
     */
    private fun displayOptions() {
        adapter.list.clear()
        adapter.list.addAll(data.product.plans.filter {
            it.type == DistributionType.RENEWING_SUBSCRIPTION && it.storeProduct != null
                    && !(it.isVisible == false && it.id != data.plan.id)
        })

        // The list is replaced as a whole, so every row is rebound.
        adapter.notifyDataSetChanged()

        lifecycleScope.launch {
            // The 250 ms wait lets the grid lay out the new rows first. If no child is attached
            // yet, getChildAt returns null and nothing takes focus.
            delay(250)
            recyclerView.layoutManager?.getChildAt(0)?.requestFocus()
        }
    }

    override fun onDetach() {
        currentView = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Rows are rebuilt each time the fragment resumes, for example when the cancellation
        // screen closes. The check skips this when onViewCreated found no controller data.
        if (::data.isInitialized) displayOptions()
    }

    /**
     * Positions 0 to list.size−1 are plan rows, and position list.size is the cancel button. For
     * example, two plans give a count of 3 with view types 0, 0, 1.
     */
    class DetailAdapter(
        val list: MutableList<PLYPlan> = mutableListOf(),
        private val callbackCancel: () -> Unit,
        private val callbackClick: (Pair<PLYPlan, View>) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        lateinit var data: PLYSubscriptionData
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> ButtonItem(LayoutInflater.from(parent.context).inflate(
                    R.layout.ply_item_subscription_button_cancel_tv,
                    parent,
                    false
                ))
                else ->
                    HolderDetailItem(LayoutInflater.from(parent.context).inflate(
                        R.layout.ply_item_subscription_option_tv,
                        parent,
                        false
                    ))
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == list.size) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HolderDetailItem) {
                val plan = list[position]
                holder.bind(data, plan)
                holder.itemView.setOnClickListener {
                    // displayPurchaseProgress disables a row while its purchase runs, so clicks on
                    // that row do nothing until hideProgress enables it again.
                    if (holder.itemView.isEnabled) {
                        callbackClick( Pair(plan, holder.itemView))
                    }
                }

                // Listeners are set again on every bind because holders are recycled. A focused
                // row gets a white background, black text, 5% scale and 8 px elevation, and losing
                // focus undoes all of these.
                holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        holder.itemView.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                        holder.itemView.findViewById<TextView>(R.id.optionTitle).setTextColor(Color.BLACK)
                        holder.itemView.findViewById<TextView>(R.id.optionPrice).setTextColor(Color.BLACK)
                        holder.itemView.animate().scaleX(1.05f).scaleY(1.05f).start()
                        holder.itemView.elevation = px(8)
                    } else {
                        holder.itemView.background = null
                        holder.itemView.findViewById<TextView>(R.id.optionTitle).setTextColor(ResourcesCompat.getColor(holder.itemView.context.resources, R.color.ply_white_tv, null))
                        holder.itemView.findViewById<TextView>(R.id.optionPrice).setTextColor(ResourcesCompat.getColor(holder.itemView.context.resources, R.color.ply_white_tv, null))
                        holder.itemView.animate().scaleX(1f).scaleY(1f).start()
                        holder.itemView.elevation = 0f
                    }
                }

                // The first plan row takes focus as soon as it is bound, so D-pad navigation
                // starts there.
                if (position == 0) {
                    holder.itemView.requestFocus()
                }
            }  else if (holder is ButtonItem) {
                holder.bind()
                holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        holder.itemView.animate().scaleX(1.05f).scaleY(1.05f).start()
                    } else {
                        holder.itemView.animate().scaleX(1f).scaleY(1f).start()
                    }
                }

                holder.itemView.setOnClickListener {
                    // The button drops its own focusability before the cancel callback opens the
                    // next screen.
                    holder.itemView.isFocusable = false
                    holder.itemView.isFocusableInTouchMode = false
                    callbackCancel()
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size + 1
        }

    }

    class HolderDetailItem(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(data: PLYSubscriptionData, plan: PLYPlan) {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.findViewById<TextView>(R.id.optionTitle).text = plan.name
            itemView.findViewById<TextView>(R.id.optionPrice).text = plan.localizedFullPrice()

            itemView.findViewById<View>(R.id.optionCheck).apply {
                // The check mark appears only on the row whose plan id equals the subscription's
                // current plan id.
                visibility = if (data.plan.id == plan.id) View.VISIBLE else View.GONE
            }
        }
    }

    class ButtonItem(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            // The cancel button is made focusable each time it is bound.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
        }
    }
}
