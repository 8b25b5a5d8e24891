package com.teldedex.app.ui.screens

/**
 * Chat inbox tabs, declared order ACTIVE then DONE.
 */
internal enum class ChatInboxTab { ACTIVE, DONE }
