/*
 * Loads one app's icon by package name from the catalog.
 */
package io.github.evrito.hyperhand.smartkey.ui

import android.content.Context
import android.graphics.drawable.Drawable

import io.github.evrito.hyperhand.smartkey.data.AppCatalog

/**
 * Always hands the catalog the application context.
 */
suspend fun loadAppIcon(context: Context, pkg: String): Drawable? =
    AppCatalog.icon(context.applicationContext, pkg)
