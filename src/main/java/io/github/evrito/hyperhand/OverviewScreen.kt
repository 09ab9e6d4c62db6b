/*
 * Builds the overview screen: a scaffolded lazy list with a grid of status and toggle cards, then
 * a device-information card. OverviewPage owns the scroll state and a layer backdrop, which it
 * shares with the scaffold and the list. It passes OverviewUiState down read-only to StatusGrid
 * and InfoCard. StatusGrid picks a layout from the width it is given, StatusCard turns the integer
 * status into colours and strings through statusLook, and both stat cards call onOpenSettings when
 * tapped.
 */
package io.github.evrito.hyperhand

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/// 概览页：状态、统计和系统信息。
@Composable
fun OverviewPage(
  state: OverviewUiState,
  statusInsetPx: Int,
  bottomInsetPx: Int,
  onOpenSettings: () -> Unit,
  onRestart: (() -> Unit)? = null
) {
  val lazyListState = rememberLazyListState()
  // The same scroll behaviour goes to the scaffold and, through nestedScroll, to the list, so list
  // scrolling drives the top bar.
  val scrollBehavior = MiuixScrollBehavior(rememberTopAppBarState())
  val density = LocalDensity.current
  val bg = hyperColors.bg
  // The draw lambda fills the background colour before drawing the content. remember keyed on bg
  // keeps one lambda instance until the colour changes.
  val backdrop = rememberLayerBackdrop(onDraw = remember(bg) {
    { scope: ContentDrawScope -> scope.drawRect(bg); scope.drawContent() }
  })
  val overviewTitle = stringResource(R.string.main_001)
  // The one backdrop object is passed to the scaffold as backdrop and attached to the list
  // with layerBackdrop. The list pads its bottom by the inner padding plus 112dp, so with zero
  // insets the last card stops 112dp above the list end.
  HyperScaffold(
    title = overviewTitle,
    scrollBehavior = scrollBehavior,
    onAction = onRestart,
    actionIcon = if (onRestart != null) Icons.RESTART else -1,
    backdrop = backdrop
  ) { inner ->
    LazyColumn(
      modifier = Modifier.fillMaxSize()
        .nestedScroll(scrollBehavior.nestedScrollConnection)
        .layerBackdrop(backdrop),
      state = lazyListState,
      contentPadding = PaddingValues(
        start = 12.dp,
        top = inner.calculateTopPadding() + 12.dp,
        end = 12.dp,
        bottom = inner.calculateBottomPadding() + 16.dp + 96.dp
      ),
      verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      item {
        StatusGrid(state, onOpenSettings)
      }
      item {
        InfoCard(state)
      }
    }
  }
}
/// 状态和两张统计卡；宽屏保持三栏比例不变，窄屏切换为大卡 + 堆叠小卡。
@Composable
private fun StatusGrid(state: OverviewUiState, onOpenSettings: () -> Unit) {
  // Only maxWidth from the constraints decides the layout. At 720dp, three weighted cards share
  // 720 − 24 = 696dp, so each is 232dp wide and 112dp high.
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    if (maxWidth >= 600.dp) {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        StatusCard(state.status, Modifier.weight(1f).height(112.dp))
        // The value text is ov_003 when the flag is true and ov_004 otherwise. The first card
        // reads enabled and the second reads slideEnabled.
        StatCard(
          stringResource(R.string.ov_001),
          stringResource(if (state.enabled) R.string.ov_003 else R.string.ov_004),
          Modifier.weight(1f).height(112.dp),
          onOpenSettings
        )
        StatCard(
          stringResource(R.string.ov_002),
          stringResource(if (state.slideEnabled) R.string.ov_003 else R.string.ov_004),
          Modifier.weight(1f).height(112.dp),
          onOpenSettings
        )
      }
    } else {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Below 600dp, at 360dp for example, each half is (360 − 12) / 2 = 174dp square. The two
        // stacked stat cards each get (174 − 12) / 2 = 81dp of height.
        StatusCard(state.status, Modifier.weight(1f).aspectRatio(1f))
        Column(
          Modifier.weight(1f).aspectRatio(1f),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.Start
        ) {
          StatCard(
            stringResource(R.string.ov_001),
            stringResource(if (state.enabled) R.string.ov_003 else R.string.ov_004),
            Modifier.weight(1f),
            onOpenSettings
          )
          StatCard(
            stringResource(R.string.ov_002),
            stringResource(if (state.slideEnabled) R.string.ov_003 else R.string.ov_004),
            Modifier.weight(1f),
            onOpenSettings
          )
        }
      }
    }
  }
}

