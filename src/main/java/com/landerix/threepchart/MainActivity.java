/*
 * Hosts one full-screen WebView with a thin progress bar and a splash overlay, all built in code
 * in onCreate. No page loads until the user has accepted a consent dialog once. The acceptance is
 * stored in shared preferences, and consentOk then loads the start URL that startUrl picks from
 * the launching intent. The WebViewClient keeps the three listed hosts inside the WebView and
 * hands other URLs to external apps; page-finished hides the splash and progress callbacks drive
 * the bar. File-chooser requests wait in fileCb until onActivityResult with request code 1
 * delivers them, downloads go to DownloadManager, and a back press first asks the page's script
 * whether it handled the navigation itself.
 */
package com.landerix.threepchart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The fields are public so the anonymous client and chrome client below can reach them
 * directly.
 */
public class MainActivity extends Activity {
    public WebView web;
    public ProgressBar bar;
    /**
     * Holds the overlay only until it is hidden; hideSplash nulls it so later calls do nothing.
     */
    public View splash;                       // لاگوی روشن‌شدن اپ
    /**
     * At most one pending chooser callback: onShowFileChooser sets it and onActivityResult clears
     * it after passing the result to the page.
     */
    public ValueCallback<Uri[]> fileCb;       // آپلود فایل اندروید

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setStatusBarColor(0xFF050505);
        w.setNavigationBarColor(0xFF050505);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF050505);
        // Pads the frame around the status and navigation bars so the page is not drawn beneath
        // them.
        root.setFitsSystemWindows(true);

        // وب‌ویو تمام‌صفحه
        web = new WebView(this);
        web.setBackgroundColor(0xFF050505);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setSaveFormData(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Fixed at 100 so the system font-scale setting does not resize the page layout.
        s.setTextZoom(100);
        // The setSafeBrowsingEnabled API only exists from Android O, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(true);
        }
        // Appends a fixed token to the default agent string; the listener below forwards the
        // WebView's agent string on downloads through its ua parameter.
        s.setUserAgentString(s.getUserAgentString() + " AcmeChartApp/1.0");

        web.setWebViewClient(new WebViewClient() {
            // Fires for every finished page, including the inline error page, so the splash is
            // removed even when the first load fails.
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                hideSplash();
            }

            public void onReceivedError(WebView v, int code, String desc, String failedUrl) {
                // Inline right-to-left error page; its retry link uses the same base URL as
                // startUrl, so tapping it passes the host check and loads inside the WebView.
                String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                        + "<body style='margin:0;background:#050505;color:#f4f5f0;font-family:sans-serif;text-align:center;display:flex;min-height:100vh;align-items:center;justify-content:center' dir='rtl'><div style='padding:24px'>"
                        + "<div style='width:84px;height:84px;margin:0 auto 18px;border-radius:26px;background:#c8ff00;display:flex;align-items:center;justify-content:center;font-weight:900;color:#0a0a0a;font-size:22px;box-shadow:0 0 30px rgba(200,255,0,.5)'>ACME</div>"
                        + "<h2 style='margin:0 0 8px'>اتصال برقرار نشد</h2>"
                        + "<p style='color:#a7a9a0;margin:0 0 22px'>اینترنت خود را بررسی کنید و دوباره امتحان کنید.</p>"
                        + "<a style='display:inline-block;padding:12px 28px;border-radius:14px;background:#c8ff00;color:#0a0a0a;text-decoration:none;font-weight:700' href='https://tradeportal.example/capp/?src=android'>تلاش دوباره</a></div></body></html>";
                // With a null base URL the HTML replaces the failed page in this same WebView
                // rather than opening anything new.
                v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            // The google.php test runs first and matches anywhere in the URL, so even a listed
            // host's link is replaced by the fixed external URL carrying app=1 rather than the URL
            // that was clicked.
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // ورود با گوگل در مرورگر بیرونی باز شود (خارج از WebView)
                if (url.contains("/google.php")) {
                    openExternal("https://tradeportal.example/google.php?app=1");
                    return true;
                }
                // getHost is null for URIs without an authority, such as tel: or mailto:; null
                // matches none of the hosts, so such links go to openExternal.
                String host = Uri.parse(url).getHost();
                boolean inside = "tradeportal.example".equals(host) || "www.tradeportal.example".equals(host)
                        || "app.webportal.example".equals(host);
                // Returning false lets the WebView load the URL itself; returning true below
                // cancels it after handing the URL off.
                if (inside) return false;
                openExternal(url);
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView v, int p) {
                // p runs from 0 to 100; showProgress hides the bar once it reaches 100.
                showProgress(p);
            }

            // آپلود فایل از صفحه وب
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser that is still pending gets null so the earlier page request completes
                // as cancelled before its callback is replaced.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = filePathCallback;
                try {
                    // If building or starting the intent throws, the callback is dropped and false
                    // tells the WebView this callback will not be invoked.
                    Intent intent = fileChooserParams.createIntent();
                    // Request code 1 is the value onActivityResult checks before delivering to
                    // fileCb.
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    fileCb = null;
                    return false;
                }
                return true;
            }
        });

        // دانلود فایل در پوشه Download
        web.setDownloadListener(new DownloadListener() {
            // cd is the Content-Disposition header; len is not used.
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    // Copies the WebView's cookies for this URL so a download that needs the
                    // logged-in session carries it.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) req.addRequestHeader("Cookie", cookie);
                    req.addRequestHeader("User-Agent", ua);
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The name comes from the Content-Disposition, the URL path and the MIME type,
                    // in that order of preference.
                    String fn = URLUtil.guessFileName(url, cd, mime);
                    // Writes to the shared Downloads folder; any failure from here to enqueue
                    // falls to the catch, which opens the URL externally instead.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                    Toast.makeText(MainActivity.this, "دانلود شروع شد (پوشه Download)", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    openExternal(url);
                }
            }
        });

        // Add order sets stacking: WebView at the bottom, progress bar above it, splash on top.
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // نوار بارگذاری نازک (بالای صفحه) به رنگ فسفری
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setProgressTintList(ColorStateList.valueOf(0xFC8FFF00));
        this.bar = pb;
        // Converts 3dp to pixels and truncates, for example density 2.75 gives 8.25 and so 8 px.
        int barH = (int) (3 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barH, Gravity.TOP);
        root.addView(pb, bp);

        // لاگوی روشن‌شدن — با اولین بارگذاری صفحه مخفی می‌شود
        LinearLayout sp = new LinearLayout(this);
        sp.setOrientation(LinearLayout.VERTICAL);
        sp.setGravity(Gravity.CENTER);
        sp.setBackgroundColor(0xFF050505);
        ImageView icon = new ImageView(this);
        // Looks the launcher icon up by name at runtime rather than through a generated resource
        // constant.
        icon.setImageResource(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));
        sp.addView(icon);
        TextView brand = new TextView(this);
        brand.setText("Acme-Chart");
        brand.setTextColor(0xFC8FFF00);
        brand.setTextSize(26);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setGravity(Gravity.CENTER);
        sp.addView(brand);
        TextView sub = new TextView(this);
        sub.setText("PRO CHARTS");
        sub.setTextColor(0xFFA7A9A0);
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        sp.addView(sub);
        // Full-size and added last, so it covers the WebView and the bar until hideSplash removes
        // it.
        root.addView(sp, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.splash = sp;

        setContentView(root);

        // Without consent, onCreate returns before any load; consentOk later performs the load and
        // afterStart.
        if (!hasConsent()) {
            askConsent();
            return; // پس از رضایت بارگذاری می‌شود
        }

        // restoreState returns null when the bundle holds no WebView state, and then a fresh start
        // URL is loaded. On a successful restore the splash is hidden at once instead of waiting
        // for onPageFinished.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            // بازگردانی وضعیت وب‌ویو
            hideSplash();
        } else {
            web.loadUrl(startUrl(getIntent()));
        }
        afterStart();
    }

    private boolean hasConsent() {
        // Any stored value above zero counts as consent; a missing key reads as 0.
        return getSharedPreferences("3ep", MODE_PRIVATE).getInt("consent", 0) > 0;
    }

    /**
     * Priority order: a url extra under the site prefix, then a t query parameter on the intent
     * data, then the base URL. For example, data with t=ab c yields apptok=ab%20c.
     */
    private String startUrl(Intent i) {
        String base = "https://tradeportal.example/capp/?src=android";
        if (i == null) return base;
        // آدرس دلخواه از اینتنت
        String u = i.getStringExtra("url");
        // The prefix includes the slash after the host, so a URL whose host only begins with the
        // same name does not match.
        if (u != null && u.startsWith("https://tradeportal.example/")) return u; // فقط دامنه خودمان
        // Only the t parameter is read; the data URI's scheme and host are not examined here.
        Uri d = i.getData();
        if (d != null) {
            String tok = d.getQueryParameter("t"); // توکن ورود
            if (tok != null) {
                return "https://tradeportal.example/portal.php?back=capp&apptok=" + Uri.encode(tok);
            }
        }
        return base;
    }

    /** رضایت کاربر + سیاست حریم خصوصی — قبل از هر چیز نمایش داده می‌شود */
    public void askConsent() {
        String msg =
                "پیش از شروع، لطفاً این خلاصه را بخوانید:\n\n"
                + "■ چه اطلاعاتی جمع می‌شود (فقط وقتی خودتان ثبت‌نام یا وارد شوید)\n"
                + "• ایمیل یا شماره موبایل: برای ساخت حساب و ارسال کد ورود\n"
                + "• نام نمایشی و تصویر پروفایل (اختیاری)\n"
                + "• شماره حساب متاتریدر و معاملاتی که اکسپرت یا اندیکاتور شما می‌فرستد؛ رمز حساب معاملاتی هرگز گرفته نمی‌شود\n"
                + "• سوابق پرداخت، آدرس IP و نوع دستگاه: برای امنیت و جلوگیری از سوءاستفاده\n\n"
                + "■ برای چه\n"
                + "ورود امن، ژورنال و آمار معاملات، لایسنس محصولات، پرداخت، اعلان‌ها و پشتیبانی.\n\n"
                + "■ با چه کسی به اشتراک گذاشته می‌شود\n"
                + "اطلاعات شما فروخته نمی‌شود؛ فقط به اندازه لازم با درگاه پرداخت، کافه‌بازار (پرداخت درون‌برنامه‌ای)، "
                + "تلگرام و سرویس پیامک (ارسال کد). همه ارتباط‌ها رمزنگاری‌شده (HTTPS) است.\n\n"
                + "■ مجوزهای برنامه\n"
                + "• اینترنت: اتصال به tradeportal.example\n"
                + "• اعلان: پیام‌های حساب و هشدارهای معاملاتی خودتان (قابل رد کردن)\n"
                + "• اجرا بعد از روشن شدن گوشی: فقط برای ادامه زمان‌بندی اعلان‌ها\n"
                + "• حافظه: فقط اندروید ۹ و قدیمی‌تر، برای ذخیره فایلی که خودتان دانلود می‌کنید\n"
                + "• از فهرست برنامه‌های نصب‌شده فقط وجود «کافه‌بازار» برای پرداخت بررسی می‌شود.\n\n"
                + "حذف حساب و اطلاعات: از «پشتیبانی» در همین برنامه. متن کامل با دکمه «متن کامل» و در منوی سایت (حریم خصوصی) همیشه در دسترس است.\n\n"
                + "با زدن «موافقم» این موارد و سیاست حریم خصوصی Acme Trade را می‌پذیرید.";
        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("حریم خصوصی و اطلاعات شما");
        b.setMessage(msg);
        b.setCancelable(false);
        b.setPositiveButton("موافقم", new ConsentDialogListener(this, 0));
        b.setNegativeButton("خروج", new ConsentDialogListener(this, 0));
        b.setNeutralButton("متن کامل", new ConsentDialogListener(this, 0));
        // Any exception from show() is ignored, which leaves the activity with no dialog and no
        // page loaded.
        try { b.show(); } catch (Exception e) { }
    }

    public void consentOk() {
        // apply writes to disk in the background, but hasConsent reads the in-memory preferences,
        // so onNewIntent sees the flag immediately.
        getSharedPreferences("3ep", MODE_PRIVATE).edit().putInt("consent", 1).apply();
        // getIntent returns the latest intent, because onNewIntent calls setIntent even before
        // consent is given.
        web.loadUrl(startUrl(getIntent()));
        afterStart();
    }

    /** متن کامل سیاست حریم خصوصی، داخل اپ */
    public void fullPrivacy() {
        String t =
                "این سیاست توضیح می‌دهد Acme Trade (tradeportal.example) چه اطلاعاتی از کاربران سایت، اپلیکیشن اندروید و ویندوز، ربات و مینی‌اپ تلگرام و اکسپرت متاتریدر جمع می‌کند، برای چه استفاده می‌کند و کاربر چه حقوقی دارد.\n\n"
                + "■ مسئول اطلاعات و راه تماس\n"
                + "Acme Trade — وب‌سایت tradeportal.example — پشتیبانی داخل همین برنامه\n\n"
                + "■ چه اطلاعاتی جمع می‌کنیم\n"
                + "• اطلاعات حساب: ایمیل، شماره موبایل (در صورت ورود با پیامک یا تلگرام)، نام نمایشی، تصویر پروفایل و رمز عبور (فقط به‌صورت هش‌شده).\n"
                + "• اطلاعات ورود با گوگل: نام، ایمیل، تصویر پروفایل و شناسه حساب گوگل (جزئیات در بخش «ورود با گوگل»).\n"
                + "• اطلاعات تلگرام: شناسه عددی و نام کاربری تلگرام، وقتی خودتان تلگرام را وصل می‌کنید.\n"
                + "• اطلاعات معاملاتی: شماره حساب‌های متاتریدر متصل، نام بروکر و سرور، موجودی، معاملات و تنظیماتی که اکسپرت یا اندیکاتورها ارسال می‌کنند. رمز حساب معاملاتی هرگز از شما گرفته نمی‌شود.\n"
                + "• اطلاعات پرداخت: مبلغ، روش پرداخت، کد پیگیری درگاه یا شناسه تراکنش تتر (TXID). اطلاعات کارت بانکی شما در درگاه بانکی وارد می‌شود و به ما نمی‌رسد.\n"
                + "• احراز هویت (اختیاری): مدارکی که خودتان ارسال می‌کنید، به‌صورت رمزنگاری‌شده.\n"
                + "• محتوای شما: پست‌ها، پیام‌ها، نظرها، تیکت‌ها و فایل‌هایی که منتشر یا ارسال می‌کنید.\n"
                + "• اطلاعات فنی: آدرس IP، نوع مرورگر و دستگاه، زمان ورود و نشست‌های فعال، برای امنیت و جلوگیری از سوءاستفاده.\n\n"
                + "■ چرا استفاده می‌کنیم\n"
                + "• ساخت حساب، ورود امن و ورود دومرحله‌ای\n"
                + "• نمایش ژورنال، آمار و گزارش‌ها و اجرای لایسنس اکسپرت و اندیکاتورها\n"
                + "• پردازش پرداخت‌ها، اشتراک‌ها و کیف پول\n"
                + "• ارسال اعلان‌ها و کدهای تأیید از راه ایمیل، تلگرام، پیامک یا اپلیکیشن\n"
                + "• پشتیبانی، امنیت، جلوگیری از تقلب و انجام الزامات قانونی\n"
                + "• آمار جمعی و ناشناس برای بهبود سرویس (بدون شناسایی افراد)\n\n"
                + "■ ورود با گوگل (Google Sign-In)\n"
                + "اگر «ورود با گوگل» را انتخاب کنید، فقط دسترسی‌های openid، email و profile درخواست می‌شود و این اطلاعات را دریافت می‌کنیم: نام، آدرس ایمیل، تصویر پروفایل و شناسه حساب گوگل. این اطلاعات فقط برای ساخت حساب، ورود شما و نمایش نام و تصویر در پروفایلتان استفاده می‌شود.\n"
                + "• به Gmail، Google Drive، مخاطبین، تقویم یا هیچ داده دیگری از حساب گوگل شما دسترسی نداریم.\n"
                + "• اطلاعات دریافتی از گوگل فروخته نمی‌شود، برای تبلیغات استفاده نمی‌شود، به اشخاص ثالث منتقل نمی‌شود (مگر الزام قانونی) و برای آموزش مدل‌های هوش مصنوعی استفاده نمی‌شود.\n"
                + "• استفاده ما از اطلاعات دریافتی از APIهای گوگل از Google API Services User Data Policy، از جمله الزامات Limited Use، پیروی می‌کند.\n"
                + "• هر زمان می‌توانید دسترسی را از myaccount.google.com/permissions لغو کنید یا حذف حساب را درخواست دهید.\n\n"
                + "■ اشتراک‌گذاری با دیگران\n"
                + "اطلاعات شما فروخته نمی‌شود. فقط در این موارد و به اندازه لازم با سرویس‌دهنده‌ها به اشتراک گذاشته می‌شود:\n"
                + "• درگاه‌های پرداخت (برای انجام پرداخت)\n"
                + "• تلگرام و سرویس پیامک (برای ارسال پیام و کد تأیید)\n"
                + "• شبکه ترون / TronGrid (فقط بررسی شناسه تراکنش تتر)\n"
                + "• میزبان سرور سایت (نگهداری فنی داده‌ها)\n"
                + "• مراجع قانونی، فقط در صورت الزام قانونی\n\n"
                + "■ چه چیزی عمومی است\n"
                + "رمز، ایمیل، شماره موبایل، مدارک و شماره حساب شما هرگز عمومی نمی‌شود. نام نمایشی، تصویر و محتوایی که در جامعه منتشر می‌کنید برای اعضا دیده می‌شود. آمار عمومی پروفایل فقط وقتی نمایش داده می‌شود که خودتان آن را روشن کنید.\n\n"
                + "■ امنیت و نگهداری\n"
                + "ارتباط با سایت رمزنگاری‌شده (HTTPS) است؛ رمزها هش‌شده و مدارک احراز هویت و کلیدهای حساس رمزنگاری‌شده نگهداری می‌شوند و دسترسی کارکنان محدود و ثبت‌شده است. اطلاعات تا زمانی که حساب فعال است نگهداری می‌شود؛ پس از حذف حساب، اطلاعات شخصی حداکثر ظرف ۳۰ روز پاک یا ناشناس می‌شود، مگر آنچه نگهداری‌اش قانوناً لازم است (مثل سوابق پرداخت).\n\n"
                + "■ کوکی‌ها\n"
                + "فقط کوکی‌های ضروری برای ورود، امنیت و تنظیمات (مثل تم و زبان) استفاده می‌شود. کوکی تبلیغاتی یا ردیاب شخص ثالث استفاده نمی‌کنیم.\n\n"
                + "■ حقوق شما\n"
                + "• مشاهده و ویرایش اطلاعات از صفحه پروفایل\n"
                + "• دریافت نسخه‌ای از اطلاعات خود (خروجی ژورنال و درخواست از پشتیبانی)\n"
                + "• حذف حساب و اطلاعات: از طریق تیکت پشتیبانی\n"
                + "• قطع اتصال تلگرام، گوگل یا حساب متاتریدر در هر زمان\n\n"
                + "■ کودکان\n"
                + "این سرویس برای افراد ۱۸ سال به بالاست و آگاهانه اطلاعات افراد زیر ۱۸ سال را جمع نمی‌کنیم.\n\n"
                + "■ تغییرات\n"
                + "تغییرات این سیاست با تاریخ «آخرین به‌روزرسانی» در همین صفحه منتشر و تغییرات مهم به کاربران اطلاع داده می‌شود.";
        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("سیاست حریم خصوصی Acme Trade");
        b.setMessage(t);
        b.setCancelable(false);
        b.setPositiveButton("بازگشت", new ConsentDialogListener(this, 1));
        try { b.show(); } catch (Exception e) { }
    }

    /** تمام شدن لاگوی روشن شدن */
    public void hideSplash() {
        // Nulling the field makes repeated calls, for example from every onPageFinished, into
        // no-ops.
        if (splash != null) {
            splash.setVisibility(View.GONE);
            splash = null;
        }
    }

    /** پس از شروع بارگذاری صدا زده می‌شود؛ فعلاً کاری انجام نمی‌دهد */
    private void afterStart() {
    }

    /**
     * Exceptions, such as no installed app being able to handle the URI, are swallowed without any
     * message.
     */
    public void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // بی‌صدا
        }
    }

    /** بازگشت درون وب‌ویو ← اگر نبود، خروج از اپ */
    public void webBack() {
        // Exits when the WebView has no back history left.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    /**
     * Shows the bar while p is below 100 and removes it from layout at 100.
     */
    public void showProgress(int p) {
        if (bar != null) {
            bar.setProgress(p);
            if (p < 100) bar.setVisibility(View.VISIBLE);
            else bar.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (web != null) {
            // قبل از «بازگشت/خروج» از وب‌سایت بپرس که خودش بازگشت را انجام داده یا نه
            web.evaluateJavascript("(window.EPCBack&&window.EPCBack())?'1':'0'", new ValueCallback<String>() {
                public void onReceiveValue(String handled) {
                    if (handled == null || handled.indexOf("1") < 0) webBack();
                }
            });
        } else {
            // The default back handling runs only when the WebView does not exist.
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // بارگذاری آدرس اینتنت تازه بدون ساختن دوباره اکتیویتی
        super.onNewIntent(intent);
        setIntent(intent);
        // Reloads only when consent is already given and the intent carries a url extra or data.
        // Without consent the intent has still been stored, so the later consentOk load uses it.
        if (intent != null && hasConsent() && (intent.getStringExtra("url") != null || intent.getData() != null)) {
            if (web != null) web.loadUrl(startUrl(intent));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // نگه‌داشتن حالت وب‌ویو
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate after the activity is recreated.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes in-memory cookies to persistent storage so the login session survives if the
        // process is killed in the background.
        CookieManager.getInstance().flush(); // نشست ورود بدون از دست رفتن بماند
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult yields null when the chooser was cancelled, and that null is still passed so
        // the page's request completes.
        if (requestCode == 1 && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCb = null;
        }
    }
}
