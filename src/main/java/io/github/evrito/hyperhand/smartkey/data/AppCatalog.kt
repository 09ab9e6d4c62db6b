/*
 * Keeps one process-wide list of installed apps, along with label, icon and recommended-music
 * caches derived from it. A list reaches memory in one of two ways: from the JSON cache file
 * through snapshot, or from a full PackageManager scan through refresh. Both paths go through
 * publish, which rebuilds the label index and clears the recommended set so that the set is
 * recomputed against the new list. prewarm runs snapshot, refresh and recommended in that order on
 * one background thread. Reads use volatile fields without locking, and lock only serialises the
 * disk publish and file writes.
 */
package io.github.evrito.hyperhand.smartkey.data

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * 已安装应用列表的统一来源：扫描一次后全进程共享，同时缓存到磁盘。
 *
 *  - 内存 snapshot：已扫过就直接返回。
 *  - 磁盘 cache：进程重启后，首次访问立刻出结果，再由 [prewarm] 在后台重新扫描。
 */
object AppCatalog {
    private const val TAG = "HHApps"
    private const val FILE_NAME = "smartkey_apps.json"
    private const val FILE_VERSION = 1
    /** 本进程内的扫描结果。null 表示尚未扫描、也未读到磁盘缓存。 */
    @Volatile private var entries: List<AppEntry>? = null
    /** 推荐音乐应用包名集合，按 `entries` 推导。首次 recommended() 调用惰性计算。
     *  `volatile` 保证发布新列表后其它线程看到 null 并重新计算，不会读到陈旧引用。 */
    @Volatile private var recommendedPkgs: Set<String>? = null
    /** `pkg → label` 索引，供 `labelOf` 走 O(1) 命中。 */
    @Volatile private var labelIndex: Map<String, String> = emptyMap()
    /** 图标缓存。 */
    private val icons = LruCache<String, Drawable>(128)
    /** 额外的 label 缓存，容纳 snapshot 之外 programmatically query 出来的 pkg。 */
    private val extraLabels = ConcurrentHashMap<String, String>()
    /**
     * Shared by snapshot and writeDisk, so two writers never interleave on the same temp file.
     */
    private val lock = Any()

    /** 快速访问；可能为 null（从未扫过、也没磁盘缓存）。 */
    fun cached(): List<AppEntry>? = entries

    /** 内存未命中时读磁盘缓存：进程冷启后能立刻拿到上一次扫描结果。 */
    fun snapshot(context: Context): List<AppEntry>? {
        entries?.let { return it }
        val t0 = SystemClock.uptimeMillis()
        // A missing or unusable cache file makes snapshot return null, which callers must handle.
        val disk = readDisk(context) ?: return null
        synchronized(lock) {
            // Checked again under the lock so that a list already published by another caller is
            // kept rather than replaced by the disk copy.
            if (entries == null) publish(disk)
        }
        Log.i(TAG, "disk snapshot: ${disk.size} apps in ${SystemClock.uptimeMillis() - t0}ms")
        // Returns entries rather than disk, so the caller sees whichever list won.
        return entries
    }

