/*
 * Splits a whole-Naira sale price between creator and platform and estimates the Paystack fee.
 * calculateBreakdown chooses either the 75/25 split or the all-platform split, then calls
 * calculatePaystackFee. All amounts are Long Naira, so any fraction is truncated. A price of zero
 * or less yields an all-zero breakdown.
 */
package com.example.workspace.model

object MarketplaceFinancials {
    const val PLATFORM_SPLIT_PERCENTAGE = 25
    const val CREATOR_SPLIT_PERCENTAGE = 75

    // Paystack processing fees calculation standard: 1.5% + ₦100 (flat), capped at ₦2,000
    const val PAYSTACK_PERCENT_FEE = 0.015
    const val PAYSTACK_FLAT_FEE_NGN = 100L
    const val PAYSTACK_CAP_FEE_NGN = 2000L

    data class PayoutBreakdown(
        val totalGrossNgn: Long,
        val creatorGrossShareNgn: Long,
        val platformShareNgn: Long,
        val estimatedPaystackFeeNgn: Long,
        val creatorNetPayoutNgn: Long
    )

    fun calculateBreakdown(priceNgn: Long, isOfficialPrecious: Boolean = false): PayoutBreakdown {
        if (priceNgn <= 0L) {
            return PayoutBreakdown(0, 0, 0, 0, 0)
        }

        if (isOfficialPrecious) {
            // Official precious materials: 0% to creator, 100% to platform
            val priceBased = priceNgn
            val estimatedFee = calculatePaystackFee(priceNgn)
            // The fee is only reported here, and platformShareNgn stays the full price.
            return PayoutBreakdown(
                totalGrossNgn = priceBased,
                creatorGrossShareNgn = 0L,
                platformShareNgn = priceBased,
                estimatedPaystackFeeNgn = estimatedFee,
                creatorNetPayoutNgn = 0L
            )
        } else {
            // Standard creator material: 75% to creator, 25% to platform
            val creatorGross = (priceNgn * CREATOR_SPLIT_PERCENTAGE) / 100
            // The platform takes the remainder, so the two shares always add up to the price: for
            // 999, the creator gets 749 and the platform gets 250.
            val platformShare = priceNgn - creatorGross
            val estimatedFee = calculatePaystackFee(priceNgn)
            
            // Creator absorbs Paystack processing fees on their share
            val creatorNetPayout = (creatorGross - estimatedFee).coerceAtLeast(0L)
            
            return PayoutBreakdown(
                totalGrossNgn = priceNgn,
                creatorGrossShareNgn = creatorGross,
                platformShareNgn = platformShare,
                estimatedPaystackFeeNgn = estimatedFee,
                creatorNetPayoutNgn = creatorNetPayout
            )
        }
    }

    private fun calculatePaystackFee(amountNgn: Long): Long {
        if (amountNgn <= 0) return 0L
        // The Double product is truncated toward zero, so 999 gives 14.985, which becomes 14.
        val percentFee = (amountNgn * PAYSTACK_PERCENT_FEE).toLong()
        // For 2500, the fee is 37 plus 100, which is 137.
        val flatAddition = if (amountNgn >= 2500L) PAYSTACK_FLAT_FEE_NGN else 0L
        val rawFee = percentFee + flatAddition
        return rawFee.coerceAtMost(PAYSTACK_CAP_FEE_NGN)
    }
}
