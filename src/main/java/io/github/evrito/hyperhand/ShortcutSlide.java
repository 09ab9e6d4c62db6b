/*
 * Lets a finger that long-pressed a home-screen icon keep moving onto the shortcut menu that
 * opened, and lift on an entry to choose it, by hooking the launcher's drag, drop, menu-cancel,
 * touch-dispatch and menu show/hide methods through Xposed. A single state field moves from IDLE
 * to MENU_OPEN when the menu is shown, to SLIDING once the finger travels far enough toward the
 * menu, and to COMMITTED when the finger lifts or the drag drops; cancel returns it to IDLE from
 * any step. While sliding, the drag hooks pin the dragged icon to its down point and swallow the
 * launcher's own menu-cancel, so the menu stays up while the entry under the finger is
 * highlighted. The commit runs on the main looper: it clicks the entry under the finger, closes
 * the menu through the launcher state manager, and opens short time windows in which drag
 * callbacks are swallowed or the drop is moved back to the down point. A tap on the host icon
 * while its menu is open is turned into a delayed icon click.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Press-and-slide-to-select for the long-press shortcut menu.
 */
final class ShortcutSlide {

  /**
   * Launcher class names are resolved through hooks.findClass against the launcher class loader,
   * so a class that is absent only disables the hooks that need it.
   */
  private static final String CLS_BASE_LAUNCHER = "com.miui.home.launcher.BaseLauncher";
  private static final String CLS_SUPER_DRAGLAYER = "com.miui.home.launcher.SuperDraglayer";
  private static final String CLS_LAUNCHER_STATE = "com.miui.home.launcher.LauncherState";
  /**
   * CLS_DRAG_LISTENER is the supertype that findListenerImplByScan checks candidates against; the
   * DragController class supplies the hooked handleMoveEvent and drop methods.
   */
  private static final String CLS_DRAG_LISTENER =
      "com.miui.home.dragdrop.ShortcutMenuDragListener";   private static final String CLS_DRAG_LISTENER_IMPL =
      "com.miui.home.launcher.touch.ItemLongClickListener$2";  private static final String CLS_DRAG_CONTROLLER =
      "com.miui.home.launcher.DragController";
  private static final String CLS_DRAG_OBJECT =
      "com.miui.home.launcher.DragObject";
  private static final String CLS_MENU_LAYER =
      "com.miui.home.launcher.ShortcutMenuLayer";
  /**
   * cancelShortcutMenu is looked up by findMethodExact with an int flag and a reason object; the
   * install log marks its hook as the one sliding cannot work without.
   */
  private static final String M_CANCEL_MENU = "cancelShortcutMenu";
  private static final String M_ON_THRESHOLD_SRC = "onDragOverThresholdWhenShortcutMenuShowing";

  /**
   * The module supplies the invokers used in closeMenu, hooks does class lookup and hook
   * installation, cl is the launcher's class loader, and ctx is used to read Cfg, screen density
   * and haptics.
   */
  private final XposedModule module;
  private final Hooks hooks;
  private final ClassLoader cl;
  private final Context ctx;
  /**
   * Main-looper handler; the delayed icon tap and the commit both run here, so view clicks and
   * menu closing happen on the UI thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One of IDLE, MENU_OPEN, SLIDING or COMMITTED; written by the touch observer, the drag hooks
   * and the posted commit.
   */
  private int state;
  private boolean pointerDown;
  /**
   * Set as soon as any dispatched event carries more than one pointer, and cleared only on
   * ACTION_DOWN and ACTION_UP, so every hook treats the rest of the gesture as not a slide once a
   * second finger lands.
   */
  private boolean multiTouch;
  /**
   * downX/downY are the raw screen coordinates of the last ACTION_DOWN and lastX/lastY those of
   * the latest event. liveX/liveY hold the newest coordinates from the drag controller and stay
   * NaN until handleMoveEvent reports, so readers fall back to lastX/lastY while they are NaN.
   * hostAnchorX/Y copy the down point when the menu appears and mark where its owning icon was
   * pressed.
   */
  private float downX, downY, lastX, lastY;   private float liveX = Float.NaN;  private float liveY = Float.NaN;  private float hostAnchorX = Float.NaN, hostAnchorY = Float.NaN;
  private boolean headingToMenu;
  /**
   * Set once a slide is recognised, so a drop that arrives without an ACTION_UP still commits.
   */
  private volatile boolean pendingCommit;
  /**
   * Together with restoreIconUntil this opens a window after a commit in which drops are replayed
   * at the down point and handleMoveEvent is pinned.
   */
  private volatile boolean restoreIconOnDrop;
  private long restoreIconUntil;
  /**
   * Wall-clock deadline from System.currentTimeMillis; before it, hooks either pass calls through
   * untouched or swallow them instead of running slide logic, so the tail of a commit cannot start
   * a new slide.
   */
  private long guardUntil;
  /**
   * Incremented on each menu show; posted work records it and gives up when a newer menu has
   * appeared.
   */
  private long sessionId;

  private volatile boolean menuShowing;
  /**
   * shortcutMenu is the layer's mShortcutMenu read at show time, and menuGroupFields holds the
   * reflected fields of that object whose values are the ViewGroups containing the entries.
   */
  private Object shortcutMenu;
  private final List<Field> menuGroupFields = new ArrayList<>();
  /**
   * The entry currently drawn pressed, kept with the foreground it had before so the overlay can
   * be undone exactly.
   */
  private View highlighted;
  private Drawable highlightedOldForeground;

  /**
   * State of the delayed host-icon tap: the cancel flag is raised by any move or by
   * cancelPendingIconTap, the target and session id fix what the runnable may click, and
   * lastIconTapDownAt debounces repeated downs.
   */
  private volatile boolean iconTapCancelled;
  private View iconTapTarget;
  private long iconTapSid;
  private long lastIconTapDownAt;
  /**
   * Runs 400 ms after a down on the host icon. It gives up when a move or another cancel
   * intervened, when a new menu session began, or when a slide is in progress; otherwise it closes
   * the menu first and then clicks the icon, so the icon's own action runs with the menu gone.
   */
  private final Runnable iconTapRunnable = new Runnable() {
    @Override public void run() {
      if (iconTapCancelled || iconTapSid != sessionId || state != IDLE) { if (Cfg.get(ctx).debug) log("MENU_OPEN_ICON_TAP cancelled/dropped"); return; }
      View v = iconTapTarget;
      log("MENU_OPEN_ICON_TAP -> performClick icon");
      closeMenu();
      menuShowing = false; clearHighlight(); iconTapTarget = null;
      if (v != null) try { v.performClick(); } catch (Throwable t) { log("icon tap open failed: " + t); }
    }
  };
  /**
   * IDLE means no session, MENU_OPEN a shown menu with no slide yet, SLIDING a recognised slide
   * toward the menu, and COMMITTED a lift or drop that is being turned into a click.
   */
  private static final int IDLE = 0, MENU_OPEN = 1, SLIDING = 2, COMMITTED = 3;
  /**
   * ARGB colour of the translucent dark overlay set as the highlighted entry's foreground.
   */
  private static final int HIGHLIGHT_COLOR = 0x2E000000;
  /**
   * The only cancelShortcutMenu flag value that the slide logic may swallow; onCancelMenu cancels
   * the session for every other flag and lets the call through.
   */
  private static final int FLAG_DRAG_OVER_THRESHOLD = 9;
  private static final String CLS_APP = "com.miui.home.launcher.Application";
  private static final String M_DROP = "drop";
  private static final String M_DRAG_OBJ_MOVE = "move";
  private static final String M_HANDLE_MOVE = "handleMoveEvent";
  private static final String M_ON_THRESHOLD = "onDragOverThresholdWhenShortcutMenuShowing";
  private static final String F_MOTION_DOWN_X = "mMotionDownX";
  private static final String F_MOTION_DOWN_Y = "mMotionDownY";
  private static final String M_ON_SECONDARY = "onSecondaryPointerDownWhenShortcutMenuShowing";

