/*
 * Three values a purchase result can take: PURCHASED, CANCELLED or RESTORED.
 */
package io.fenteno.ext.presentation

enum class PLYPurchaseResult { PURCHASED, CANCELLED, RESTORED }
