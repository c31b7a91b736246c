/*
 * Models the actions a presentation can request as subclasses of one sealed class, each tagged
 * with a lowercase value string, and makes every one of them an Android Parcelable by hand. Each
 * writeToParcel writes fields in a fixed order and the matching CREATOR reads them back in that
 * same order, so the two must change together. Nullable nested objects are stored as a 0/1
 * presence int followed by their inline fields, enums are stored by constant name and restored
 * with valueOf, and the companion fromValue turns a raw value string back into the subclass type.
 */
package io.fenteno.ext.presentation

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.models.PLYTransition
import kotlin.reflect.KClass

sealed class PLYPresentationAction(val value: String) : Parcelable {
    /**
     * Derived on every access from value, for example "close_all" gives "CLOSE_ALL"; fromValue
     * matches case-sensitively, so passing this uppercase form there returns null.
     */
    val name get() = value.uppercase()

    /**
     * False only for OpenFlowStep; every other subclass, including any added later, reports true
     * unless this check is extended.
     */
    val isInterceptable get() = this !is OpenFlowStep
    /**
     * Stores the close reason as its enum constant name; on reading, a null string fails the !!
     * and a name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    data class Close(val closeReason: PLYCloseReason) : PLYPresentationAction("close") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(closeReason.name)
        }

        /**
         * Naming the companion CREATOR gives the outer class the static CREATOR field that the
         * Parcelable machinery looks up by reflection.
         */
        companion object CREATOR : Parcelable.Creator<Close> {
            override fun createFromParcel(parcel: Parcel): Close {
                return Close(PLYCloseReason.valueOf(parcel.readString()!!))
            }

            override fun newArray(size: Int): Array<Close?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same one-string layout as Close; only the value tag differs.
     */
    data class CloseAll(val closeReason: PLYCloseReason) : PLYPresentationAction("close_all") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(closeReason.name)
        }

        companion object CREATOR : Parcelable.Creator<CloseAll> {
            override fun createFromParcel(parcel: Parcel): CloseAll {
                return CloseAll(PLYCloseReason.valueOf(parcel.readString()!!))
            }

            override fun newArray(size: Int): Array<CloseAll?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A singleton with no state: it writes a placeholder int so the parcel is not empty for this
     * entry, and reading yields the same instance, so equality holds by identity.
     */
    object Login : PLYPresentationAction("login"), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Login> = object : Parcelable.Creator<Login> {
            override fun createFromParcel(parcel: Parcel): Login {
                // The placeholder is read and discarded so that the parcel position advances past
                // exactly what writeToParcel wrote.
                parcel.readInt()
                return Login
            }

            override fun newArray(size: Int): Array<Login?> = arrayOfNulls(size)
        }
    }

    /**
     * Same placeholder-int singleton pattern as Login.
     */
    object Restore : PLYPresentationAction("restore"), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Restore> = object : Parcelable.Creator<Restore> {
            override fun createFromParcel(parcel: Parcel): Restore {
                parcel.readInt()
                return Restore
            }

