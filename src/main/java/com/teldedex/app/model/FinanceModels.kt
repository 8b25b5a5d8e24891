/*
 * Derives an order's money breakdown from its stored amounts using fixed rates, sums provider
 * earnings over qualifying orders, and converts between digit strings and rupiah text.
 */
package com.teldedex.app.model

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

private const val APP_FEE_RATE = 0.1
private const val CUSTOMER_SERVICE_FEE_RATE = 0.05
private val AFFILIATE_LEVEL_RATES = listOf(0.02, 0.015, 0.0075, 0.005, 0.0025)

/**
 * Example: gross 100000 gives a service fee of 5000, an app fee of 10000 and a provider net of
 * 90000; with no stored total and a gateway fee of 2500, the customer total is 107500.
 */
fun ServiceOrder.finance(): OrderFinance {
    val gross = paymentAmount.toRupiahLong()
    val customerServiceFee = (gross * CUSTOMER_SERVICE_FEE_RATE).roundToLong()
    val appFee = (gross * APP_FEE_RATE).roundToLong()
    val affiliateTotalRate = AFFILIATE_LEVEL_RATES.sum()
    val gatewayFee = paymentGatewayFee.coerceAtLeast(0)
    // A non-positive stored total falls back to the computed total
    val paymentTotal = paymentTotalAmount
        .takeIf { it > 0 }
        ?: (gross + customerServiceFee + gatewayFee)
    return OrderFinance(
        grossAmount = gross,
        customerServiceFee = customerServiceFee,
        paymentGatewayFee = gatewayFee,
        customerTotal = paymentTotal,
        appFee = appFee,
        providerNet = gross - appFee,
        affiliateTotalRate = affiliateTotalRate,
        affiliateTotal = (gross * affiliateTotalRate).roundToLong(),
        partnerStatus = "New Partner"
    )
}

/**
 * An order counts if it is done or its withdrawal succeeded, and each qualifying order is counted
 * once.
 */
fun Iterable<ServiceOrder>.providerNetRevenue(): Long = this
    .filter { it.status == OrderStatus.DONE || it.withdrawalStatus.isSuccess }
    .sumOf { it.finance().providerNet }

/**
 * Every non-digit is dropped, so separators vanish; no digits, or a value beyond Long range,
 * yields 0.
 */
fun String.toRupiahLong(): Long = filter { it.isDigit() }.toLongOrNull() ?: 0L

@JvmName("toRupiahTextOf") fun toRupiahText(amount: Long): String = amount.toRupiahText()

fun Long.toRupiahText(): String {
    val formatter = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
    formatter.maximumFractionDigits = 0
    return formatter.format(this).replace("Rp", "Rp ").replace(",00", "")
}
