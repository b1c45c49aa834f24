package com.example.ui

/**
 * What the checkout page shows for one plan: its title, the struck-through original price, the
 * label under the price and the payment page opened in a browser.
 */
data class PaystackPlanDetails(
    val title: String,
    val originalPrice: Double,
    val discountLabel: String,
    val defaultUrl: String
)
