/*
 * Application subclass that sets up process-wide state at startup and persists routing and URL
 * data in one SharedPreferences file. onCreate reads manifest meta-data into the companion's
 * static fields, derives per-merchant preference keys from them, clears the stored domain routes
 * and last URL when the stored version differs, then configures the WebView cache and the
 * analytics and push SDKs. attachBaseContext runs earlier and, on API 28 and above, gives each
 * non-main process its own WebView data directory. The remaining accessors read and write
 * preference entries whose keys mostly end in the merchant name, so several merchants can share
 * the file.
 */
package prod.apptest.com

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.webkit.WebView

import androidx.multidex.MultiDexApplication

import cn.jpush.android.api.JPushInterface

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.channels.FileLock
import java.util.Date
import java.util.Locale

import prod.apptest.com.api.RetrofitClient
import prod.apptest.com.api.modal.Domain
import prod.apptest.com.net.Listinfo
import prod.apptest.com.utils.DeviceUuidFactory
import prod.apptest.com.utils.LogUtils
import prod.apptest.com.utils.StringUtil
import prod.apptest.com.utils.SystemUtil
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst

import ren.yale.android.cachewebviewlib.CacheType
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig

@SuppressLint("ApplySharedPref")
class AppTestApp : MultiDexApplication() {
    var listinfo: Listinfo? = null

    companion object {
        @JvmField
        var VERSION: String? = null

        /**
         * 保存应用程序版本名
         */
        private const val VERSION_KEY = "VERSION"

        private const val CACHE_NAME = "web_view_cache"

        private const val REQUEST_READ_PHONE_STATE = 1

        private var CACHE_DOMAIN_ROUTE: String? = null
        private var ACCESS_DOMAIN_ROUTE: String? = null
        private var CACHE_LAST_URL: String? = null
        private var ACCESS_LAST_URL: String? = null

        /**
         * 备用域名
         */
        @JvmField
        var BACKUP_DOMAIN: String? = null

        /**
         * 是否是单线
         */
        @JvmField
        var IS_SINGLE_LINE: Boolean = false

        @JvmField
        var AFFILIATE_CODE: String? = null

        @JvmField
        var DEVICE = 1

        /**
         * In-memory set of normalized URLs; it is not persisted, so it starts empty on every
         * process start.
         */
        @JvmField
        var blackLines: MutableSet<String> = HashSet()
        @JvmField
        var instance: AppTestApp? = null

        @JvmField
        var appDesktopName: String? = null
        @JvmField
        var merchantValue: String? = null
        @JvmField
        var merchant_urlValue: String? = null
        @JvmField
        var appnames: String? = null
        var updateUrl: String? = null
    }
    private var mSharedPreferences: SharedPreferences? = null
    var APIURL = ""
    private var mStart: Long = 0

    private var appInfo: ApplicationInfo? = null

    override fun onCreate() {

        // Assigned before anything else so static callers reached during the rest of startup
        // already find the instance.
        instance = this
        super.onCreate()
        mStart = System.currentTimeMillis()

        try {
            appInfo =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e("Load build args failed", e)
            // If the lookup fails, none of the later initialization runs, so the preferences and
            // every static field below stay unset.
            return
        }
        mSharedPreferences = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE)
        // Order matters: initBasicInfo sets appnames and VERSION, initCacheKey needs appnames, and
        // initCache needs both the keys and the preferences.
        initBasicInfo()
        initCacheKey()
        initCache()
        initWebView()
        initUmeng()
        initJPush()
        fixOppoAssetManager()

