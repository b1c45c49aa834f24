/*
 * Closed set of four callout kinds; ordinals follow declaration order.
 */
package com.example.ui

enum class CalloutType { TIP, WARNING, CLINICAL, INFO }
