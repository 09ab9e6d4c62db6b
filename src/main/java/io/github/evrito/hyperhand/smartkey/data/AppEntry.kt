/*
 * One scanned app, holding its package name, display label and system flag.
 */
package io.github.evrito.hyperhand.smartkey.data

data class AppEntry(val pkg: String, val label: String, val system: Boolean)
