/*
 * Distinguishes the consumer view of orders from the provider view.
 */
package com.teldedex.app.ui.screens

enum class OrdersMode { CONSUMER, PROVIDER }
