package com.zenribex.ui.screens

// ── 常量 ─────────────────────────────────────────────────────────────────────

internal val NOOP: () -> Unit = {}