        LogUtils.d("onCreate elapsed: ${System.currentTimeMillis() - mStart}ms")
    }

    private fun initCache() {
        val cVersion = preferenceAppVersion!!
        val version = VERSION
        // Example: stored "1.0" and meta-data "1.1" differ, so the stored routes and last URL are
        // reset; a blank stored value (first run) resets too.
        if (StringUtil.isBlank(cVersion) || version != cVersion) {
            // Writes "[]" and, through the setter, stamps the route access time with the current
            // time.
            domainRoute = emptyList()
            // The blank URL makes setLastUrl store -1 as its access time.
            setLastUrl("", false)
        }
        preferenceAppVersion = version
    }

    private fun initJPush() {
        val appKey: String? = appInfo!!.metaData.getString("JPUSH_APPKEY")
        // A missing, blank or "0" key leaves push uninitialized.
        if (StringUtil.isBlank(appKey) || "0" == appKey) return
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        val tag: String? = appInfo!!.metaData["JPUSH_TAG"]?.toString()
        if (StringUtil.isNotBlank(tag) && tag != "0") {
            // The Handler binds to the calling thread's looper, the main thread here; the tag is
            // added about 21 seconds later, upper-cased, with sequence number 1.
            Handler().postDelayed({
                JPushInterface.addTags(
                    this,
                    1,
                    setOf(tag!!.uppercase(Locale.ROOT))
                )
            }, 21000)
        }
    }

    private fun fixOppoAssetManager() {
        val device = SystemUtil.getSystemModel()
        if (TextUtils.isEmpty(device)) return
        // Only when the model string contains the checked marker does this reflectively call stop
        // on the finalizer watchdog daemon's singleton INSTANCE, so slow finalizers no longer trip
        // its timeout; any reflection failure is only logged.
        if (device!!.contains("OPPO")) {
            try {
                val clz: Class<*> =
                    Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                val superClass: Class<*>? = clz.superclass
                val stop: Method = superClass!!.getDeclaredMethod("stop")
                stop.isAccessible = true
                val instance: Field = clz.getDeclaredField("INSTANCE")
                instance.isAccessible = true
                stop.invoke(instance.get(null))
            } catch (e: Throwable) {
                e.printStackTrace()
                LogUtils.w("fixOppoAssetManager failure", e)
            }
        }
    }

    private fun initBasicInfo() {
        // 初始化常用資訊
        appDesktopName = appInfo!!.metaData.getString("appName")
        merchantValue = appInfo!!.metaData.getString("merchant")
        merchant_urlValue = appInfo!!.metaData.getString("merchant_url")
        VERSION = appInfo!!.metaData.getString("version")
        BACKUP_DOMAIN = appInfo!!.metaData.getString("backupDomain")
        // True only when the meta-data integer is exactly 1; absent or any other value gives
        // false.
        IS_SINGLE_LINE = 1 == appInfo!!.metaData.getInt("isSingleLine", 0)
        AFFILIATE_CODE = StringUtil.lowerCaseAndTrim(appInfo!!.metaData.getString("affiliateCode", ""))
        DEVICE = appInfo!!.metaData.getInt("device", 1)
        // The merchant value doubles as the app name used in every per-merchant preference key and
        // in the update URL.
        appnames = merchantValue
        updateUrl = "https://"+appnames+".www.updates.example/api/app/latest?os=android"
        LogUtils.customTagPrefix = "TCG_log"
        LogUtils.i("applicationId={}, packageName={}", BuildConfig.APPLICATION_ID, applicationContext.packageName)
        LogUtils.i("merchantValue={}", merchantValue)
        LogUtils.i("merchant_urlValue={}", merchant_urlValue)
        LogUtils.i("merchant_appnames={}", appnames)
        LogUtils.i("updateUrl={}", updateUrl)
        LogUtils.i("backupDomain={}", BACKUP_DOMAIN)
        LogUtils.i("affiliateCode={}", AFFILIATE_CODE)
        LogUtils.i("device={}", DEVICE)
        val uuid = DeviceUuidFactory(this).uuid
        LogUtils.i("UUID={}", uuid)
        RetrofitClient.setUserAgent(this, VERSION, uuid)
        ToastUtils.init(this)
        ToastUtils.setGravity(Gravity.BOTTOM or Gravity.CENTER, 0, resources.getDimensionPixelSize(R.dimen.toast_y_offset))
        ToastUtils.setView(R.layout.transient_notification)
    }


    // region Cache相關

    private fun initCacheKey() {
        // getKey joins its parts with underscores, so a merchant named "shop" yields
        // "cache_shop_domainRoute".
        CACHE_DOMAIN_ROUTE = getKey("cache", appnames!!, "domainRoute")
        ACCESS_DOMAIN_ROUTE = getKey("access", appnames!!, "domainRoute")
        CACHE_LAST_URL = getKey("cache", appnames!!, "lastUrl")
        ACCESS_LAST_URL = getKey("access", appnames!!, "lastUrl")
    }

    private fun initUmeng() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null)
        UMConfigure.setLogEnabled(false)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    private fun initWebView() {
        val cacheExtensionConfig = CacheExtensionConfig()
        // JSON responses become cacheable while HTML, HTM and SWF are removed from the cached
        // extensions.
        cacheExtensionConfig.addExtension("json").removeExtension("html").removeExtension("htm").removeExtension("swf")
        val interceptor = WebViewCacheInterceptor.Builder(this)
            .setCachePath(File(cacheDir, CACHE_NAME))
            .setCacheSize(100L * 1024 * 1024)
            .setConnectTimeoutSecond(15)
            .setReadTimeoutSecond(15)
            .setCacheExtensionConfig(cacheExtensionConfig)
            .setCacheType(CacheType.FORCE)
            .setDebug(true)
        WebViewCacheInterceptorInst.getInstance().init(interceptor)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Separate data-directory suffixes are only set on API 28 (P) and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        try {
            var processName = getProcessName(base)
            val packageName = base.packageName
            var suffix = ""
            // The main process keeps the default directory and an empty suffix; others get "_"
            // plus their process name.
            if (!TextUtils.equals(packageName, processName)) {
                // If the process name cannot be found, the package name is used, giving the suffix
                // "_" plus the package name.
                if (TextUtils.isEmpty(processName)) processName = packageName
                WebView.setDataDirectorySuffix(processName!!)
                suffix = "_$processName"
            }
            tryLockOrRecreateFile(base, suffix)
        } catch (e: Exception) {
            LogUtils.e("webview setDataDirectorySuffix failure", e)
        }
    }

    /**
     * 尝试锁文件
     * 如果失败 则删除文件并重新创建webview_data.lock文件
     */
    private fun tryLockOrRecreateFile(base: Context, suffix: String) {
        // The lock file lives in app_webview plus the suffix chosen in attachBaseContext, matching
        // the directory WebView uses for that process.
        val lockPath = base.dataDir.absolutePath + "/app_webview$suffix/webview_data.lock"
        LogUtils.d("webview dir lock={}", lockPath)
        val f = File(lockPath)

        if (f.exists()) {
            try {
                RandomAccessFile(f, "rw").use {
                    // tryLock returns null while another process holds the lock, and assigning
                    // null to this non-null type throws, so that case also falls into the catch
                    // below.
                    val lock: FileLock = it.channel.tryLock()
                    lock.close()
                }
            } catch (e: Exception) {
                // The file is recreated only when delete succeeded; if the file has already
                // vanished, nothing is created.
                createFile(f, if (f.exists()) f.delete() else false)
            }
        }
    }

    private fun createFile(f: File, isExec: Boolean) {
        try {
            if (isExec && !f.exists()) {
                f.createNewFile()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getProcessName(cxt: Context): String? {
        val pid = Process.myPid()
        val runningApps =
            (cxt.getSystemService(ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
        // Matches this process by pid; null is returned when no entry matches.
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        return null
    }
    //endregion

    @get:JvmName("getUUID")
    @set:JvmName("setUUID")
    var uuid: String?
        get() = mSharedPreferences!!.getString("UUID_$appnames", "")
        //保存
        set(uuid) {
            // commit writes synchronously, unlike the apply calls used for the cache entries.
            mSharedPreferences!!.edit().putString("UUID_$appnames", uuid).commit()
        }

    @SuppressLint("ApplySharedPref")
    @Deprecated("")
    fun setserverURL(urls: String?) {
        mSharedPreferences!!.edit().putString("serverURL_$appnames", urls)
            .commit() //保存
    }

    @SuppressLint("ApplySharedPref")
    @Deprecated("")
    fun getServerURL(): String? {
        return mSharedPreferences!!.getString("serverURL_$appnames", "")
    }

    /**
     * 当前缓存的版本
     */
    private var preferenceAppVersion: String?
        get() = mSharedPreferences!!.getString(VERSION_KEY, "")
        //保存
        set(version) {
            mSharedPreferences!!.edit().putString(VERSION_KEY, version).apply()
        }

    /** 获取时间  */
    val times: String?
        get() = mSharedPreferences!!.getString("time_$appnames", "")

    @SuppressLint("ApplySharedPref")
    fun setTimes(time: String?) {
        mSharedPreferences!!.edit().putString("time_$appnames", time).commit() //保存
    }

    val accessDomainRoute: Long
        get() = mSharedPreferences!!.getLong(ACCESS_DOMAIN_ROUTE, -1)

    private fun setAccessDomainRoute(time: Long) {
        mSharedPreferences!!.edit().putLong(ACCESS_DOMAIN_ROUTE, time).apply()
    }

    var domainRoute: List<Domain?>?
        get() = Gson().fromJson<List<Domain?>>(
            mSharedPreferences!!.getString(CACHE_DOMAIN_ROUTE, "[]"),
            object : TypeToken<List<Domain?>?>() {}.type
        )
        set(domainList) {
            // Every write, including the empty list written by initCache, also records the current
            // time as the route access time.
            mSharedPreferences!!.edit().putString(CACHE_DOMAIN_ROUTE, Gson().toJson(domainList)).apply()
            //记录到客户端的时间
            setAccessDomainRoute(Date().time)
        }

    val accessLastUrl: Long
        get() = mSharedPreferences!!.getLong(ACCESS_LAST_URL, -1)

    private fun setAccessLastUrl(time: Long) {
        mSharedPreferences!!.edit().putLong(ACCESS_LAST_URL, time).apply()
    }

    val lastUrl: String?
        get() = mSharedPreferences!!.getString(CACHE_LAST_URL, "")

    fun setLastUrl(lastUrl: String?, isNeedRecordTime: Boolean) {
        //记录到客户端的时间
        if (isNeedRecordTime) {
            // With a blank URL this timestamp is immediately replaced by -1, so a blank URL always
            // leaves -1 stored.
            setAccessLastUrl(Date().time)
        }
        //清LastURL 則時間記錄也要為空
        if (StringUtil.isBlank(lastUrl)) {
            setAccessLastUrl(-1)
        }
        mSharedPreferences!!.edit().putString(CACHE_LAST_URL, lastUrl).apply()
    }

    /**
     *  以下负责管理 黑名单 域名
     */
    fun addBlackLine(url: String) {
        // URLs are normalized before insertion, so variants that normalize to the same string are
        // stored once.
        blackLines.add(RetrofitClient.getCleanURL(url))
    }

    private fun getKey(vararg names: String): String {
        val builder = StringBuilder()
        for (idx in names.indices) {
            builder.append(names[idx])
            // No separator after the last part, so three names give exactly two underscores.
            if (idx != names.size - 1) {
                builder.append("_")
            }
        }
        return builder.toString()
    }

    fun getProxylinkurl(): String? {
        // Empty string when nothing has been saved for this merchant.
        return mSharedPreferences!!.getString("Proxylinkurl_$appnames", "") //代理链接的地址
    }

    @SuppressLint("ApplySharedPref")
    fun setProxylinkurl(urls: String?) {
        mSharedPreferences!!.edit().putString("Proxylinkurl_$appnames", urls)
            .commit() //保存
    }

}
