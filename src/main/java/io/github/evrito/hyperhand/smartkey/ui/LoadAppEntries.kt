package io.github.evrito.hyperhand.smartkey.ui

import android.content.Context

import io.github.evrito.hyperhand.smartkey.data.AppCatalog
import io.github.evrito.hyperhand.smartkey.data.AppEntry

/** Uses the catalog snapshot when available, otherwise refreshes the catalog. */
suspend fun loadAppEntries(context: Context): List<AppEntry> =
    AppCatalog.snapshot(context) ?: AppCatalog.refresh(context)