    /** 通过 cache 回填 label，避免每次调 pm.getApplicationLabel。 */
    fun labelOf(context: Context, pkg: String): String {
        // Looks in the snapshot index first, then in extraLabels, and only then asks
        // PackageManager.
        labelIndex[pkg]?.let { return it }
        extraLabels[pkg]?.let { return it }
        val lbl = try {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(pkg, 0)
            ).toString()
        } catch (e: Throwable) { pkg }
        // The package-name fallback from a failed lookup is cached too, so that lookup is not
        // retried.
        extraLabels[pkg] = lbl
        return lbl
    }

    /** LRU 图标缓存；未命中时同步加载，加载失败返回 null。 */
    fun icon(context: Context, pkg: String): Drawable? {
        icons[pkg]?.let { return it }
        val drawable = try {
            context.packageManager.getApplicationIcon(pkg)
        } catch (e: Throwable) { null }
        // Null results are not stored, so a package with no loadable icon is queried again on
        // every call.
        if (drawable != null) icons.put(pkg, drawable)
        return drawable
    }
    /**
     * Reads the cache only and never loads, so it returns null until icon() has loaded that
     * package.
     */
    fun cachedIcon(pkg: String): Drawable? = icons[pkg]

    /** app 启动时调用：在独立线程上依次做 disk snapshot + 全量扫描 + 推荐音乐计算。
     *  此线程与调用方生命周期独立。 */
    @Volatile private var prewarmed = false
    fun prewarm(context: Context) {
        // Only the first call starts the thread; later calls return at once.
        if (prewarmed) return
        prewarmed = true
        // The application context is taken so the thread does not hold on to a caller's Activity.
        val ctx = context.applicationContext
        Thread({
            try {
                // The disk snapshot lets early readers get a list quickly. refresh then replaces
                // it, and recommended runs last because publish has just cleared the set, so it is
                // computed over the fresh scan.
                snapshot(ctx)
                refresh(ctx)
                recommended(ctx)
            } catch (t: Throwable) { Log.w(TAG, "prewarm failed: $t") }
        }, "app-catalog").start()
    }

    fun refresh(context: Context): List<AppEntry> {
        val t0 = SystemClock.uptimeMillis()
        val pm = context.packageManager
        val infos = pm.getInstalledApplications(0)
        val list = ArrayList<AppEntry>(infos.size)
        for (info in infos) {
            // Entries without a package name are skipped. A label that fails to load falls back to
            // the package name.
            val pkg = info.packageName ?: continue
            val lbl = try { info.loadLabel(pm).toString() } catch (e: Throwable) { pkg }
            val isSystem = (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
            list.add(AppEntry(pkg, lbl, isSystem))
        }
        // Non-system apps come first because false sorts before true, followed by a
        // case-insensitive label order. For example, user "b", system "A" and user "a" sort as a,
        // b, A.
        list.sortWith(compareBy({ it.system }, { it.label.lowercase(Locale.ROOT) }))
        // Publishing before the disk write means the in-memory list is current even if the write
        // fails.
        publish(list)
        writeDisk(context, list)
        Log.i(TAG, "scan: ${list.size} apps in ${SystemClock.uptimeMillis() - t0}ms")
        return list
    }
    fun recommended(context: Context): Set<String> {
        // 结果缓存到 recommendedPkgs，publish 新列表时清空后重算。
        val cached = recommendedPkgs
        if (cached != null) return cached
        // If nothing has been published yet, both sets are empty and an empty result is cached.
        // That result stays until the next publish clears it.
        val list = entries
        val allPkgs = list.orEmpty().map { it.pkg }.toHashSet()
        val systemPkgs = list.orEmpty().filter { it.system }.map { it.pkg }.toHashSet()
        val result = HashSet<String>()
        if (allPkgs.isNotEmpty()) {
            // 1) CATEGORY_APP_MUSIC Intent 查询 —— 只保留已安装列表内的包
            try {
                val qi = Intent(Intent.ACTION_MAIN)
                    .addCategory("android.intent.category.APP_MUSIC")
                @Suppress("DEPRECATION")
                val acts = context.packageManager.queryIntentActivities(qi, 0)
                // Activities with the music category count even when they belong to system apps.
                acts.mapNotNull { it.activityInfo?.packageName }
                    .filter { it in allPkgs }
                    .forEach { result.add(it) }
            } catch (t: Throwable) { Log.w(TAG, "query APP_MUSIC failed: $t") }
            // 2) MediaBrowserService —— 至少用 pm 确认该包装了音乐服务，只保留非 system
            try {
                val q = Intent(MEDIA_BROWSER_SERVICE)
                @Suppress("DEPRECATION")
                val services = context.packageManager.queryIntentServices(q, 0)
                // Packages that only expose a media browser service count only when they are not
                // system apps.
                services.mapNotNull { it.serviceInfo?.packageName }
                    .filter { it in allPkgs && it !in systemPkgs }.toSet()
                    .forEach { result.add(it) }
            } catch (t: Throwable) { Log.w(TAG, "query media services failed: $t") }
            // 3) fallback 包名表 —— 总是纳入用户机上已安装的那些
            for (pkg in KNOWN_MEDIA_APPS) {
                // Known packages are added whenever they are installed, system or not.
                if (pkg in allPkgs) result.add(pkg)
            }
        }
        recommendedPkgs = result
        // A list published meanwhile clears the set after this write or was published before the
        // check below, so a set computed from the old list is never kept.
        if (entries !== list) recommendedPkgs = null
        return result
    }

    private fun publish(list: List<AppEntry>) {
        entries = list
        // When a package appears twice, associate keeps the label of the last entry.
        labelIndex = list.associate { it.pkg to it.label }
        // 发布新列表 → 推荐集合也需要重算。volatile 确保其它线程下一次读到 null。
        recommendedPkgs = null
    }

    private fun diskFile(context: Context): File =
        File(context.filesDir, FILE_NAME)

    /**
     * Returns null when the file is missing, carries another version, has no apps array, yields no
     * valid rows, or fails to parse.
     */
    private fun readDisk(context: Context): List<AppEntry>? {
        val f = diskFile(context)
        if (!f.isFile) return null
        return try {
            val json = JSONObject(f.readText())
            if (json.optInt("v", 0) != FILE_VERSION) return null
            val arr = json.optJSONArray("apps") ?: return null
            val list = ArrayList<AppEntry>(arr.length())
            for (i in 0 until arr.length()) {
                // Each row is a [pkg, label, system] array. Non-array rows and empty package names
                // are dropped, the label defaults to the package name, and system defaults to
                // false.
                val entry = arr.optJSONArray(i) ?: continue
                val pkg = entry.optString(0)
                if (pkg.isEmpty()) continue
                list.add(AppEntry(
                    pkg = pkg,
                    label = entry.optString(1, pkg),
                    system = entry.optBoolean(2, false),
                ))
            }
            // An empty result is reported as no cache at all.
            if (list.isEmpty()) null else list
        } catch (e: Throwable) { null }
    }

    private fun writeDisk(context: Context, list: List<AppEntry>) {
        synchronized(lock) {
            try {
                val apps = JSONArray()
                for (a in list) {
                    // Writes the same compact row layout that readDisk expects.
                    apps.put(JSONArray().put(a.pkg).put(a.label).put(a.system))
                }
                val json = JSONObject()
                    .put("v", FILE_VERSION)
                    .put("ts", System.currentTimeMillis())
                    .put("apps", apps)
                val f = diskFile(context)
                // 原子写入：先写临时文件再 rename。进程在 writeText 中途被杀时，
                // 旧缓存保持完整而不是留下半截 JSON。
                val tmp = File(f.parentFile, "$FILE_NAME.tmp")
                tmp.writeText(json.toString())
                if (!tmp.renameTo(f)) {
                    // renameTo 失败时先删旧文件再 rename。
                    f.delete(); tmp.renameTo(f)
                }
            } catch (t: Throwable) { Log.w(TAG, "write cache failed: $t") }
        }
    }

    private const val MEDIA_BROWSER_SERVICE = "android.media.browse.MediaBrowserService"

    /** 常见播放器包名表：在 CATEGORY_APP_MUSIC / MediaBrowserService 查询之外再兜底一层。 */
    private val KNOWN_MEDIA_APPS = listOf(
        "com.netease.cloudmusic",
        "com.tencent.qqmusic",
        "com.kugou.android",
        "com.kuwo.player", "cn.kuwo.player",
        "com.ximalaya.ting.android",
        "com.tencent.karaoke",
        "com.miui.player",
        "com.huawei.music",
        "com.heytap.music",
        "com.vivo.music",
        "com.sec.android.app.music",
        "com.luna.music", "com.trim.music",
        "com.maxmpz.audioplayer",
        "org.videolan.vlc", "com.videolan.vlc",
        "com.spotify.music",
        "com.google.android.apps.youtube.music",
        "com.apple.android.music",
        "com.amazon.mp3",
        "deezer.android.app",
    )
}
