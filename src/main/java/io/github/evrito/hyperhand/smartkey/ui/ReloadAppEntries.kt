package io.github.evrito.hyperhand.smartkey.ui

import android.content.Context

import io.github.evrito.hyperhand.smartkey.data.AppCatalog
import io.github.evrito.hyperhand.smartkey.data.AppEntry

/** Explicit refresh. */
suspend fun reloadAppEntries(context: Context): List<AppEntry> = AppCatalog.refresh(context)
