package com.example.workspace.marketplace

/**
 * All amounts are whole kobo (₦1 = 100 kobo), so every split and fee step stays in Long integer
 * arithmetic.
 */
object PaystackSplitEngine {
    // Gross transaction splitting: a flat 75.0% gross to the creator, and 25.0% gross to the platform
    const val CREATOR_RATIO_NUMERATOR = 75L
    const val CREATOR_RATIO_DENOMINATOR = 100L

    // Paystack processing fees calculation standard: 1.5% + ₦100 (flat), capped at ₦2,000
    const val PAYSTACK_PERCENT_BPS = 150L // 150 basis points = 1.5%
    const val PAYSTACK_FLAT_FEE_KOBO = 10000L // ₦100 flat fee
    const val PAYSTACK_FLAT_FEE_THRESHOLD_KOBO = 250000L // Waived for sales under ₦2,500
    const val PAYSTACK_MAX_FEE_CAP_KOBO = 200000L // ₦2,000 cap

    /**
     * creatorGross + platformGross always equals totalGross. Each net is its gross minus the fee
     * where that side bears it.
     */
    data class SplitTransaction(
        val totalGrossKobo: Long,
        val creatorGrossKobo: Long,
        val platformGrossKobo: Long,
        val paystackFeeKobo: Long,
        val creatorNetPayoutKobo: Long,
        val platformNetPayoutKobo: Long,
        val subaccountBearer: String = "subaccount" // The merchant account (the Creator) bears the Paystack fee
    ) {
        /**
         * Naira views for display only; 357500 kobo reads as 3575.0.
         */
        val totalGrossNgn: Double get() = totalGrossKobo / 100.0
        val creatorNetNgn: Double get() = creatorNetPayoutKobo / 100.0
        val platformNetNgn: Double get() = platformNetPayoutKobo / 100.0
    }

    /**
     * Computes the creator/platform split in Kobo.
     * @param priceNgn The selling price of the premium asset in Nigerian Naira (Integer).
     * @param isOfficialPrecious If true, the platform keeps 100% of the profit (0% split to creator).
     */
    fun computeSplit(priceNgn: Long, isOfficialPrecious: Boolean = false): SplitTransaction {
        // Example: ₦5,000 gives 500000 kobo, a fee of 7500 + 10000 = 17500, creator gross 375000,
        // platform 125000 and creator net 357500.
        val totalKobo = priceNgn * 100L
        // A zero or negative price returns an all-zero record, with the default "subaccount"
        // bearer.
        if (totalKobo <= 0L) {
            return SplitTransaction(0, 0, 0, 0, 0, 0)
        }

        // Calculate estimated Paystack processing fee
        val paystackFeeKobo = calculatePaystackFeeKobo(totalKobo)

        // The fee is always computed on the full sale amount, never on either share.
        if (isOfficialPrecious) {
            // Official precious bank materials: 0% paid to creator, 100% to platform.
            // Gateway processing fee is borne by the platform (deducted from the platform total).
            val platformNet = (totalKobo - paystackFeeKobo).coerceAtLeast(0L)
            return SplitTransaction(
                totalGrossKobo = totalKobo,
                creatorGrossKobo = 0L,
                platformGrossKobo = totalKobo,
                paystackFeeKobo = paystackFeeKobo,
                creatorNetPayoutKobo = 0L,
                platformNetPayoutKobo = platformNet,
                subaccountBearer = "account"
            )
        } else {
            // Standard third-party upload: 75% to creator, 25% to platform
            val creatorGross = (CREATOR_RATIO_NUMERATOR * totalKobo) / CREATOR_RATIO_DENOMINATOR
            // Taken by subtraction so any rounding remainder goes to the platform and the two
            // shares add up to the total.
            val platformGross = totalKobo - creatorGross

            // Paystack fee is borne by the creator subaccount and deducted from its portion
            val creatorNetPayout = (creatorGross - paystackFeeKobo).coerceAtLeast(0L)
            // The platform share is never reduced by the fee in this branch.
            val platformNetPayout = platformGross

            return SplitTransaction(
                totalGrossKobo = totalKobo,
                creatorGrossKobo = creatorGross,
                platformGrossKobo = platformGross,
                paystackFeeKobo = paystackFeeKobo,
                creatorNetPayoutKobo = creatorNetPayout,
                platformNetPayoutKobo = platformNetPayout,
                subaccountBearer = "subaccount"
            )
        }
    }

    private fun calculatePaystackFeeKobo(amountKobo: Long): Long {
        if (amountKobo <= 0L) return 0L
        // Integer division floors, so 100100 kobo gives a 1501 kobo percent fee.
        val percentFee = (amountKobo * PAYSTACK_PERCENT_BPS) / 10000L
        // The flat fee applies from exactly ₦2,500 (250000 kobo) upward.
        val flatFee = if (amountKobo >= PAYSTACK_FLAT_FEE_THRESHOLD_KOBO) PAYSTACK_FLAT_FEE_KOBO else 0L
        val totalFee = (percentFee + flatFee).coerceAtMost(PAYSTACK_MAX_FEE_CAP_KOBO)
        return totalFee
    }
}
