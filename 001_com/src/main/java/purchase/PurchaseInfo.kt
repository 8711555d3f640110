package purchase

/** A purchase as the game asks for it. */
data class PurchaseInfo(
    val needsAuthentication: Boolean,
    val productId: String,
    val receiverKey: String? = null,
    val marketType: String,
    val developerPayload: Map<String, Any?>,
)
