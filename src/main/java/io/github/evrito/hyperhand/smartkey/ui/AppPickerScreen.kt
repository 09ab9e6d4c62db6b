/*
 * Shows a searchable, pull-to-refresh list of installed apps with a checkbox on each row. The
 * caller owns the selection and receives toggled package names. AppPickerScreen first seeds its
 * state from the AppCatalog snapshot and loads in the background when that is empty. On every
 * composition it filters the apps by the query and splits the result into three disjoint groups:
 * pinned, recommended and the rest. A LazyColumn then renders those groups through AppRow. AppRow
 * marks rows with SkRecommendBadge and loads each icon lazily through AppIcon, which reads the
 * icon cache and falls back to an IO load.
 */
package io.github.evrito.hyperhand.smartkey.ui

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.AppCatalog
import io.github.evrito.hyperhand.smartkey.data.AppEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.PullToRefresh
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.SearchBar
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.rememberPullToRefreshState
import top.yukonga.miuix.kmp.preference.CheckboxLocation
import top.yukonga.miuix.kmp.preference.CheckboxPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/**
 * 多选应用列表（带搜索 + 下拉刷新）。
 * 本组件输出搜索条 + PullToRefresh + LazyColumn 内容；行内 checkbox 以
 * 「pkg 在 [selected] 中即选中」显示，点击时把该 pkg 交给 [onToggle]。
 *
 * [pinSelected] 为 true 时，首次组合时已选中的 app 在列表顶部单独成组；
 * [AppCatalog.recommended] 中的 app 另成「推荐」组，其余 app 保持原顺序。
 */
