/*
 * Hosts the Compose UI by creating the overview and settings view models and filling the overview
 * with current platform values. It refills them whenever either watched Settings.Global key
 * changes, until the activity is destroyed. The observer's handler uses the main looper, so each
 * refresh runs on the UI thread. The start page comes from the launching intent's "page" extra,
 * which defaults to 0.
 */
package io.github.evrito.hyperhand

import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import io.github.evrito.hyperhand.credits.CreditsActivity
import io.github.evrito.hyperhand.glass.HyperGlassNavBar
import io.github.evrito.hyperhand.glass.rememberHyperNavItems
import io.github.evrito.hyperhand.smartkey.SmartKeyActivity
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop

class HyperHandActivity : ComponentActivity() {
    private lateinit var obs: ContentObserver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // edge-to-edge：内容延伸进状态栏 / 手势区
        enableEdgeToEdge()
        // 隐藏系统 ActionBar
        actionBar?.hide()

        val overviewVm = ViewModelProvider(this)[OverviewViewModel::class.java]
        val settingsVm = ViewModelProvider(this)[SettingsViewModel::class.java]
        // Filled before setContent so the first composition already reads platform values.
        pushState(overviewVm)
        // 平台开关 settings 表变化时刷新概览
        obs = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // Invalidated first so that the Cfg.get inside pushState reads again after the
                // change.
                Cfg.invalidate(); pushState(overviewVm)
            }
        }
        // notifyForDescendants is false, so only these exact URIs call onChange, and both keys
        // share one observer.
        arrayOf("oh_tuner_enabled", "oh_tuner_slide_enabled").forEach {
            contentResolver.registerContentObserver(Settings.Global.getUriFor(it), false, obs)
        }
        setContent {
            HyperTheme {
                val idx = intent?.getIntExtra("page", 0) ?: 0
                // Keyed on the activity so that recomposition reuses the same lambda.
                val openSmartKey = remember(this) {
                    { startActivity(Intent(this, SmartKeyActivity::class.java)) }
                }
                HyperHandApp(overviewVm, settingsVm, openSmartKey, idx)
            }
        }
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(obs)
        super.onDestroy()
    }

    /** 推平台真值，不做乐观反转。sysui/launcher 任一存活=2，否则1。 */
    private fun pushState(vm: OverviewViewModel) {
        val c = Cfg.get(this)
        // Only the newer timestamp matters. Any positive value counts as attached, so 0 and 1234
        // give 2.
        val attached = maxOf(
            Cfg.aliveTs(this, "oh_tuner_alive_sysui"),
            Cfg.aliveTs(this, "oh_tuner_alive_launcher"),
        ) > 0L
        vm.update(
            if (attached) 2 else 1, // 附着：SysUI / Launcher 任一存活=2，否则=1
            c.enabled,
            c.slideEnabled,
        )
    }
}

/*
 * Builds the app's three-page screen: a pager of overview, settings and about pages, a glass
 * navigation bar laid over it, and a restart confirmation dialog. The pager draws into a shared
 * layer backdrop, and the navigation bar reads that backdrop behind itself. The nav bar's selected
 * index follows the pager, except while a tap-started page animation is running. HyperPager turns
 * off the pager's built-in scrolling and uses its own gesture handler instead. That handler locks
 * onto mostly horizontal drags, streams their deltas through a channel into a single scroll
 * session, and then snaps to a page chosen by the fling velocity.
 */

/**
 * A damping ratio of 1 gives critical damping, so the page snap settles without overshoot; nav
 * taps, the overview toggle and drag releases all share this spec.
 */
private val PageSnapSpec: SpringSpec<Float> = spring(
    dampingRatio = 1f,
    stiffness = 320f,
)

