/*
 * Shows the home screen of key rules with a master switch, and sends every change through repo.
 * onCreate starts a background thread that ensures secure settings and syncs. Content remembers
 * the rules and the enabled flag under a key built from a local counter and resumeTick. Each write
 * runs on the IO dispatcher, then bumps the counter on the main thread so both values are read
 * again. A failed master toggle shows a toast instead of refreshing.
 */
package io.github.evrito.hyperhand.smartkey

import android.os.Bundle
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.ui.HomeScreen
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmartKeyActivity : SkActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A plain thread keeps repo work off the main thread; nothing waits for it, so the first
        // Content load may run before the sync finishes.
        Thread {
            repo.ensureSecureSettings()
            repo.syncNow()
        }.start()
    }

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val refresh = remember { mutableIntStateOf(0) }
        // Reload whenever the local revision or the resume tick changes
        val rules = remember(refresh.intValue * 31 + resumeTick.intValue) { repo.loadRules() }
        val enabled = remember(refresh.intValue * 31 + resumeTick.intValue) { repo.isMasterEnabled() }
        SmartKeyScaffold(
            title = stringResource(R.string.sk_133),
            collapsedTitle = stringResource(R.string.sk_133),
            subtitle = stringResource(R.string.sk_134),
            onBack = { finish() }
        ) { insets, scrollBehavior ->
            val onEnabledChange: (Boolean) -> Unit = { v ->
                scope.launch(Dispatchers.IO) {
                    // Only a true result bumps the counter, so after a failure the switch still
                    // shows the stored value.
                    val ok = repo.setMasterEnabled(v)
                    // The state write and the Toast both go back to the main thread.
                    withContext(Dispatchers.Main) {
                        if (ok) refresh.intValue += 1
                        else Toast.makeText(this@SmartKeyActivity, getString(R.string.sk_135), Toast.LENGTH_LONG).show()
                    }
                }
            }
            val onAddRule: () -> Unit = { openEditRule(null) }
            val onEditRule: (String) -> Unit = { id -> openEditRule(id) }
            val onToggleEnabled: (String, Boolean) -> Unit = { id, e ->
                scope.launch(Dispatchers.IO) {
                    // The result is not checked; the counter is bumped anyway, so the list shows
                    // whatever repo now holds.
                    repo.setEnabled(id, e)
                    withContext(Dispatchers.Main) { refresh.intValue += 1 }
                }
            }
            val onDelete: (String) -> Unit = { id ->
                scope.launch(Dispatchers.IO) {
                    repo.delete(id)
                    withContext(Dispatchers.Main) { refresh.intValue += 1 }
                }
            }
            val onDuplicate: (String) -> Unit = { id ->
                scope.launch(Dispatchers.IO) {
                    repo.duplicate(id)
                    withContext(Dispatchers.Main) { refresh.intValue += 1 }
                }
            }
            val onOpenStatus: () -> Unit = { openStatus() }
            // A failed lookup or a null versionName becomes an empty string, so HomeScreen always
            // gets non-null text; this runs on each recomposition of the scaffold content.
            val version = runCatching {
                packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            }.getOrDefault("")

            HomeScreen(
                repo = repo,
                rules = rules,
                masterEnabled = enabled,
                onMasterChange = onEnabledChange,
                onNewRule = onAddRule,
                onEditRule = onEditRule,
                onToggleRule = onToggleEnabled,
                onDeleteRule = onDelete,
                onDuplicateRule = onDuplicate,
                onOpenStatus = onOpenStatus,
                version = version,
                padding = insets,
                scrollBehavior = scrollBehavior
            )
        }
    }
}