            override fun newArray(size: Int): Array<Restore?> = arrayOfNulls(size)
        }
    }

    /**
     * Same placeholder-int singleton pattern as Login.
     */
    object PromoCode : PLYPresentationAction("promo_code"), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PromoCode> = object : Parcelable.Creator<PromoCode> {
            override fun createFromParcel(parcel: Parcel): PromoCode {
                parcel.readInt()
                return PromoCode
            }

            override fun newArray(size: Int): Array<PromoCode?> = arrayOfNulls(size)
        }
    }

    /**
     * Layout is the Uri written as a Parcelable, then the title; writeString and readString carry
     * a null title through unchanged.
     */
    data class Navigate(val url: Uri, val title: String? = null) : PLYPresentationAction("navigate") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(url, flags)
            dest.writeString(title)
        }

        companion object CREATOR : Parcelable.Creator<Navigate> {
            override fun createFromParcel(parcel: Parcel): Navigate {
                // The Uri is read with Navigate's class loader and must be non-null, or the !!
                // throws.
                return Navigate(
                    parcel.readParcelable(Navigate::class.java.classLoader)!!,
                    parcel.readString())
            }

            override fun newArray(size: Int): Array<Navigate?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Layout is the id string, then a presence int: 0 means no transition, 1 means the
     * transition's own fields follow inline with no class name written.
     */
    data class OpenPresentation(val presentationId: String, internal val flowTransition: PLYTransition? = null) : PLYPresentationAction("open_presentation") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(presentationId)
            if (flowTransition == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                // Written through the transition's own writeToParcel rather than writeParcelable,
                // so the reader must call PLYTransition.createFromParcel directly.
                flowTransition.writeToParcel(dest, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<OpenPresentation> {
            override fun createFromParcel(parcel: Parcel): OpenPresentation {
                // The presence int is read before the transition, matching the write order;
                // reading them in the other order would misalign every later field.
                return OpenPresentation(
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null
                    else PLYTransition.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<OpenPresentation?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same id, presence-flag and inline-transition layout as OpenPresentation, keyed by a
     * placement id.
     */
    data class OpenPlacement(val placementId: String, internal val flowTransition: PLYTransition? = null) : PLYPresentationAction("open_placement") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(placementId)
            if (flowTransition == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                flowTransition.writeToParcel(dest, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<OpenPlacement> {
            override fun createFromParcel(parcel: Parcel): OpenPlacement {
                return OpenPlacement(
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null
                    else PLYTransition.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<OpenPlacement?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Layout: id, presence int with optional inline transition, then the conditional flag as an
     * int; for example id "a", no transition, conditional true writes "a", 0, 1.
     */
    data class OpenFlowStep(
        internal val flowActionId: String,
        internal val flowTransition: PLYTransition? = null,
        internal val isConditionalFlowAction: Boolean = false
    ) : PLYPresentationAction("open_flow_step") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(flowActionId)
            if (flowTransition == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                flowTransition.writeToParcel(dest, flags)
            }
            // Stored as 1 or 0; the reader treats any nonzero int as true.
            dest.writeInt(if (isConditionalFlowAction) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<OpenFlowStep> {
            override fun createFromParcel(parcel: Parcel): OpenFlowStep {
                // Arguments are evaluated left to right, so the three reads happen in the same
                // order as the writes.
                return OpenFlowStep(
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null
                    else PLYTransition.createFromParcel(parcel),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<OpenFlowStep?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Mixes three encodings: the plan inline with no null marker, the subscription offer behind a
     * presence int, and the promo offer via writeParcelable.
     */
    data class Purchase(
        val plan: PLYPlan,
        val subscriptionOffer: PLYSubscriptionOffer? = null,
        val offer: PLYPromoOffer? = null
    ) : PLYPresentationAction("purchase"), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Plan is non-null and written without a marker, so the reader always expects plan
            // fields first.
            plan.writeToParcel(dest, flags)
            if (subscriptionOffer == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                subscriptionOffer.writeToParcel(dest, flags)
            }

            // writeParcelable records the class name and a null marker when offer is null, so
            // readParcelable with Purchase's class loader returns null in that case.
            dest.writeParcelable(offer, flags)
        }

        companion object CREATOR : Parcelable.Creator<Purchase> {
            override fun createFromParcel(parcel: Parcel): Purchase {
                return Purchase(
                    plan = PLYPlan.CREATOR.createFromParcel(parcel),
                    subscriptionOffer = if (parcel.readInt() == 0) null
                    else PLYSubscriptionOffer.CREATOR.createFromParcel(parcel),
                    offer = parcel.readParcelable(Purchase::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Purchase?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Layout: Uri as a Parcelable, client reference id, query parameter key, then the provider's
     * enum name; every field is read with !!, so a null in any position throws.
     */
    data class WebCheckout(
        val url: Uri,
        val clientReferenceId: String,
        val queryParameterKey: String,
        val webCheckoutProvider: PLYWebCheckoutProvider
    ) : PLYPresentationAction("web_checkout") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(url, flags)
            dest.writeString(clientReferenceId)
            dest.writeString(queryParameterKey)
            // The provider is restored with valueOf, so renaming an enum constant breaks parcels
            // written under the old name.
            dest.writeString(webCheckoutProvider.name)
        }

        companion object CREATOR : Parcelable.Creator<WebCheckout> {
            override fun createFromParcel(parcel: Parcel): WebCheckout {
                return WebCheckout(
                    parcel.readParcelable(WebCheckout::class.java.classLoader)!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    PLYWebCheckoutProvider.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<WebCheckout?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns a class rather than an instance because most subclasses need constructor arguments;
     * each string here must equal the value that subclass passes to the sealed constructor.
     */
    companion object {
        // Maps a raw action value to the matching action class, or null when unknown
        fun fromValue(value: String): KClass<out PLYPresentationAction>? = when(value) {
            "open_flow_step" -> OpenFlowStep::class
            "open_presentation" -> OpenPresentation::class
            "close_all" -> CloseAll::class
            "close" -> Close::class
            "login" -> Login::class
            "web_checkout" -> WebCheckout::class
            "promo_code" -> PromoCode::class
            "restore" -> Restore::class
            "open_placement" -> OpenPlacement::class
            "purchase" -> Purchase::class
            "navigate" -> Navigate::class
            else -> null
        }
    }
}