@Composable
internal fun HyperHandApp(
    overviewVm: OverviewViewModel,
    settingsVm: SettingsViewModel,
    onOpenKeyMapping: () -> Unit,
    startPage: Int = 0,
) {
    val colors = hyperColors
    val density = LocalDensity.current
    val context = LocalContext.current
    // Fills with the background colour before drawing the recorded content, so the nav bar's blur
    // never samples a transparent area.
    val backdrop = rememberLayerBackdrop {
        drawRect(colors.bg)
        drawContent()
    }
    // Clamped to match the fixed page count of 3: a start page of 5 becomes 2, and -1 becomes 0.
    val initialPage = startPage.coerceIn(0, 2)
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { 3 })
    // Kept apart from currentPage so a tap can highlight its target at once, while the pager still
    // passes through the pages in between.
    var navIndex by remember { mutableIntStateOf(pagerState.currentPage) }
    var clickTarget by remember { mutableStateOf<Int?>(null) }
    // While clickTarget is set, the nav index is frozen, so a tap from page 0 to 2 does not
    // briefly highlight 1. Keying on clickTarget lets the index catch up as soon as the target
    // clears.
    LaunchedEffect(pagerState.currentPage, clickTarget) {
        if (clickTarget == null && navIndex != pagerState.currentPage) navIndex = pagerState.currentPage
    }
    // Also clears clickTarget once the pager settles on it. This covers the case where the tap
    // animation is cancelled and the reset after animateScrollToPage never runs.
    LaunchedEffect(pagerState.settledPage) {
        clickTarget?.let { if (pagerState.settledPage == it) clickTarget = null }
    }
    val scope = rememberCoroutineScope()
    val overviewState by overviewVm.state.collectAsState()
    val settingsValues by settingsVm.values.collectAsState()
    var showRestartDialog by remember { mutableStateOf(false) }
    var restartStatus by remember { mutableStateOf("") }
    val topInset = WindowInsets.statusBars.getTop(density)
    // Takes the larger of the system-bar and gesture insets so content clears both button and
    // gesture navigation.
    val bottomInset = maxOf(
        WindowInsets.systemBars.getBottom(density),
        WindowInsets.systemGestures.getBottom(density),
    )
    Box(modifier = Modifier.fillMaxSize().background(colors.bg)) {
        HyperPager(state = pagerState, modifier = Modifier.fillMaxSize().layerBackdrop(backdrop)) { page ->
            when (page) {
                0 -> OverviewPage(
                    state = overviewState.copy(enabled = settingsValues.enabled, slideEnabled = settingsValues.slideEnabled),
                    statusInsetPx = topInset,
                    bottomInsetPx = bottomInset,
                    onOpenSettings = { scope.launch { pagerState.animateScrollToPage(1, animationSpec = PageSnapSpec) } },
                    onRestart = { showRestartDialog = true },
                )
                1 -> SettingsScreen(
                    values = settingsValues,
                    model = settingsVm,
                    topInset = topInset,
                    bottomInset = bottomInset,
                    onOpenKeyMapping = onOpenKeyMapping,
                    onRestart = { showRestartDialog = true },
                )
                else -> AboutScreen(
                    statusInsetPx = topInset,
                    bottomInsetPx = bottomInset,
                    onOpenCredits = { context.startActivity(Intent(context, CreditsActivity::class.java)) },
                )
            }
        }
        // bottomPadding is the bottom inset in dp, raised to at least 28dp, plus 8dp. An inset of
        // 16dp gives 36dp, and an inset of 48dp gives 56dp.
        HyperGlassNavBar(
            items = rememberHyperNavItems(),
            selectedIndex = navIndex,
            onItemClick = { page ->
                clickTarget = page
                navIndex = page
                scope.launch {
                    pagerState.animateScrollToPage(page, animationSpec = PageSnapSpec)
                    clickTarget = null
                }
            },
            backdrop = backdrop,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 20.dp),
            bottomPadding = maxOf(with(density) { bottomInset.toDp() }, 28.dp) + 8.dp,
            accent = colors.primary,
            isDark = colors.night,
        )
    }
    if (showRestartDialog) {
        RestartConfirmDialog(
            onDismiss = { showRestartDialog = false },
            onConfirm = { picked ->
                showRestartDialog = false
                // On the main thread, whatever runs the composition's effects: the restart toasts.
                scope.launch(Dispatchers.Main) { performScopeRestart(context, picked) { restartStatus = it } }
            },
        )
    }
}

@Composable
private fun HyperPager(
    state: PagerState,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // With userScrollEnabled off, only the pointerInput handler moves pages.
    // beyondViewportPageCount keeps one neighbour on each side composed for the drag.
    HorizontalPager(
        state = state,
        modifier = modifier.pointerInput(state) {
            val touchSlop = viewConfiguration.touchSlop
            awaitEachGesture {
                // requireUnconsumed is false, so a down already consumed by page content still
                // starts tracking.
                val down = awaitFirstDown(requireUnconsumed = false)
                // The page is captured at touch-down, so a fling moves one page from where the
                // drag began.
                val page = state.currentPage
                val tracker = VelocityTracker()
                tracker.addPosition(down.uptimeMillis, down.position)
                var totalX = 0f
                var totalY = 0f
                var lockedOnHorizontal = false
                var events: Channel<Float>? = null
                var scrollJob: Job? = null
                // Ends when the tracked pointer lifts or disappears, or when the drag is judged
                // vertical.
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (change.changedToUpIgnoreConsumed()) break
                    val delta = change.positionChange()
                    tracker.addPosition(change.uptimeMillis, change.position)
                    totalX += delta.x
                    totalY += delta.y
                    if (!lockedOnHorizontal) {
                        if (hypot(totalX, totalY) >= touchSlop) {
                            // Past touch slop, the drag is horizontal only if |x| exceeds 1.15
                            // times |y|. With x=12 and y=10 it locks (12 > 11.5). With x=11 and
                            // y=10 it breaks.
                            if (abs(totalX) > abs(totalY) * 1.15f) {
                                lockedOnHorizontal = true
                                // An unlimited capacity means trySend never fails while the scroll
                                // coroutine lags. One scroll block holds the pager's scroll for
                                // the whole drag instead of starting one per event.
                                val channel = Channel<Float>(capacity = Channel.UNLIMITED)
                                events = channel
                                scrollJob = scope.launch {
                                    state.scroll {
                                        // Ends when the channel is closed on release.
                                        for (dragDelta in channel) scrollBy(dragDelta)
                                    }
                                }
                            } else {
                                // Mostly vertical drag: leave the gesture to the page content.
                                break
                            }
                        }
                    }
                    if (lockedOnHorizontal) {
                        // Negated because a finger moving left (negative x) must advance the
                        // pager.
                        events?.trySend(-delta.x)
                        // Consumed so the page content beneath does not also react to the
                        // horizontal drag.
                        change.consume()
                    }
                }
                if (lockedOnHorizontal) {
                    events?.close()
                    val velocity = tracker.calculateVelocity().x
                    // A fling faster than 900 px/s moves one page from the start page, leftward
                    // meaning next. Otherwise the pager snaps to its current page. The result is
                    // clamped into 0 to pageCount-1.
                    val target = when {
                        velocity < -900f -> page + 1
                        velocity > 900f -> page - 1
                        else -> state.currentPage
                    }.coerceIn(0, state.pageCount - 1)
                    scope.launch {
                        // Waits for the drag scroll to drain its queued deltas before the snap
                        // animation takes over the pager.
                        scrollJob?.join()
                        state.animateScrollToPage(target, animationSpec = PageSnapSpec)
                    }
                }
            }
        },
        beyondViewportPageCount = 1,
        userScrollEnabled = false,
    ) { page -> content(page) }
}