  /**
   * The launcher getter and the NORMAL state are reflected once by prepareReflection; the
   * state-manager getter and goToState are found lazily by closeMenu. All four are cached for
   * later commits.
   */
  private Method getLauncher;
  private Method getStateManager;
  private Method goToState;
  private Object normalState;

  ShortcutSlide(XposedModule module, Hooks hooks, ClassLoader cl, Context ctx) {
    this.module = module; this.hooks = hooks; this.cl = cl; this.ctx = ctx;
  }

  /**
   * Installs every hook and returns how many were installed. Each block catches its own failure,
   * so a missing class or method loses only that feature. prepareReflection runs after all hooks.
   */
  int hookAll() {
    final Cfg cfg = Cfg.get(ctx);
    int n = 0;

    try {
      // handleMoveEvent(int, int, MotionEvent) is tried by exact signature first, then any
      // three-parameter overload of that name is taken.
      Class<?> dcCls = hooks.findClass(CLS_DRAG_CONTROLLER, cl);
      Method hm = null;
      if (dcCls != null) {
        try { hm = dcCls.getDeclaredMethod(M_HANDLE_MOVE, int.class, int.class, MotionEvent.class); }
        catch (Throwable ignored) {
          for (Method m : dcCls.getDeclaredMethods())
            if (m.getName().equals(M_HANDLE_MOVE) && m.getParameterTypes().length == 3) { hm = m; break; }
        }
      } else {
        log("WARN: DragController not found — fallback to cached coord");
      }
      if (hm != null) {
        // Only numeric x and y reach onHandleMove; anything else, or a hook error, lets the
        // launcher's move run normally.
        if (hooks.hook(hm, Hooks.before(chain -> {
          try {
            List<Object> a = chain.getArgs();
            if (a.size() < 3) return Hooks.PROCEED;
            float x = a.get(0) instanceof Number ? ((Number) a.get(0)).floatValue() : Float.NaN;
            float y = a.get(1) instanceof Number ? ((Number) a.get(1)).floatValue() : Float.NaN;
            if (Float.isNaN(x) || Float.isNaN(y)) return Hooks.PROCEED;
            return onHandleMove(chain, x, y);
          } catch (Throwable t) { log("handleMove hook error: " + t); return Hooks.PROCEED; }
        }))) n++;
        log("DragController.handleMoveEvent hooked (pin coord to origin during slide)");
      } else if (dcCls != null) {
        log("WARN: DragController.handleMoveEvent not found — fallback to cached coord");
      }
    } catch (Throwable t) { log("hook handleMoveEvent failed: " + t); }

    // DragObject.move moves the dragged icon; returning null while shouldFreezeIcon holds keeps
    // the icon where it is, as the install log states.
    try {
      Class<?> doCls = hooks.findClass(CLS_DRAG_OBJECT, cl);
      if (doCls != null) {
        Method m = null;
        try { m = doCls.getDeclaredMethod(M_DRAG_OBJ_MOVE, int.class, int.class); }
        catch (Throwable ignored) {
          for (Method x : doCls.getDeclaredMethods())
            if (x.getName().equals(M_DRAG_OBJ_MOVE) && x.getParameterTypes().length == 2) { m = x; break; }
        }
        if (m != null) {
          if (hooks.hook(m, Hooks.before(chain -> {
            try {
              if (shouldFreezeIcon()) return null;   
              return Hooks.PROCEED;
            } catch (Throwable t) { return Hooks.PROCEED; }
          }))) n++;
          log("DragObject.move hooked (freeze icon during slide)");
        } else { log("WARN: DragObject.move not found"); }
      } else { log("WARN: DragObject not found"); }
    } catch (Throwable t) { log("hook DragObject.move failed: " + t); }

    try {
      Class<?> dcCls = hooks.findClass(CLS_DRAG_CONTROLLER, cl);
      if (dcCls != null) {
        Method dm = null;
        // Only the exact (float, float) signature is accepted here, with no fallback scan.
        try { dm = dcCls.getDeclaredMethod(M_DROP, float.class, float.class); } catch (Throwable ignored) {}
        if (dm != null) {
          // Wraps drop completely rather than running before it, because it must both react to the
          // drop and, in the restore window, rerun it with different arguments.
          if (hooks.hook(dm, new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
              try {
                List<?> a = chain.getArgs();
                float dx = a.size() > 0 && a.get(0) instanceof Number ? ((Number) a.get(0)).floatValue() : Float.NaN;
                float dy = a.size() > 1 && a.get(1) instanceof Number ? ((Number) a.get(1)).floatValue() : Float.NaN;
                // state is read once so the debug line shows the value seen on entry;
                // commitOrAbort below changes it to COMMITTED.
                int st = state;
                Object dco = chain.getThisObject();
                // The controller's recorded down point, used as the coordinates to drop at when
                // the icon is restored.
                Float oldX = readNumericField(dco, F_MOTION_DOWN_X);   
                Float oldY = readNumericField(dco, F_MOTION_DOWN_Y);
                if (Cfg.get(ctx).debug)
                  log("DROP invoked in=(" + (int) dx + "," + (int) dy + ") state=" + st
                      + " down=" + (oldX == null ? "null" : (int) (float) oldX) + "," + (oldY == null ? "null" : (int) (float) oldY)
                      + " enabled=" + slideEnabled());
                // A drop while SLIDING, or after a slide was latched through pendingCommit,
                // commits at the drop point; this covers gestures where no ACTION_UP reaches
                // observe.
                if ((pendingCommit || st == SLIDING) && slideEnabled() && !multiTouch
                    && !Float.isNaN(dx) && !Float.isNaN(dy)) {
                  pendingCommit = false;
                  if (cfg.debug) log("DROP inSlide COMMIT hitAt=" + (int) dx + "," + (int) dy + " (via drop, no ACTION_UP)");
                  commitOrAbort(cfg, dx, dy);
                }
                // Inside the restore window the drop is replayed at the down point, so the icon
                // lands back where it was picked up. Since commitOrAbort just above opens that
                // window, a drop that commits is itself replayed. Example: a commit at t=10000
                // sets restoreIconUntil to 11500, so a drop at 10040 is moved and one at 11600 is
                // not.
                if (restoreIconOnDrop && System.currentTimeMillis() < restoreIconUntil
                    && oldX != null && oldY != null) {
                  log("DROP restore to down point (" + (int) (float) oldX + "," + (int) (float) oldY
                      + ") state=" + st);
                  return chain.proceed(new Object[]{oldX, oldY});
                }
              } catch (Throwable t) { log("drop hook error: " + t); }
              // All other paths, including hook errors, drop at the launcher's own coordinates.
              return chain.proceed();
            }
          })) n++;
          log("DragController.drop hooked (restore icon position)");
        } else { log("WARN: DragController.drop(FF) not found"); }
      }
    } catch (Throwable t) { log("hook drop failed: " + t); }

    // The threshold method is found by its exact IDragObject signature, else by any one-argument
    // overload; its hook is given the latest drag coordinates from liveX/liveY, not the
    // drag-object argument.
    try {
      Class<?> blCls = hooks.findClass(CLS_BASE_LAUNCHER, cl);
      Class<?> idoCls = hooks.findClass("com.miui.home.dragdrop.IDragObject", cl);
      if (blCls != null && idoCls != null) {
        Method src = null;
        try { src = blCls.getDeclaredMethod(M_ON_THRESHOLD, idoCls); }
        catch (Throwable ignored) {
          for (Method m : blCls.getDeclaredMethods())
            if (m.getName().equals(M_ON_THRESHOLD) && m.getParameterTypes().length == 1) { src = m; break; }
        }
        if (src != null) {
          if (hooks.hook(src, Hooks.before(chain -> {
            try {
              return onThresholdSource(chain.getThisObject(), liveX, liveY);
            } catch (Throwable t) { log("onThresholdSource error: " + t); return Hooks.PROCEED; }
          }))) n++;
          log("onDragOverThresholdWhenShortcutMenuShowing hooked");
        } else { log("WARN: onDragOverThreshold source method not found"); }
      } else { log("WARN: BaseLauncher/IDragObject not found for source hook"); }
    } catch (Throwable t) { log("hook onDragOverThreshold source failed: " + t); }

    // A non-Integer first argument yields -1, which onCancelMenu handles like any flag other than
    // the threshold one.
    try {
      Class<?> blCls = hooks.findClass(CLS_BASE_LAUNCHER, cl);
      if (blCls != null) {
        Method cm = findMethodExact(blCls, M_CANCEL_MENU, 2);
        boolean ok = cm != null && hooks.hook(cm, Hooks.before(chain -> {
          try {
            List<Object> a = chain.getArgs();
            int flag = a.size() >= 1 && a.get(0) instanceof Integer ? (Integer) a.get(0) : -1;
            return onCancelMenu(flag, chain.getThisObject());
          } catch (Throwable t) { log("onCancelMenu error: " + t); return Hooks.PROCEED; }
        }));
        if (ok) n++;
        log("BaseLauncher." + M_CANCEL_MENU + " hooked (" + (ok ? 1 : 0) + ")");
        if (!ok) log("WARN: " + M_CANCEL_MENU + " not hooked — slide WILL NOT work");
      } else { log("BaseLauncher NOT FOUND — slide disabled"); }
    } catch (Throwable t) { log("hook " + M_CANCEL_MENU + " failed: " + t); }

    // Every dispatchTouchEvent overload on the drag layer feeds observe and returns PROCEED, so
    // the dispatch itself is never altered.
    try {
      Class<?> sdCls = hooks.findClass(CLS_SUPER_DRAGLAYER, cl);
      if (sdCls != null) {
        int k = hooks.hookMethods(sdCls, "dispatchTouchEvent", Hooks.before(chain -> {
          try {
            List<Object> a = chain.getArgs();
            if (a.size() == 1 && a.get(0) instanceof MotionEvent)
              observe((MotionEvent) a.get(0), chain.getThisObject());
          } catch (Throwable t) { log("observe error: " + t); }
          return Hooks.PROCEED;
        }));
        n += k; log("SuperDraglayer.dispatchTouchEvent hooked (" + k + ")");
      } else { log("SuperDraglayer NOT FOUND — slide disabled"); }
    } catch (Throwable t) { log("hook dispatchTouchEvent failed: " + t); }

    // Show is hooked after the call, so onMenuShown reads the menu as the show left it; hide is
    // hooked before the launcher runs its own hide.
    try {
      Class<?> smlCls = hooks.findClass(CLS_MENU_LAYER, cl);
      if (smlCls != null) {
        int k = hooks.hookMethods(smlCls, "showShortcutMenu", Hooks.after((chain, result) -> {
          try { onMenuShown(chain.getThisObject()); } catch (Throwable t) { log("onMenuShown error: " + t); }
        }));
        int h = hooks.hookMethods(smlCls, "hideShortcutMenu", Hooks.before(chain -> {
          onMenuHidden();
          return Hooks.PROCEED;
        }));
        n += k + h; log("ShortcutMenuLayer show/hide hooked (" + (k + h) + ")");
      }
    } catch (Throwable t) { log("hook ShortcutMenuLayer failed: " + t); }

    // Reflection for closeMenu is prepared even when some hooks failed to install.
    prepareReflection();
    log("ShortcutSlide installed (" + n + " hooks, enabled=" + cfg.slideEnabled + ")");
    return n;
  }

  /**
   * Starts a new session: caches the menu and its entry groups, bumps sessionId so posted work of
   * an older session is discarded, disarms any icon tap and resets every per-slide flag. The
   * anchor is the down point of the long-press that opened the menu, so isHostIcon can later
   * recognise the same icon.
   */
  private void onMenuShown(Object shortcutMenuLayer) {
    Object sm = readField(shortcutMenuLayer, "mShortcutMenu");
    shortcutMenu = sm;
    if (sm != null) cacheMenuGroups(sm.getClass());
    sessionId++;
    cancelPendingIconTap();
    state = MENU_OPEN; menuShowing = true; hostAnchorX = downX; hostAnchorY = downY;
    headingToMenu = false; clearHighlight(); guardUntil = 0; pendingCommit = false;
    restoreIconOnDrop = false; liveX = Float.NaN; liveY = Float.NaN;
    if (Cfg.get(ctx).debug)
      log("MENU_SHOW id=" + sessionId + " menu=" + (shortcutMenu != null ? "ok" : "?") + " groups=" + menuGroupFields.size());
  }

  /**
   * A hide during MENU_OPEN or SLIDING ends the session; a hide during COMMITTED leaves that state
   * alone so the restore window survives.
   */
  private void onMenuHidden() {
    menuShowing = false;
    if (state != IDLE && state != COMMITTED) cancel("native_hide");
  }

  /**
   * Tracks raw screen coordinates for every event the drag layer dispatches and drives the
   * gesture-level steps: arming the host-icon tap on down, disarming it on move, updating the
   * highlight while sliding and committing on lift.
   */
  private void observe(MotionEvent ev, Object superDraglayer) {
    int action = ev.getActionMasked();
    Cfg cfg = Cfg.get(ctx);
    // A second pointer ends any open or active slide before the action itself is handled.
    if (ev.getPointerCount() > 1) { multiTouch = true; if (state == SLIDING || state == MENU_OPEN) cancel("multi_touch"); }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // A new gesture resets the per-gesture flags but not state, so a session still COMMITTED
        // or MENU_OPEN carries across the down.
        pointerDown = true; multiTouch = false;
        downX = ev.getRawX(); downY = ev.getRawY(); lastX = downX; lastY = downY;
        liveX = Float.NaN; liveY = Float.NaN;
        headingToMenu = false; pendingCommit = false; restoreIconOnDrop = false;
        // Either the flag or an entry view that is actually visible on screen counts as an open
        // menu.
        boolean menuOpen = menuShowing || menuPhysicallyVisible();
        if (cfg.debug && pointerDown) log("DOWN tapCheck menuOpen=" + menuOpen + " menuShowing=" + menuShowing + " physVis=" + menuPhysicallyVisible() + " state=" + state);
        if (cfg.slideEnabled && menuOpen && state == IDLE && !multiTouch &&
            superDraglayer instanceof ViewGroup) {
          // A down on a menu entry is left to the entry itself and disarms any pending icon tap.
          if (isOnMenuItem(downX, downY)) {
            cancelPendingIconTap();
            if (cfg.debug) log("MENU_OPEN_ICON_TAP skipped: DOWN on menu item (" + (int) downX + "," + (int) downY + ")");
            break;
          }
          View iconView = findIconViewAt((ViewGroup) superDraglayer, downX, downY);
          // Only the icon that owns the menu arms the tap; a down on another icon disarms it.
          if (iconView != null && isHostIcon(iconView)) {
            long now = System.currentTimeMillis();
            // Downs closer than 100 ms to the previous one do not re-arm but still move the
            // timestamp. Example: downs at 1000 and 1080 ms arm once; a third at 1250 ms re-arms
            // and restarts the 400 ms delay.
            if (now - lastIconTapDownAt > 100) {
              main.removeCallbacks(iconTapRunnable);
              iconTapCancelled = false;
              iconTapTarget = iconView; iconTapSid = sessionId;
              main.postDelayed(iconTapRunnable, 400);
              if (cfg.debug) log("MENU_OPEN_ICON_TAP armed (menuOpen=" + menuOpen + ")");
            }
            lastIconTapDownAt = now;
          } else if (iconView != null) {
            cancelPendingIconTap();
            if (cfg.debug)
              log("MENU_OPEN_ICON_TAP skipped: non-host icon (" + (int) downX + "," + (int) downY + ")"
                  + " anchor=(" + (int) hostAnchorX + "," + (int) hostAnchorY + ")");
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Any movement disarms the icon tap. While sliding, the highlight follows the drag
        // controller's coordinates when known and the raw event otherwise.
        lastX = ev.getRawX(); lastY = ev.getRawY();
        iconTapCancelled = true; main.removeCallbacks(iconTapRunnable);
        if (state == SLIDING) updateHighlight(cfg, Float.isNaN(liveX) ? lastX : liveX, Float.isNaN(liveY) ? lastY : liveY);
        break;
      case MotionEvent.ACTION_UP:
        pointerDown = false; lastX = ev.getRawX(); lastY = ev.getRawY();
        // Lifting during a slide commits at the best known finger point; a lift after a commit
        // keeps COMMITTED so the restore guard stays in force; any other lift resets to IDLE.
        if (state == SLIDING && !multiTouch) {
          float hitX = Float.isNaN(liveX) ? lastX : liveX, hitY = Float.isNaN(liveY) ? lastY : liveY;
          if (cfg.debug) log("UP inSlide hitAt=" + (int) hitX + "," + (int) hitY + " src=" + (Float.isNaN(liveX) ? "cached" : "drag"));
          pendingCommit = false; commitOrAbort(cfg, hitX, hitY);
        } else { if (state == COMMITTED) { if (cfg.debug) log("UP ignored (already COMMITTED, keep restore guard)"); } else { state = IDLE; clearHighlight(); liveX = Float.NaN; liveY = Float.NaN; } }
        multiTouch = false;
        break;
      case MotionEvent.ACTION_CANCEL:
        // The session is kept on a cancelled stream, so the cancelShortcutMenu call that follows
        // can still decide whether the slide survives.
        pointerDown = false;
        if (cfg.debug && state == MENU_OPEN)  log("ACTION_CANCEL received, holding state for cancelShortcutMenu");
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // A second finger ends the session through cancel.
        pointerDown = false; cancel("pointer_down");
        break;
    }
  }

  /**
   * Decides whether the move from the down point aims at the menu: it must be at least
   * slideMinTravelDp long, and its angle to the line toward the centre of the union of entry
   * rectangles must be within slideAngleDeg. Example: at 45 degrees the threshold is about 0.707;
   * a move of (30, 40) toward a centre 100 px straight down gives dot 4000 and cosine 4000 / (50 ×
   * 100) = 0.8, so it counts as heading.
   */
  private boolean isHeadingToMenu(Cfg cfg, float fromX, float fromY, float curX, float curY) {
    float density = Cfg.Screen.get(ctx).density;
    float dx = curX - fromX, dy = curY - fromY;
    float dist = (float) Math.hypot(dx, dy);
    if (dist < cfg.slideMinTravelDp * density) return false;
    Rect menu = menuBounds();
    // No visible entries, or a menu centred within a pixel of the down point, never count as
    // heading.
    if (menu == null || menu.isEmpty()) return false;
    float ux = menu.centerX() - fromX, uy = menu.centerY() - fromY;
    float ul = (float) Math.hypot(ux, uy);
    if (ul < 1f) return false;
    float dot = dx * ux + dy * uy;
    float cosA = dot / (dist * ul);
    float thr = (float) Math.cos(Math.toRadians(cfg.slideAngleDeg));
    return !(cosA < thr);
  }

  /**
   * Runs before every drag move. It records the live point and pins the icon during the restore
   * window. While a session is open it holds the icon until the finger has travelled far enough,
   * promotes MENU_OPEN to SLIDING when the travel points at the menu, or else cancels and lets the
   * drag proceed. Example: with slideMinTravelDp 12 at density 3 the threshold is 36 px, so a 20
   * px move stays pinned and a 50 px one is tested for direction.
   */
  private Object onHandleMove(XposedInterface.Chain chain, float lx, float ly) {
    Cfg cfg = Cfg.get(ctx); liveX = lx; liveY = ly;
    if (!cfg.slideEnabled || multiTouch) return Hooks.PROCEED;
    if (restoreIconOnDrop && System.currentTimeMillis() < restoreIconUntil) {
      if (cfg.debug) log("HANDLE_MOVE PIN-ON-UP (restore window, live=(" + (int)lx + "," + (int)ly + "))");
      return pinCoords(chain);
    }
    // During the post-commit guard the drag runs unmodified.
    if (System.currentTimeMillis() < guardUntil) return Hooks.PROCEED;
    if (state != MENU_OPEN && state != SLIDING) return Hooks.PROCEED;
    float dist = (float) Math.hypot(lx - downX, ly - downY);
    float thr = cfg.slideMinTravelDp * Cfg.Screen.get(ctx).density;
    if (state == MENU_OPEN) {
      if (dist < thr) return pinCoords(chain);
      if (!isHeadingToMenu(cfg, downX, downY, lx, ly)) {
        if (cfg.debug) log("HANDLE_MOVE pass-through (not heading; live=(" + (int)lx + "," + (int)ly + ") d=" + (int)dist + "px)");
        cancel("drag_not_heading"); 
        return Hooks.PROCEED;
      }
      // Promotion also latches pendingCommit, so a drop without ACTION_UP still commits.
      state = SLIDING; pendingCommit = true;
      if (cfg.debug) log("HANDLE_MOVE PIN (session " + sessionId + ", live=(" + (int)lx + "," + (int)ly + ") d=" + (int)dist + "px)");
    }
    updateHighlight(cfg, lx, ly);
    return pinCoords(chain);
  }

  /**
   * Reruns handleMoveEvent with the controller's own recorded down point, rounded to int, in place
   * of the finger position, so the dragged icon stays where it was picked up; the cached
   * downX/downY are used when those fields cannot be read.
   */
  private Object pinCoords(XposedInterface.Chain chain) {
    try {
      List<Object> a = chain.getArgs();
      if (a.size() < 3) return Hooks.PROCEED;
      Object dragLayer = chain.getThisObject();
      Float px = readNumericField(dragLayer, F_MOTION_DOWN_X);   
      Float py = readNumericField(dragLayer, F_MOTION_DOWN_Y);
      int ox = Math.round(px != null ? px : downX);
      int oy = Math.round(py != null ? py : downY);
      return chain.proceed(new Object[]{ox, oy, a.get(2)});
    } catch (Throwable t) { log("pinCoords failed: " + t); return Hooks.PROCEED; }
  }

  /**
   * Applies the same travel and direction tests as onHandleMove to a drag-object position and
   * returns null to swallow the move once a slide is recognised; unlike onHandleMove it does not
   * latch pendingCommit.
   */
  private Object onDragMove(Object dragObject, float lx, float ly) {
    Cfg cfg = Cfg.get(ctx);
    if (!cfg.slideEnabled) return Hooks.PROCEED;
    if (System.currentTimeMillis() < guardUntil) return Hooks.PROCEED;
    if (state == COMMITTED) return Hooks.PROCEED;
    if (state != MENU_OPEN && state != SLIDING) return Hooks.PROCEED;
    if (multiTouch) return Hooks.PROCEED;
    float dist = (float) Math.hypot(lx - downX, ly - downY);
    if (dist < cfg.slideMinTravelDp * Cfg.Screen.get(ctx).density) return Hooks.PROCEED;
    if (state == MENU_OPEN) {
      if (!isHeadingToMenu(cfg, downX, downY, lx, ly)) {
        if (cfg.debug) log("DRAG_MOVE pass-through (not heading; live=(" + (int)lx + "," + (int)ly + ") d=" + (int)dist + "px)");
        cancel("drag_not_heading");
        return Hooks.PROCEED;
      }
      state = SLIDING;
      if (cfg.debug) log("DRAG_MOVE SWALLOW start (session " + sessionId + ", live=(" + (int)lx + "," + (int)ly + ") d=" + (int)dist + "px)");
    }
    updateHighlight(cfg, lx, ly);
    return null;
  }

  /**
   * True whenever the icon must not follow the finger: during a slide, a commit or a latched
   * slide, and in MENU_OPEN once the live point has passed the travel threshold in the menu's
   * direction. Before any live point arrives the icon is allowed to move.
   */
  private boolean shouldFreezeIcon() {
    Cfg cfg = Cfg.get(ctx);
    if (!cfg.slideEnabled || multiTouch) return false;
    if (System.currentTimeMillis() < guardUntil) return false;
    if (state == SLIDING || state == COMMITTED || pendingCommit) return true;
    if (state != MENU_OPEN) return false;
    float lx = liveX, ly = liveY;
    if (Float.isNaN(lx) || Float.isNaN(ly)) return false;
    float dist = (float) Math.hypot(lx - downX, ly - downY);
    if (dist < cfg.slideMinTravelDp * Cfg.Screen.get(ctx).density) return false;
    return isHeadingToMenu(cfg, downX, downY, lx, ly);
  }

  /**
   * Handles the launcher's notice that the drag passed its threshold while the menu shows;
   * returning null keeps the menu up. The call is swallowed in the restore window, in the guard
   * window and after a commit, and the menu is held while travel is still under the threshold.
   * Once sliding, the slide stays latched even if the direction test later fails.
   */
  private Object onThresholdSource(Object o, Float lx, Float ly) {
    Cfg cfg = Cfg.get(ctx);
    if (!cfg.slideEnabled) return Hooks.PROCEED;
    if (restoreIconOnDrop && System.currentTimeMillis() < restoreIconUntil) return null; 
    if (System.currentTimeMillis() < guardUntil) return null;
    if (state == COMMITTED) return null;                              if (lx == null || ly == null) return Hooks.PROCEED;
    float xx = lx.floatValue(), yy = ly.floatValue();
    // Without live drag coordinates the last raw event is used instead, and it is also stored as
    // the live point so later hooks work from the same position.
    if (Float.isNaN(xx) || Float.isNaN(yy)) {
      xx = lastX; yy = lastY;
      if (Float.isNaN(liveX)) liveX = xx;
      if (Float.isNaN(liveY)) liveY = yy;
    }
    if (state != MENU_OPEN && state != SLIDING) return Hooks.PROCEED;
    if (multiTouch) return Hooks.PROCEED;
    float dist = (float) Math.hypot(xx - downX, yy - downY);
    float thr = cfg.slideMinTravelDp * Cfg.Screen.get(ctx).density;
    if (state == MENU_OPEN && dist < thr) {
      if (cfg.debug) log("THRESHOLD_SRC too-small d=" + (int)dist + "px -> hold menu (wait for more movement)");
      return null;                                                                 }
    // In MENU_OPEN a wrong direction hands the gesture back to the launcher; a slide that already
    // started is kept, so a finger curving past the menu edge still commits on lift.
    if (!isHeadingToMenu(cfg, downX, downY, xx, yy)) {

      if (state == SLIDING) { pendingCommit = true; if (cfg.debug) log("THRESHOLD_SRC keep SLIDING (latched, d=" + (int)dist + "px)"); updateHighlight(cfg, xx, yy); return null; }
      if (cfg.debug) log("THRESHOLD_SRC pass-through (not heading; live=(" + (int)xx + "," + (int)yy + ") d=" + (int)dist + "px)");
      cancel("src_not_heading"); return Hooks.PROCEED;
    }
    state = SLIDING; pendingCommit = true;
    if (cfg.debug) log("THRESHOLD_SRC SWALLOW -> menu kept (session " + sessionId + ", live=(" + (int)xx + "," + (int)yy + ") d=" + (int) Math.hypot(xx - downX, yy - downY) + "px)");
    updateHighlight(cfg, xx, yy);
    return null; }

  /**
   * Intercepts the launcher's request to close the shortcut menu. Only the threshold flag can be
   * swallowed; any other reason cancels the session and lets the menu close.
   */
  private Object onCancelMenu(int flag, Object launcher) {
    Cfg cfg = Cfg.get(ctx); long now = System.currentTimeMillis();
    if (!cfg.slideEnabled) return Hooks.PROCEED;
    // Inside the guard window every cancel is swallowed, whatever its flag.
    if (now < guardUntil) return null;
    if (flag != FLAG_DRAG_OVER_THRESHOLD) {
      if (state != IDLE && cfg.debug) log("CANCEL_MENU flag=" + flag + " -> pass-through");
      cancel("cancel_menu_flag_" + flag); return Hooks.PROCEED;
    }
    if (restoreIconOnDrop && System.currentTimeMillis() < restoreIconUntil) {
      if (cfg.debug) log("THRESHOLD flag=9 in restore window -> swallow (state=" + state + ")");
      return null;
    }
    if (state == COMMITTED) {
      if (cfg.debug) log("THRESHOLD flag=9 after commit -> swallow (prevent icon drop)");
      return null;
    }
    // && binds tighter than ||, so this passes through either when no session is open or when
    // several fingers are down.
    if (state != MENU_OPEN && state != SLIDING || multiTouch) {
      if (cfg.debug) log("THRESHOLD flag=9 but no active slide session -> pass-through");
      return Hooks.PROCEED;
    }
    // The live drag point is preferred, with the last raw event as fallback.
    float lx = Float.isNaN(liveX) ? lastX : liveX, ly = Float.isNaN(liveY) ? lastY : liveY;
    boolean fromLive = !Float.isNaN(liveX);
    // A wrong direction only ends a session that has not started sliding; a started or latched
    // slide keeps the menu open.
    if (!isHeadingToMenu(cfg, downX, downY, lx, ly)) {
      if (state == SLIDING || pendingCommit) {
        if (cfg.debug) log("THRESHOLD keep SLIDING (latched)");
        return null;
      }
      if (cfg.debug) log("THRESHOLD pass-through (not heading to menu; d=" + (int)Math.hypot(lx - downX, ly - downY) + "px src=" + (fromLive ? "drag" : "cached") + ")");
      cancel("not_heading");
      return Hooks.PROCEED;
    }
    state = SLIDING; pendingCommit = true;
    if (cfg.debug) log("THRESHOLD SWALLOW -> menu kept (session " + sessionId + ", d=" + (int) Math.hypot(lastX - downX, lastY - downY) + "px)");
    updateHighlight(cfg, lastX, lastY);
    return null;
  }

  /**
   * Tells whether a view is the icon the menu was opened from, by growing its on-screen rectangle
   * by 8 dp on each side and testing the stored anchor. Example: at density 3 the rectangle grows
   * by 24 px per side. Without an anchor, without a usable rectangle or on any error it answers
   * true, so the tap stays armed.
   */
  private boolean isHostIcon(View v) {
    if (v == null) return false;
    if (Float.isNaN(hostAnchorX) || Float.isNaN(hostAnchorY)) return true;   
    try {
      Rect r = new Rect();
      if (!v.getGlobalVisibleRect(r) || r.width() <= 0 || r.height() <= 0) return true;
      float dp = Cfg.Screen.get(ctx).density;
      int slop = (int) (8 * dp);   r.inset(-slop, -slop);
      boolean hit = r.contains((int) hostAnchorX, (int) hostAnchorY);
      if (Cfg.get(ctx).debug) log("isHostIcon " + v.getClass().getSimpleName() + " rect=" + r.toShortString() + " anchor=(" + (int) hostAnchorX + "," + (int) hostAnchorY + ") -> " + hit);
      return hit;
    } catch (Throwable t) { return true; }
  }

  /**
   * True as soon as one collected entry has a non-empty on-screen rectangle.
   */
  private boolean menuPhysicallyVisible() {
    try {
      List<View> items = collectItems();
      if (items.isEmpty()) return false;
      Rect r = new Rect();
      for (View v : items) {
        r.setEmpty();
        if (v.getGlobalVisibleRect(r) && r.width() > 0 && r.height() > 0) return true;
      }
    } catch (Throwable ignored) {}
    return false;
  }

  /**
   * Depth-first search for the icon view under a raw screen point. A group counts when it contains
   * the point and its class name contains ShortcutIcon or its tag's class name contains
   * ShortcutInfo; leaf views are tested with the same names, and the first match in child order
   * wins.
   */
  private View findIconViewAt(ViewGroup parent, float x, float y) {
    try {
      Rect r = new Rect();
      if (parent.getGlobalVisibleRect(r) && x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
        String cn = parent.getClass().getName();
        Object tag = parent.getTag();
        String tn = tag == null ? "" : tag.getClass().getName();
        if (cn.contains("ShortcutIcon") || tn.contains("ShortcutInfo") || cn.equals("android.widget.TextView") && tn.contains("ShortcutInfo"))
          return parent;
      }
      for (int i = 0; i < parent.getChildCount(); i++) {
        View child = parent.getChildAt(i);
        if (child instanceof ViewGroup) {
          View found = findIconViewAt((ViewGroup) child, x, y);
          if (found != null) return found;
        } else {
          child.getGlobalVisibleRect(r);
          // Edges count as inside, since only points strictly outside the rectangle are skipped.
          if (x < r.left || x > r.right || y < r.top || y > r.bottom) continue;
          String cn = child.getClass().getName();
          Object tag = child.getTag();
          String tn = tag == null ? "" : tag.getClass().getName();
          if (cn.contains("ShortcutIcon") || tn.contains("ShortcutInfo"))
            return child;
        }
      }
    } catch (Throwable t) { log("findIconViewAt error: " + t); }
    return null;
  }

  /**
   * Gathers the entries of every cached menu group that are visible and laid out with a positive
   * size; an unread menu or a field whose value is not a ViewGroup contributes nothing.
   */
  private List<View> collectItems() {
    List<View> out = new ArrayList<>();
    if (shortcutMenu == null) return out;
    for (Field f : menuGroupFields) {
      Object g = readField(shortcutMenu, f);
      if (!(g instanceof ViewGroup)) continue;
      ViewGroup vg = (ViewGroup) g;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View c = vg.getChildAt(i);
        if (c.getVisibility() != View.VISIBLE || c.getWidth() <= 0 || c.getHeight() <= 0) continue;
        out.add(c);
      }
    }
    return out;
  }

  /**
   * Union of the on-screen rectangles of all entries, or null when none has a visible part;
   * isHeadingToMenu aims at its centre.
   */
  private Rect menuBounds() {
    Rect acc = new Rect(); Rect r = new Rect(); boolean first = true;
    for (View v : collectItems()) {
      r.setEmpty();
      if (!v.getGlobalVisibleRect(r)) continue;
      if (first) { acc.set(r); first = false; } else acc.union(r);
    }
    return first ? null : acc;
  }

  /**
   * Exact hit test without slop, used on down so taps on entries are left alone.
   */
  private boolean isOnMenuItem(float x, float y) {
    Rect r = new Rect();
    for (View v : collectItems()) {
      r.setEmpty();
      if (v.getGlobalVisibleRect(r) && r.contains((int) x, (int) y)) return true;
    }
    return false;
  }

  /**
   * Returns the first entry, in group and child order, whose on-screen rectangle grown by
   * slideSlopDp contains the point. Example: 6 dp at density 3 grows each rectangle by 18 px per
   * side, so a lift just below an entry still selects it.
   */
  private View hitAt(Cfg cfg, float x, float y) {
    float slop = cfg.slideSlopDp * Cfg.Screen.get(ctx).density;
    Rect r = new Rect();
    for (View v : collectItems()) {
      r.setEmpty();
      if (!v.getGlobalVisibleRect(r)) continue;
      r.inset(-(int) slop, -(int) slop);
      if (r.contains((int) x, (int) y)) return v;
    }
    return null;
  }

  /**
   * Moves the pressed look to the entry under the point. Nothing happens while the entry is
   * unchanged; otherwise the previous entry gets its saved foreground back, the new one is pressed
   * and covered with the overlay, and a haptic tick fires for each newly reached entry. Leaving
   * all entries clears the highlight without haptics.
   */
  private void updateHighlight(Cfg cfg, float x, float y) {
    View hit = hitAt(cfg, x, y);
    if (hit == highlighted) return;
    if (highlighted != null) {
      try { highlighted.setPressed(false); highlighted.setForeground(highlightedOldForeground); }
      catch (Throwable ignored) {}
    }
    highlighted = hit; highlightedOldForeground = null;
    if (highlighted != null) {
      try {
        highlighted.setPressed(true);
        // The old foreground is read before the overlay replaces it, so clearHighlight can put
        // back exactly what was there.
        highlightedOldForeground = highlighted.getForeground();
        highlighted.setForeground(new ColorDrawable(HIGHLIGHT_COLOR));
      } catch (Throwable ignored) {}
      Haptics.get(ctx).rebound();
    }
  }

  private void clearHighlight() {
    if (highlighted != null) {
      try { highlighted.setPressed(false); highlighted.setForeground(highlightedOldForeground); }
      catch (Throwable ignored) {}
      highlighted = null; highlightedOldForeground = null;
    }
  }

  /**
   * Turns a lift or drop into the final action at most once per session. State becomes COMMITTED
   * at once so later callbacks see it, a 1500 ms restore window and a 600 ms guard open, and the
   * click itself is posted to the main looper. Example: a commit at t=10000 restores drops until
   * 11500 and guards until 10600.
   */
  private void commitOrAbort(final Cfg cfg, final float x, final float y) {
    if (state == COMMITTED) return;
    final long sid = sessionId;
    state = COMMITTED; pendingCommit = false;
    restoreIconOnDrop = true;
    restoreIconUntil = System.currentTimeMillis() + 1500;
    guardUntil = System.currentTimeMillis() + 600;

    main.post(new Runnable() {
      @Override public void run() {
        try {
          // A menu shown after this was posted has its own session, and this commit must not click
          // into it.
          if (sid != sessionId) return;
          View hit = hitAt(cfg, x, y);
          if (cfg.debug) {
            StringBuilder dbg = new StringBuilder();
            Rect r = new Rect();
            for (View v : collectItems()) { r.setEmpty(); v.getGlobalVisibleRect(r);
              dbg.append('[').append(r.left).append(',').append(r.top).append('-').append(r.right).append(',').append(r.bottom).append(']'); }
            log("COMMIT hitAt(" + (int) x + "," + (int) y + ") -> " + (hit == null ? "null" : hit.getClass().getSimpleName())
                + " rects=" + dbg);
          }
          clearHighlight();
          // With no entry under the point the menu still closes, so lifting outside the entries
          // aborts without running anything.
          if (hit != null) { hit.performClick(); if (cfg.debug) log("COMMIT " + hit.getClass().getName()); }
          else if (cfg.debug) log("ABORT no item under finger");
          closeMenu();
          menuShowing = false;
          // A fresh 350 ms guard starts once the menu has been told to close, replacing the
          // earlier deadline.
          guardUntil = System.currentTimeMillis() + 350;
          state = IDLE; liveX = Float.NaN; liveY = Float.NaN;
        } catch (Throwable t) { log("commit failed: " + t); state = IDLE; liveX = Float.NaN; liveY = Float.NaN; }
      }
    });
  }

  /**
   * Raises the flag checked by the runnable as well as removing it, so a run already dequeued
   * still gives up.
   */
  private void cancelPendingIconTap() {
    iconTapCancelled = true;
    try { main.removeCallbacks(iconTapRunnable); } catch (Throwable ignored) {}
  }

  /**
   * Ends a session from any non-idle state. A cancel during COMMITTED keeps the restore window so
   * the drop still returns the icon, and the posted commit still runs because it checks only the
   * session id.
   */
  private void cancel(String why) {
    if (state == IDLE) return;
    boolean keepIcon = state == COMMITTED;
    state = IDLE; menuShowing = false; headingToMenu = false; clearHighlight();
    liveX = Float.NaN; liveY = Float.NaN;
    if (!keepIcon) restoreIconOnDrop = false;
    pendingCommit = false;
    if (Cfg.get(ctx).debug) log("CANCEL " + why + (keepIcon ? " (keep restore)" : ""));
  }

  /**
   * Looks up the known group field names through the class hierarchy; when none exists it takes
   * every View-typed field whose type name contains ShortcutMenu from the class and its
   * superclasses.
   */
  private void cacheMenuGroups(Class<?> smCls) {
    menuGroupFields.clear();
    String[] groups = {"mAppShortcutMenu","mSystemShortcutMenu","mFolderShortcutMenu","mAddWidgetShortcutMenu","mWidgetShortcutMenu"};
    for (String n : groups) { Field f = findField(smCls, n); if (f != null) menuGroupFields.add(f); }
    if (menuGroupFields.isEmpty()) {
      for (Class<?> c = smCls; c != null && c != Object.class; c = c.getSuperclass())
        for (Field f : c.getDeclaredFields())
          if (View.class.isAssignableFrom(f.getType()) && f.getType().getName().contains("ShortcutMenu")) {
            f.setAccessible(true); menuGroupFields.add(f);
          }
    }
  }

  /**
   * getLauncher is a public method of the application class that closeMenu invokes with a null
   * receiver, and NORMAL is a public static field of LauncherState read once.
   */
  private void prepareReflection() {
    try { Class<?> a = hooks.findClass(CLS_APP, cl); if (a != null) getLauncher = a.getMethod("getLauncher"); }
    catch (Throwable t) { log("getLauncher reflect failed: " + t); }
    try {
      Class<?> ls = hooks.findClass(CLS_LAUNCHER_STATE, cl);
      if (ls != null) { Field f = ls.getField("NORMAL"); normalState = f.get(null); }
    } catch (Throwable t) { log("LauncherState.NORMAL reflect failed: " + t); }
  }

  /**
   * Closes the menu by switching the launcher to its NORMAL state: application getLauncher, then
   * the launcher's getStateManager, then a two-argument goToState called with NORMAL and false.
   * The last two methods are found on first use and cached; any missing link returns quietly.
   */
  private void closeMenu() {
    try {
      if (getLauncher == null) return;
      Object launcher = module.getInvoker(getLauncher).invoke(null);
      if (launcher == null) return;
      if (getStateManager == null) {
        Class<?> c = launcher.getClass();
        while (c != null && c != Object.class) {
          try { getStateManager = c.getMethod("getStateManager"); break; }
          catch (NoSuchMethodException ignored) { c = c.getSuperclass(); }
        }
      }
      if (getStateManager == null) return;
      Object sm = module.getInvoker(getStateManager).invoke(launcher);
      if (sm == null) return;
      if (goToState == null) {
        for (Method m : sm.getClass().getMethods())
          if (m.getName().equals("goToState") && m.getParameterCount() == 2) { goToState = m; break; }
      }
      if (goToState != null && normalState != null) {
        module.getInvoker(goToState).invoke(sm, normalState, false);
        log("closed menu via goToState(NORMAL,false)");
      }
    } catch (Throwable t) { log("closeMenu failed: " + t); }
  }

  /**
   * Any failure reading the config counts as disabled.
   */
  private boolean slideEnabled() { try { return Cfg.get(ctx).slideEnabled; } catch (Throwable t) { return false; } }

  /**
   * Looks up name(int, CancelShortcutMenuReason) from the class up through its superclasses; only
   * two-parameter lookups are supported, and nothing is found without the reason class. An error
   * other than a missing method stops the search.
   */
  private Method findMethodExact(Class<?> cls, String name, int paramCount) {
    Class<?> reason = hooks.findClass("com.miui.home.state.api.CancelShortcutMenuReason", cl);
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
      if (reason != null && paramCount == 2) {
        try { Method m = c.getDeclaredMethod(name, int.class, reason); if (m != null) return m; }
        catch (NoSuchMethodException ignored) {}
        catch (Throwable t) { break; }
      }
    }
    return null;
  }

  /**
   * Tries the listed nested-class names in order and returns the first that extends or implements
   * the drag-listener type, or null.
   */
  private Class<?> findListenerImplByScan(ClassLoader app) {
    try {
      Class<?> superCls = hooks.findClass(CLS_DRAG_LISTENER, app);
      if (superCls == null) return null;
      String[] cands = {"com.miui.home.launcher.touch.ItemLongClickListener$2",
                        "com.miui.home.launcher.touch.ItemLongClickListener$3",
                        "com.miui.home.launcher.touch.ItemLongClickListener$1"};
      for (String cn : cands) {
        Class<?> c = hooks.findClass(cn, app);
        if (c == null) continue;
        if (superCls.isAssignableFrom(c)) return c;
      }
    } catch (Throwable ignored) {}
    return null;
  }

  /**
   * This reads any numeric field as a Float, searching the class hierarchy. It
   * returns null when the target or field is missing.
   */
  private static Float readNumericField(Object target, String name) {
    if (target == null) return null;
    try {
      for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
        try {
          Field f = c.getDeclaredField(name);
          f.setAccessible(true);
          Object v = f.get(target);
          // A field that exists but holds no Number does not end the search; a same-named field in
          // a superclass is tried next.
          if (v instanceof Number) return ((Number) v).floatValue();
        } catch (NoSuchFieldException ignored) { }
      }
    } catch (Throwable ignored) {}
    return null;
  }

  /**
   * Calls a no-argument method and returns its numeric result. The first declaration found up the
   * superclasses decides, returning null when its result is not a Number; the runtime class's
   * directly declared interfaces are tried only when no class declares the method.
   */
  private static Float callNumeric(Object target, String method) {
    if (target == null) return null;
    try {
      Class<?> c = target.getClass();
      while (c != null && c != Object.class) {
        try {
          Method m = c.getDeclaredMethod(method);
          m.setAccessible(true);
          Object v = m.invoke(target);
          if (v instanceof Number) return ((Number) v).floatValue();
          return null;
        } catch (NoSuchMethodException ignored) { c = c.getSuperclass(); }
      }
      for (Class<?> iface : target.getClass().getInterfaces()) {
        try {
          Method m = iface.getMethod(method);
          m.setAccessible(true);
          Object v = m.invoke(target);
          if (v instanceof Number) return ((Number) v).floatValue();
        } catch (Throwable ignored) {}
      }
    } catch (Throwable ignored) {}
    return null;
  }

  /**
   * Returns the nearest declaration, made accessible; a failure other than absence ends the search
   * with null.
   */
  private static Field findField(Class<?> cls, String name) {
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
      try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
      catch (NoSuchFieldException ignored) {}
      catch (Throwable t) { return null; }
    }
    return null;
  }

  /**
   * Resolves the field on the target's runtime class; a null target or missing field gives null.
   */
  private static Object readField(Object target, String name) {
    return readField(target, findField(target == null ? null : target.getClass(), name));
  }

  private static Object readField(Object target, Field f) {
    if (target == null || f == null) return null;
    try { return f.get(target); } catch (Throwable t) { return null; }
  }

  /**
   * Every message carries the [Slide] prefix so these lines can be picked out of the module log.
   */
  private static void log(String msg) { HyperHand.log("[Slide] " + msg); }
}
