/*
 * Declares three fixed modes; their declaration order sets each constant's ordinal.
 */
package com.teldedex.app.ui.screens

enum class ProviderEditorMode { ProviderProfile, SponsorRegistration, Service }
