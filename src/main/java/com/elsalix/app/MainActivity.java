/*
 * Builds the whole interface in code as four stacked pages (prayer, azkar, Quran, settings) above
 * a fixed bottom bar, and keeps the prayer page live. onCreate assembles the views and stores
 * handles to the ones that change. refresh() later fills them from Prayers data and shared
 * preferences, and it runs on tab switches, on resume, after loading, and once a second through
 * the tick runnable while the activity is resumed. load() fetches timings on a background thread,
 * then posts alarm scheduling and a refresh back to the main thread. Settings rows write
 * preferences and reschedule through Scheduler, or open system and vendor screens that let alarms
 * fire with the screen off.
 */
package com.elsalix.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /* فترات "الصلاة على النبي" بالدقائق: إيقاف / كل ١٥ / ٣٠ / ساعة / ساعتين / ٣ */
    static final int[] SAL_MIN = {0, 15, 30, 60, 120, 180};
    /**
     * Parallel to SAL_MIN: index i labels the interval SAL_MIN[i]. The picker stores
     * SAL_MIN[which], and salLabel() and refresh() find the label by matching the stored minutes,
     * so both arrays must keep the same length and order.
     */
    static final String[] SAL_LBL = {"إيقاف", "كل ١٥ دقيقة", "كل ٣٠ دقيقة",
            "كل ساعة", "كل ساعتين", "كل ٣ ساعات"};

    /**
     * Indexed by DayOfWeek.getValue() - 1, so Monday (1) maps to index 0 and Sunday (7) to index
     * 6; the list must start on Monday.
     */
    static final String[] DAYS = {"الاثنين", "الثلاثاء", "الأربعاء", "الخميس",
            "الجمعة", "السبت", "الأحد"};
    /**
     * Indexed by getMonthValue() - 1, with January at 0.
     */
    static final String[] MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو",
            "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /**
     * Set at the top of onCreate before any view is built; dp() multiplies by it, so a call made
     * earlier would return 0 for every size.
     */
    float density;
    /**
     * Handles kept so refresh() can rewrite text each second without rebuilding views.
     */
    TextView cityTv, hijriTv, gregTv, nextName, nextAt, noteTv, warnTv;
    Ui.RingView ring;
    /**
     * Six prayer rows indexed like Prayers.LABELS and day.t; buildHome and refresh both loop a
     * fixed 6.
     */
    LinearLayout[] rows = new LinearLayout[6];
    TextView[] rowName = new TextView[6], rowTime = new TextView[6];
    Ui.IconView[] rowIcon = new Ui.IconView[6];
    Switch adhanSw;
    TextView salValue;

    /* أربع تبويبات: 0 الصلاة، 1 الأذكار، 2 القرآن، 3 الإعدادات */
    View[] pages = new View[4];
    /**
     * Same index as pages: selectTab colours the chosen item gold, dims the rest, and shows only
     * the page with that index.
     */
    LinearLayout[] tabs = new LinearLayout[4];
    Ui.IconView[] tabIcon = new Ui.IconView[4];
    TextView[] tabLbl = new TextView[4];
    /**
     * refresh() updates the azkar or Quran page only while its tab is selected, and onBackPressed
     * returns here to 0 before leaving.
     */
    int tab = 0;
    AzkarPage azkarPage;
    QuranPage quranPage;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * may touch views.
     */
    final Handler handler = new Handler();
    /**
     * Gate for the tick loop: onPause clears it, so the next pending run returns without reposting
     * and the loop ends; onResume sets it and posts tick again.
     */
    boolean ticking = false;
    /**
     * Refreshes, then reposts itself one second later, which drives the live countdown on the
     * ring.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!ticking) return;
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    /* ===== مساعدات بناء الواجهة ===== */
    int dp(float v) { return (int) (v * density + 0.5f); }

    /**
     * Text size is in sp; font padding is off, so vertical spacing comes only from the margins
     * callers pass.
     */
    TextView tv(String s, float sp, int color, Typeface font) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(font);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * A stroke value of 0 means no border, so fully transparent black cannot be used as a border
     * colour; the radius and the 1dp stroke width are converted with dp().
     */
    GradientDrawable box(int fill, int stroke, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * setMargins takes absolute left, top, right, bottom, not start and end, so under the RTL root
     * the first argument is still the physical left edge.
     */
    LinearLayout.LayoutParams lpm(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    /* ===== إنشاء الواجهة ===== */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before the builders below, because each one sizes its views through dp().
        density = getResources().getDisplayMetrics().density;
        Ui.fonts(this);

        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        FrameLayout root = new FrameLayout(this);
        // Children inherit this direction, so horizontal rows lay out from the right: the logo
        // sits at the right edge and row times at the left.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Added first so it draws beneath the main column added next.
        root.addView(new Ui.BgView(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        root.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        /* مساحة الصفحات */
        FrameLayout content = new FrameLayout(this);
        // Height 0 with weight 1 gives the page area all the height left after the fixed 64dp bar.
        main.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Page order must match buildNav's icons and names. All four share one FrameLayout, and
        // selectTab hides every page but one.
        pages[0] = buildHome();
        azkarPage = new AzkarPage(this);
        pages[1] = azkarPage.root;
        quranPage = new QuranPage(this);
        pages[2] = quranPage.root;
        pages[3] = buildSettings();
        for (View v : pages)
            content.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        /* شريط ثابت أسفل الشاشة مسافته صغيرة وثابتة */
        main.addView(buildNav(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));

        setContentView(root);
        // Pads the content clear of the status and navigation bars, which are coloured to match
        // the background above.
        root.setFitsSystemWindows(true);

        // The notification permission is requested at runtime only on API 33 and up; older
        // releases grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);

        // selectTab calls refresh(), which reads the fields set by the builders above, so it must
        // follow them; load() then starts fetching timings.
        selectTab(0);
        load();
    }

    /* تبويب الصلاة: الصفحة الرئيسية */
    View buildHome() {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(16));
        scroll.addView(root);

        /* ===== ترويسة ===== */
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mark);
        header.addView(logo, lp(dp(56), dp(56)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = tv("صلاتي", 30, Ui.GOLD_LIGHT, Ui.amiriBold);
        title.setIncludeFontPadding(true);
        title.setPadding(0, dp(2), 0, dp(6)); // تعويض عن أسفل الحروف
        titles.addView(title);
        titles.addView(tv("مواقيت وسكينة", 12, Ui.MUTED, Ui.taj), lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 8, 0, 0));
        header.addView(titles, lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 0, 12, 0));

        // A zero-width spacer with weight 1 pushes the city pill to the far (left) end under RTL.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        LinearLayout city = new LinearLayout(this);
        city.setGravity(Gravity.CENTER_VERTICAL);
        city.setBackground(box(Ui.PILL, Ui.BORDER, 22));
        city.setPadding(dp(14), dp(9), dp(14), dp(9));
        city.addView(new Ui.IconView(this, Ui.IconView.PIN, Ui.GOLD), lp(dp(18), dp(18)));
        cityTv = tv("", 14, Ui.GOLD_LIGHT, Ui.tajMed);
        city.addView(cityTv, lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 0, 0, 0));
        city.setOnClickListener(v -> pickCity());
        header.addView(city);
        root.addView(header, lp(MATCH_PARENT, WRAP_CONTENT));

        /* ===== شريط التاريخ ===== */
        LinearLayout dateRow = new LinearLayout(this);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        hijriTv = tv("", 14, Ui.GOLD_LIGHT, Ui.tajMed);
        dateRow.addView(hijriTv);
        dateRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        gregTv = tv("", 14, Ui.MUTED, Ui.taj);
        dateRow.addView(gregTv);
        root.addView(dateRow, lpm(MATCH_PARENT, WRAP_CONTENT, 4, 14, 4, 12));

        /* ===== بطاقة الصلاة القادمة ===== */
        FrameLayout card = new FrameLayout(this);
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Ui.CARD_TOP, Ui.CARD_BOT});
        cg.setCornerRadius(dp(26));
        cg.setStroke(dp(1), Ui.BORDER);
        card.setBackground(cg);
        // Clips children to the rounded background, so the skyline drawn at the bottom keeps the
        // card's corners.
        card.setClipToOutline(true);
        // The skyline is pinned to the bottom 64dp and added before the text column, so the text
        // draws over it.
        FrameLayout.LayoutParams skyLp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(64));
        skyLp.gravity = Gravity.BOTTOM;
        card.addView(new Ui.SkylineView(this), skyLp);

        LinearLayout cin = new LinearLayout(this);
        cin.setOrientation(LinearLayout.VERTICAL);
        cin.setGravity(Gravity.CENTER_HORIZONTAL);
        cin.setPadding(dp(16), dp(18), dp(16), dp(22));
        cin.addView(tv("الصلاة القادمة", 14, Ui.GOLD_LIGHT, Ui.taj));
        nextName = tv("", 44, Ui.CREAM, Ui.amiriBold);
        cin.addView(nextName, lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 8, 0, 0));
        nextAt = tv("", 16, Ui.MUTED, Ui.taj);
        cin.addView(nextAt, lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 0));
        ring = new Ui.RingView(this);
        cin.addView(ring, lpm(dp(190), dp(190), 0, 14, 0, 0));
        card.addView(cin, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(card, lp(MATCH_PARENT, WRAP_CONTENT));

        /* ===== قائمة الصلوات ===== */
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackground(box(0, Ui.BORDER, 22));
        // Builds six rows in a bordered box. The i < 5 check adds a 1px divider between rows but
        // not after the last, giving 5 dividers.
        for (int i = 0; i < 6; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20), 0, dp(20), 0);
            rowIcon[i] = new Ui.IconView(this,
                    i == 1 ? Ui.IconView.SUN : Ui.IconView.BELL, Ui.MUTED);
            row.addView(rowIcon[i], lp(dp(24), dp(24)));
            rowName[i] = tv(Prayers.LABELS[i], 18, Ui.CREAM, Ui.tajMed);
            // Zero width with weight 1 lets the name take the spare width, which pushes the time
            // to the far edge.
            row.addView(rowName[i], lpm(0, WRAP_CONTENT, 14, 0, 0, 0));
            ((LinearLayout.LayoutParams) rowName[i].getLayoutParams()).weight = 1;
            rowTime[i] = tv("", 16, Ui.GOLD_LIGHT, Ui.amiri);
            row.addView(rowTime[i]);
            rows[i] = row;
            list.addView(row, lp(MATCH_PARENT, dp(54)));
            if (i < 5) {
                View div = new View(this);
                div.setBackgroundColor(Ui.DIVIDER);
                list.addView(div, lp(MATCH_PARENT, 1));
            }
        }
        root.addView(list, lpm(MATCH_PARENT, WRAP_CONTENT, 0, 16, 0, 0));

        // refresh() fills the note, and checkWarn() fills the warning, which stays empty when
        // nothing restricts alarms.
        noteTv = tv("", 12, Ui.MUTED, Ui.taj);
        noteTv.setLineSpacing(0, 1.3f);
        root.addView(noteTv, lpm(MATCH_PARENT, WRAP_CONTENT, 8, 16, 8, 0));
        warnTv = tv("", 13, Ui.WARN, Ui.tajBold);
        warnTv.setLineSpacing(0, 1.3f);
        root.addView(warnTv, lpm(MATCH_PARENT, WRAP_CONTENT, 8, 12, 8, 0));
        return scroll;
    }

    /* صفحة مؤقتة: عنوان + "قريبًا" */
    View buildSoon(String title) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.addView(tv(title, 28, Ui.GOLD_LIGHT, Ui.amiriBold));
        wrap.addView(tv("قريبًا في تطبيق الهاتف", 15, Ui.MUTED, Ui.taj), lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 10, 0, 0));
        return wrap;
    }

    /* الإعدادات (تبويب الإعدادات) */
    View buildSettings() {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(28), dp(16), dp(16));
        scroll.addView(root);

        root.addView(tv("الإعدادات", 30, Ui.GOLD_LIGHT, Ui.amiriBold), lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 0, 0, 16));

        adhanSw = new Switch(this);
        // The stored state is applied before the listener is attached, so this first read neither
        // writes back nor reschedules.
        adhanSw.setChecked(Prayers.sp(this).getBoolean("adhan", true));
        adhanSw.setThumbTintList(ColorStateList.valueOf(Ui.GOLD));
        adhanSw.setTrackTintList(ColorStateList.valueOf(Ui.TRACK));
        // Each change persists the flag and reschedules the next prayer alarm, so the new setting
        // applies right away.
        adhanSw.setOnCheckedChangeListener((btn, on) -> {
            Prayers.sp(this).edit().putBoolean("adhan", on).apply();
            Scheduler.scheduleNextPrayer(this);
        });
        // Filled by refresh() from the stored "sal" minutes.
        salValue = tv("", 15, Ui.GOLD_LIGHT, Ui.taj);

        // Tapping anywhere on the first row toggles the switch, which fires the same listener as a
        // direct flip.
        addCard(root,
            settingRow("تشغيل الأذان", adhanSw, v -> adhanSw.toggle()),
            settingRow("تذكير الصلاة على النبي ﷺ", salValue, v -> pickSalawat()));

        root.addView(tv("تجربة الصوت", 13, Ui.MUTED, Ui.taj), lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 4, 0, 8));
        // Test rows start AdhanService with kind "prayer" or "salawat" at once.
        addCard(root,
            settingRow("تجربة الأذان الآن", null, v -> play("prayer")),
            settingRow("تجربة الصلاة على النبي", null, v -> play("salawat")));

        /* لضمان عمل الأذان مع إغلاق الهاتف */
        root.addView(tv("لضمان عمل الأذان مع إغلاق الهاتف (أوبو / ColorOS)", 13, Ui.MUTED, Ui.taj),
                lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 4, 0, 8));
        // The numbered labels match checkWarn's messages, which point the user to buttons 1 and 4.
        addCard(root,
            settingRow("١) البطارية: بدون قيود", null, v -> batteryUnrestricted()),
            settingRow("٢) التشغيل التلقائي", null, v -> autostart()),
            settingRow("٣) إعدادات التطبيق والإشعارات", null, v -> appSettings()),
            settingRow("٤) السماح بالمنبهات الدقيقة", null, v -> exactAlarmSettings()));
        return scroll;
    }

    /* صف إعداد: نص + عنصر فرعي، وكل الصف قابل للضغط */
    LinearLayout settingRow(String label, View tail, View.OnClickListener click) {
        // The label takes weight 1, so a non-null tail sits at the far edge; a null tail or click
        // adds nothing.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), 0, dp(18), 0);
        row.addView(tv(label, 16, Ui.CREAM, Ui.tajMed),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (tail != null) row.addView(tail);
        if (click != null) row.setOnClickListener(click);
        return row;
    }

    /* بطاقة: بنود بينها فواصل */
    void addCard(LinearLayout root, LinearLayout... items) {
        // Each item is 56dp tall, and dividers go only between items; an empty items array gives
        // an empty bordered card.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(box(Ui.PILL, Ui.BORDER, 20));
        for (int i = 0; i < items.length; i++) {
            card.addView(items[i], lp(MATCH_PARENT, dp(56)));
            if (i < items.length - 1) {
                View div = new View(this);
                div.setBackgroundColor(Ui.DIVIDER);
                card.addView(div, lp(MATCH_PARENT, 1));
            }
        }
        root.addView(card, lpm(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 14));
    }

    View buildNav() {
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Ui.BG);

        // Parallel arrays in page order; index i opens pages[i].
        int[] icons = {Ui.IconView.HOME, Ui.IconView.CLOCK, Ui.IconView.BOOK, Ui.IconView.GEAR};
        String[] names = {"الصلاة", "الأذكار", "القرآن", "الإعدادات"};
        for (int i = 0; i < 4; i++) {
            LinearLayout it = new LinearLayout(this);
            it.setOrientation(LinearLayout.VERTICAL);
            it.setGravity(Gravity.CENTER);
            tabIcon[i] = new Ui.IconView(this, icons[i], Ui.DIM);
            it.addView(tabIcon[i], lp(dp(24), dp(24)));
            tabLbl[i] = tv(names[i], 12, Ui.DIM, Ui.taj);
            it.addView(tabLbl[i], lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 0));
            // Copied into an effectively final local, because the lambda cannot capture the
            // changing loop variable i.
            int idx = i;
            it.setOnClickListener(v -> selectTab(idx));
            tabs[i] = it;
            bar.addView(it, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        // Adds a 1px divider above the bar; the 64dp height given by onCreate includes that line.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        View sep = new View(this);
        sep.setBackgroundColor(Ui.DIVIDER);
        wrap.addView(sep, lp(MATCH_PARENT, 1));
        wrap.addView(bar, lp(MATCH_PARENT, MATCH_PARENT));
        return wrap;
    }

    /**
     * Ends with refresh() so the newly shown page updates at once rather than on the next tick.
     */
    void selectTab(int t) {
        tab = t;
        for (int i = 0; i < 4; i++) {
            pages[i].setVisibility(i == t ? View.VISIBLE : View.GONE);
            int c = i == t ? Ui.GOLD : Ui.DIM;
            tabIcon[i].setColor(c);
            tabLbl[i].setTextColor(c);
        }
        refresh();
    }

    /**
     * Checks warnings again, since the user may have just changed system settings, restarts the
     * keep-alive service and restarts the one-second tick.
     */
    @Override protected void onResume() {
        super.onResume();
        refresh();
        checkWarn();
        startKeepAlive();
        ticking = true;
        handler.post(tick);
    }

    /**
     * Stops the tick and saves Quran reading progress before the activity leaves the foreground.
     */
    @Override protected void onPause() {
        ticking = false;
        if (quranPage != null) quranPage.saveProgress();
        super.onPause();
    }

    /**
     * Back first closes an open Quran reader, then returns to the prayer tab, and only on that tab
     * leaves the activity.
     */
    @Override public void onBackPressed() {
        if (quranPage != null && quranPage.readerOpen()) { quranPage.closeReader(true); return; }
        if (tab != 0) { selectTab(0); return; }
        super.onBackPressed();
    }

    /* تسمية فترة "الصلاة على النبي" الحالية */
    String salLabel() {
        int cur = Prayers.sp(this).getInt("sal", 0);
        for (int i = 0; i < SAL_MIN.length; i++)
            if (SAL_MIN[i] == cur) return SAL_LBL[i];
        return SAL_LBL[0];
    }

    /* تشغيل خدمة البقاء في الخلفية */
    void startKeepAlive() {
        // Exceptions are swallowed, for example when the platform refuses a foreground-service
        // start, so the screen keeps working without the service.
        try { startForegroundService(new Intent(this, KeepAliveService.class)); }
        catch (Exception ignored) { }
    }

    /* تحميل المواقيت ثم جدولة الأذان */
    void load() {
        // The application context is used so the worker thread does not hold the activity.
        final Context app = getApplicationContext();
        // Prayers.refresh runs off the main thread, since the loading text says the first fetch
        // needs the internet; scheduling and the refresh are posted back to the main thread.
        new Thread(() -> {
            Prayers.refresh(app);
            handler.post(() -> { Scheduler.scheduleAll(app); refresh(); });
        }).start();
        // Shows the cached or loading state at once while the fetch runs.
        refresh();
    }

    void pickCity() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("المحافظة")
                .setItems(Prayers.CITY_NAMES, (d, which) -> {
                    // Stores the dialog position as the city id, so the order of
                    // Prayers.CITY_NAMES defines the ids.
                    Prayers.sp(this).edit().putInt("city", which).apply();
                    load();
                })
                .show();
    }

    void pickSalawat() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("تذكير الصلاة على النبي ﷺ")
                .setItems(SAL_LBL, (d, which) -> {
                    // Stores minutes, not the list index, and 0 means off; the next salawat
                    // reminder is then rescheduled.
                    Prayers.sp(this).edit().putInt("sal", SAL_MIN[which]).apply();
                    Scheduler.scheduleNextSalawat(this);
                    refresh();
                })
                .show();
    }

    /* وقت الصلاة السابقة مباشرة — يُستخدم لشريط تقدّم العد التنازلي */
    long prevPrayerMillis() {
        // Scans yesterday and today for the latest prayer time not after now. At 02:00 every
        // prayer today is still ahead, so the last one from yesterday wins. Returns 0 when neither
        // day has data.
        int city = Prayers.city(this);
        LocalDateTime now = LocalDateTime.now(Prayers.ZONE);
        long best = 0;
        for (int o = -1; o <= 0; o++) {
            LocalDate d = now.toLocalDate().plusDays(o);
            Prayers.Day day = Prayers.get(this, city, d);
            if (day == null) continue;
            for (int idx : Prayers.PRAYER_IDX) {
                LocalDateTime t = Prayers.at(d, day.t[idx]);
                if (!t.isAfter(now))
                    best = Math.max(best, t.atZone(Prayers.ZONE).toInstant().toEpochMilli());
            }
        }
        return best;
    }

    /**
     * Formats epoch millis in Prayers.ZONE as a zero-padded 24-hour "HH:MM", e.g. 5:07 gives
     * "05:07"; refresh passes the result to Prayers.fmt12.
     */
    String hhmm(long ms) {
        LocalDateTime t = Instant.ofEpochMilli(ms).atZone(Prayers.ZONE).toLocalDateTime();
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }

    /* تحديث الواجهة: يُستدعى كل ثانية لإظهار العد التنازلي */
    void refresh() {
        // Runs every second and rewrites the city, date, note and settings texts along with the
        // countdown.
        int city = Prayers.city(this);
        cityTv.setText(Prayers.CITY_NAMES[city]);
        LocalDate today = LocalDate.now(Prayers.ZONE);
        // Example: a Friday has getValue 5, which maps to index 4 in DAYS.
        gregTv.setText(DAYS[today.getDayOfWeek().getValue() - 1] + "، "
                + today.getDayOfMonth() + " " + MONTHS[today.getMonthValue() - 1]
                + " " + today.getYear());
        noteTv.setText("المواقيت محسوبة بطريقة الهيئة المصرية العامة للمساحة لمدينة "
                + Prayers.CITY_NAMES[city]
                + ". التاريخ الهجري تقويم محسوب وقد يختلف بيوم عن رؤية الهلال محليًا.");

        // The label is set only on a match; an unmatched value leaves the earlier text in place.
        int salCur = Prayers.sp(this).getInt("sal", 0);
        for (int i = 0; i < SAL_MIN.length; i++)
            if (SAL_MIN[i] == salCur) salValue.setText(SAL_LBL[i]);
        // Reapplied each second so a value changed elsewhere shows up; setChecked fires the
        // listener only when the state actually changes.
        adhanSw.setChecked(Prayers.sp(this).getBoolean("adhan", true));

        /* ===== الأذكار والقرآن ===== */
        if (tab == 1 && azkarPage != null) azkarPage.refreshIfNeeded();
        // The Quran list is not refreshed while the reader is open, so reading is not disturbed.
        if (tab == 2 && quranPage != null && !quranPage.readerOpen()) quranPage.refresh();

        Prayers.Day day = Prayers.get(this, city, today);
        // With no timings yet, the page shows loading placeholders, clears the row times and
        // returns before the countdown.
        if (day == null) {
            hijriTv.setText("");
            nextName.setText("...");
            nextAt.setText("جارٍ تحميل المواقيت (يلزم اتصال بالإنترنت أول مرة)");
            ring.time = "--:--:--";
            ring.sub = "";
            ring.invalidate();
            for (int i = 0; i < 6; i++) rowTime[i].setText("");
            return;
        }
        hijriTv.setText(day.hijri + " هـ");

        // nx[0] is the next prayer's epoch millis and nx[1] its index into LABELS and the rows.
        // When nx is null, no row is highlighted and the ring keeps its previous values.
        long[] nx = Prayers.next(this);
        for (int i = 0; i < 6; i++) {
            rowTime[i].setText(Prayers.fmt12(day.t[i]));
            boolean active = nx != null && nx[1] == i;
            rowName[i].setTypeface(active ? Ui.tajBold : Ui.tajMed);
            rowName[i].setTextColor(active ? Color.WHITE : Ui.CREAM);
            rowIcon[i].setColor(active ? Ui.GOLD : Ui.MUTED);
            rows[i].setBackgroundColor(active ? Ui.HILITE : Color.TRANSPARENT);
        }
        if (nx != null) {
            // Clamped at 0 in case the next time has already passed.
            long left = Math.max(0, nx[0] - System.currentTimeMillis());
            // span is the gap between the previous and next prayer. If the previous one is 0 (no
            // data) or the gap exceeds a day, it falls back to 6 hours. Example: previous 12:00,
            // next 15:30 gives 12,600,000 ms; at 14:00 left is 5,400,000 and frac is about 0.43.
            long span = nx[0] - prevPrayerMillis();
            if (span <= 0 || span > 86_400_000L) span = 6 * 3_600_000L;
            nextName.setText(Prayers.LABELS[(int) nx[1]]);
            nextAt.setText("أذان " + Prayers.fmt12(hhmm(nx[0])));
            // Example: s = 3725 gives 01:02:05.
            long s = left / 1000;
            ring.time = String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
            ring.sub = "متبقي على " + Prayers.LABELS[(int) nx[1]];
            ring.frac = (float) left / span;
            ring.invalidate();
        }
    }

    /* تحذير من القيود التي قد تمنع الأذان وقت الإغلاق */
    void checkWarn() {
        // Each problem adds a line ending in a newline, and trim() drops the last one; when
        // neither problem applies the text is empty.
        String w = "";
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (!Scheduler.canExact(am))
            w += "المنبهات الدقيقة غير مسموحة: الإعدادات، الزر ٤\n";
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The number in each message refers to the matching numbered row on the settings page.
        if (!pm.isIgnoringBatteryOptimizations(getPackageName()))
            w += "البطارية مقيّدة: الإعدادات، الزر ١\n";
        warnTv.setText(w.trim());
    }

    /* ===== أزرار التجربة والإعدادات ===== */
    void play(String kind) {
        // Starts the adhan service in the foreground with the chosen kind and idx 0; unlike
        // startKeepAlive, this call is not wrapped in try.
        startForegroundService(new Intent(this, AdhanService.class)
                .putExtra("kind", kind).putExtra("idx", 0));
    }

    /**
     * Fallback chain: the direct request dialog for this package, then the system's general
     * optimization list, then this app's details page.
     */
    void batteryUnrestricted() {
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e2) { appSettings(); }
        }
    }

    void autostart() {
        /* شاشات "التشغيل التلقائي" في أوبو / ColorOS؛ تُجرَّب بالترتيب حتى تفتح إحداها */
        String[][] known = {
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oplus.battery",      "com.oplus.startupapp.view.StartupAppListActivity"},
            {"com.oppo.safe",          "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"},
        };
        // Tries each known component in order. A missing or unexported screen makes startActivity
        // throw, which is caught before the next is tried, and the first success returns.
        for (String[] c : known) {
            try {
                startActivity(new Intent().setComponent(new ComponentName(c[0], c[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) { }
        }
        // When no known screen opens, a toast gives the manual path and the app details page
        // opens.
        Toast.makeText(this,
            "افتح: الإعدادات > التطبيقات > صلاتي > التشغيل التلقائي",
            Toast.LENGTH_LONG).show();
        appSettings();
    }

    /**
     * Opens this app's system details page; it is not wrapped in try, and the other handlers use
     * it as their last fallback.
     */
    void appSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    void exactAlarmSettings() {
        try {
            // The exact-alarm request screen exists only on API 31 and up; older releases have no
            // such permission, hence the "already allowed" toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
            } else {
                Toast.makeText(this, "مسموح بالفعل", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            appSettings();
        }
    }
}