@Composable
fun AppPickerScreen(
    selected: Set<String>,
    onToggle: (String) -> Unit,
    padding: PaddingValues,
    scrollBehavior: ScrollBehavior,
    pinSelected: Boolean = false
) {
    val ctx = LocalContext.current
    // 首帧同步取缓存 —— 二次进入时列表不会闪一下 loading。
    var apps by remember { mutableStateOf(AppCatalog.snapshot(ctx) ?: emptyList()) }
    // Loading starts true only when the cached snapshot was empty. Either the LaunchedEffect below
    // or reload clears it.
    var loading by remember { mutableStateOf(apps.isEmpty()) }
    var refreshing by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val pullRefreshState = rememberPullToRefreshState()

    // 置顶集合：仅在首次组合时按 [pinSelected] 取一次 [selected] 的快照。
    val pinned: Set<String> = remember {
        // remember has no keys, so this set is fixed for the life of the screen. Unchecking a
        // pinned app keeps its row in the pinned group instead of moving it down.
        if (pinSelected) selected.toSet() else emptySet()
    }

    // 本机「推荐」清单（[AppCatalog.recommended]），apps 变化时重算；apps 未载入时为空。
    val recommended: Set<String> = remember(apps) {
        // Keyed on the apps reference, so this runs again after the initial IO load or a reload
        // assigns a new list.
        if (apps.isEmpty()) emptySet() else AppCatalog.recommended(ctx)
    }

    // 缓存为空时预热并在 IO 线程加载列表，结束后退出 loading。
    LaunchedEffect(Unit) {
        if (apps.isEmpty()) {
            AppCatalog.prewarm(ctx)
            // Without a disk cache the snapshot is null, so the catalog is scanned here.
            apps = withContext(Dispatchers.IO) { AppCatalog.snapshot(ctx) ?: AppCatalog.refresh(ctx) }
        }
        // This runs even when the cache was already filled; an empty scan falls through to the
        // empty state.
        loading = false
    }

    // A blank trimmed query lets every app through the filter below.
    val q = query.trim()
    // 按 label / pkg 子串过滤，忽略大小写；顺序与 apps 一致。
    val filtered = apps.filter {
        q.isBlank() || it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true)
    }
    // Pinned takes precedence over recommended, and each app lands in exactly one group. Example:
    // pinned {a}, recommended {a, b} and filtered [a, b, c] give pinned [a], recommended [b] and
    // main [c].
    val pinnedFiltered = if (pinned.isEmpty()) emptyList() else filtered.filter { it.pkg in pinned }
    // 「推荐」组：从未置顶的 app 中取出推荐项。
    val recommendFiltered = if (recommended.isEmpty()) emptyList()
    else run {
        val rest = if (pinned.isEmpty()) filtered else filtered.filter { it.pkg !in pinned }
        rest.filter { it.pkg in recommended }
    }
    // The first three branches only skip set lookups for empty sets; each gives the same list as
    // the general branch.
    val mainList = when {
        pinned.isEmpty() && recommended.isEmpty() -> filtered
        pinned.isEmpty() -> filtered.filter { it.pkg !in recommended }
        recommended.isEmpty() -> filtered.filter { it.pkg !in pinned }
        else -> filtered.filter { it.pkg !in pinned && it.pkg !in recommended }
    }
    // When no group above has rows, mainList is shown without the "all" header, as a plain list.
    val hasGroups = pinnedFiltered.isNotEmpty() || recommendFiltered.isNotEmpty()

    // Rescans the installed apps. The refreshing flag drops repeated pull gestures while one load
    // is still running.
    fun reload() {
        if (refreshing) return
        refreshing = true
        scope.launch {
            apps = withContext(Dispatchers.IO) { AppCatalog.refresh(ctx) }
            loading = false
            // Resetting refreshing after apps is assigned lets the PullToRefresh indicator close
            // only once the new list is in state.
            refreshing = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            SearchBar(
                expanded = searchActive,
                onExpandedChange = { searchActive = it },
                inputField = {
                    InputField(
                        query = query,
                        onQueryChange = { query = it },
                        onSearch = { searchActive = false },
                        expanded = searchActive,
                        onExpandedChange = { searchActive = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = stringResource(R.string.sk_119),
                    )
                },
            ) {}
        }

        // The indicator follows refreshing, and onRefresh routes every pull through the guarded
        // reload above.
        PullToRefresh(
            isRefreshing = refreshing,
            onRefresh = { reload() },
            pullToRefreshState = pullRefreshState,
            topAppBarScrollBehavior = scrollBehavior,
            refreshTexts = refreshTextsForSystemLocale(),
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The loading text appears only when nothing can be shown yet. When cached apps exist,
            // the list renders at once even while loading is true.
            if (loading && filtered.isEmpty()) {
                Text(
                    text = stringResource(R.string.sk_120),
                    color = MiuixTheme.colorScheme.onSurfaceSecondary,
                    style = MiuixTheme.textStyles.body2,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(scrollBehavior.nestedScrollConnection),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // 置顶组：首次组合时已选中的 app。
                    if (pinnedFiltered.isNotEmpty()) {
                        item(key = "header-pinned") {
                            SkListGroupTitle(stringResource(R.string.sk_121))
                        }
                        // LazyColumn keys must be unique across all items. That holds here because
                        // the groups are disjoint, as long as apps holds each pkg once.
                        items(pinnedFiltered.size, key = { pinnedFiltered[it].pkg }) { index ->
                            val app = pinnedFiltered[index]
                            // Checked state reads the live selected set, while group membership
                            // comes from the frozen pinned snapshot. A pinned row can therefore be
                            // unchecked and still stay here.
                            AppRow(app = app, checked = app.pkg in selected, recommended = app.pkg in recommended, onToggle = onToggle)
                        }
                    }
                    // 推荐组：每行都带推荐徽章。
                    if (recommendFiltered.isNotEmpty()) {
                        item(key = "header-recommend") {
                            SkListGroupTitle(stringResource(R.string.sk_122))
                        }
                        items(recommendFiltered.size, key = { recommendFiltered[it].pkg }) { index ->
                            val app = recommendFiltered[index]
                            // Every row in this group comes from the recommended set, so the badge
                            // flag is constant.
                            AppRow(app = app, checked = app.pkg in selected, recommended = true, onToggle = onToggle)
                        }
                    }
                    // 其余 app；仅在上方有分组时才显示本组标题。
                    if (hasGroups && mainList.isNotEmpty()) {
                        item(key = "header-all") {
                            SkListGroupTitle(stringResource(R.string.sk_123))
                        }
                    }
                    items(mainList.size, key = { mainList[it].pkg }) { index ->
                        val app = mainList[index]
                        // mainList excludes recommended packages in every branch above, so no row
                        // here gets a badge.
                        AppRow(app = app, checked = app.pkg in selected, recommended = false, onToggle = onToggle)
                    }
                    // 空状态：加载结束且没有匹配项。
                    if (pinnedFiltered.isEmpty() && recommendFiltered.isEmpty() && mainList.isEmpty() && !loading) {
                        item(key = "empty") {
                            Text(
                                text = stringResource(R.string.sk_124),
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                color = MiuixTheme.colorScheme.onSurfaceSecondary,
                                style = MiuixTheme.textStyles.body2,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 列表分组小标题，使用 onBackgroundVariant 色与 subtitle 字号。
 */
@Composable
private fun SkListGroupTitle(text: String) {
    // Start padding of 4dp sets the title slightly inside the cards, which sit in the 16dp list
    // padding.
    Text(
        text = text,
        color = MiuixTheme.colorScheme.onBackgroundVariant,
        style = MiuixTheme.textStyles.subtitle,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp),
    )
}

/**
 * 单个 app 行（卡片 + CheckboxPreference），推荐项在勾选框前显示徽章。
 */
@Composable
private fun AppRow(
    app: AppEntry,
    checked: Boolean,
    recommended: Boolean,
    onToggle: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        pressFeedbackType = PressFeedbackType.None,
    ) {
        // The new checked value is ignored and only the package name goes to onToggle. The caller
        // decides whether to add or remove it, and the checkbox redraws from selected.
        CheckboxPreference(
            title = app.label,
            summary = app.pkg,
            checked = checked,
            onCheckedChange = { onToggle(app.pkg) },
            startAction = { AppIcon(pkg = app.pkg) },
            endActions = {
                if (recommended) {
                    SkRecommendBadge()
                    // The spacer keeps the badge apart from the trailing checkbox.
                    Spacer(Modifier.width(10.dp))
                }
            },
            checkboxLocation = CheckboxLocation.End,
        )
    }
}

/**
 * 「推荐」小徽章 —— 主色 12% 透明底 + 6dp 圆角，文字用主色。
 */
@Composable
fun SkRecommendBadge() {
    Box(
        modifier = Modifier
            .background(
                color = MiuixTheme.colorScheme.primary.copy(alpha = 0.12f),
                shape = RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The badge reuses the same string as the recommended group header, so both labels always
        // match.
        Text(
            text = stringResource(R.string.sk_122),
            color = MiuixTheme.colorScheme.primary,
            style = MiuixTheme.textStyles.footnote1,
        )
    }
}

/**
 * 下拉刷新的 4 段提示文案，取自字符串资源（随系统语言）。
 */
@Composable
private fun refreshTextsForSystemLocale(): List<String> {
    // The four strings are passed to PullToRefresh as its refresh texts, in this order.
    return listOf(
        stringResource(R.string.sk_125),
        stringResource(R.string.sk_126),
        stringResource(R.string.sk_127),
        stringResource(R.string.sk_128),
    )
}

/**
 * 列表行左侧应用图标。
 *
 * 先用 [AppCatalog.cachedIcon] 的缓存；未命中时 [produceState] 在 IO 线程加载，
 * 加载前显示占位方块。
 */
@Composable
private fun AppIcon(pkg: String) {
    val ctx = LocalContext.current
    val cached = AppCatalog.cachedIcon(pkg)
    // The producer only does IO work when the synchronous cache lookup missed. A cache hit renders
    // the icon on the first frame with no coroutine load.
    val drawable = produceState<Drawable?>(initialValue = cached, pkg) {
        if (value == null) {
            // If the icon fails to load, the value stays null and the placeholder remains.
            value = withContext(Dispatchers.IO) { AppCatalog.icon(ctx.applicationContext, pkg) }
        }
    }
    val icon = drawable.value
    // The placeholder is the same 40dp size as the icon, so the row height does not change when
    // the drawable arrives.
    if (icon == null) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(10.dp),
                ),
        )
    } else {
        // The ImageView is created once by factory. update runs again when icon changes and sets
        // the new drawable on the existing view.
        AndroidView(
            modifier = Modifier.size(40.dp),
            factory = { c -> ImageView(c).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = null } },
            update = { it.setImageDrawable(icon) },
        )
    }
}