/**
 * Only statuses 1 and 2 have their own look; 0, negatives and any other value use the last one.
 * Status 1 and the fallback share the ov_018 title but differ in colours and summary text.
 */
private fun statusLook(status: Int): StatusLook =
  if (status == 1) StatusLook(
    bg = Color(0xFFFFF0D7),
    accent = Color(0xFFFF9F0A),
    title = R.string.ov_018,
    summaryText = R.string.ov_020,
    summaryColor = Color(0xFFFF9F0A)
  ) else if (status == 2) StatusLook(
    bg = Color(0xFFDFFAE4),
    accent = Color(0xFF36D167),
    title = R.string.ov_016,
    summaryText = R.string.ov_017,
    summaryColor = Color(0xFF2F3A32).copy(alpha = 0.78f)
  ) else StatusLook(
    bg = Color(0xFFFFE5E3),
    accent = Color(0xFFFF5A52),
    title = R.string.ov_018,
    summaryText = R.string.ov_019,
    summaryColor = Color(0xFFFF5A52)
  )
/// 带背景图标和状态色的状态卡。
@Composable
private fun StatusCard(status: Int, modifier: Modifier = Modifier) {
  val look = statusLook(status)
  Card(
    modifier,
    colors = CardDefaults.defaultColors(look.bg),
    pressFeedbackType = PressFeedbackType.Tilt,
    showIndication = true
  ) {
    Box(Modifier.fillMaxSize()) {
      // The icon box is shifted 34dp right and 38dp down, so the 136dp icon sits beyond the
      // bottom-end corner. It is drawn before the text Column, so the text paints over it.
      Box(Modifier.fillMaxSize().offset(34.dp, 38.dp), contentAlignment = Alignment.BottomEnd) {
        HyperIcon(20, 136.dp, look.accent.copy(alpha = 0.78f))
      }
      Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The title uses a fixed dark colour instead of a theme colour, matching the fixed light
        // backgrounds that statusLook supplies.
        Text(stringResource(look.title), fontSize = HyperText.hero, fontWeight = FontWeight.SemiBold, color = Color(0xFF101010))
        Text(stringResource(look.summaryText), Modifier.padding(top = 2.dp), color = look.summaryColor, fontSize = HyperText.sum, fontWeight = FontWeight.Medium)
      }
    }
  }
}
/// 可点击统计卡。
@Composable
private fun StatCard(title: String, value: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  // fillMaxWidth is applied after the caller's modifier, so the card fills its weighted slot. The
  // inner Column's fillMaxSize then takes the height that the weight or fixed height gives.
  Card(
    modifier.fillMaxWidth(),
    pressFeedbackType = PressFeedbackType.Tilt,
    showIndication = true,
    onClick = onClick
  ) {
    Column(
      Modifier.fillMaxSize().padding(14.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.Start
    ) {
      Text(title, fontSize = HyperText.cap, fontWeight = FontWeight.Medium, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
      Text(value, Modifier.padding(top = 2.dp), color = MiuixTheme.colorScheme.onSurface, fontSize = HyperText.stat, fontWeight = FontWeight.SemiBold)
    }
  }
}
/// 设备信息区域。
@Composable
private fun InfoCard(state: OverviewUiState) {
  Card {
    Column(
      Modifier.fillMaxWidth().padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Every row gets a 24dp bottom gap except the last, which passes 0dp. The ov_011 row shows
      // the fixed string ov_012, not a state value.
      InfoText(stringResource(R.string.ov_006), state.device.model)
      InfoText(stringResource(R.string.ov_007), state.device.os)
      InfoText(stringResource(R.string.ov_008), state.device.build)
      InfoText(stringResource(R.string.ov_009), state.device.screen)
      InfoText(stringResource(R.string.ov_010), state.device.moduleVersion)
      InfoText(stringResource(R.string.ov_011), stringResource(R.string.ov_012))
      InfoText(stringResource(R.string.ov_013), state.device.installTime, 0.dp)
    }
  }
}
/// 信息项的标题和内容文字样式。
@Composable
private fun InfoText(title: String, content: String, bottom: Dp = 24.dp) {
  // InfoText emits two Texts straight into the caller's layout, so it depends on being called
  // inside InfoCard's Column to stack vertically.
  Text(title, fontSize = MiuixTheme.textStyles.headline1.fontSize, fontWeight = FontWeight.Medium, color = MiuixTheme.colorScheme.onSurface)
  Text(content, Modifier.padding(top = 2.dp, bottom = bottom), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = MiuixTheme.textStyles.body2.fontSize)
}
