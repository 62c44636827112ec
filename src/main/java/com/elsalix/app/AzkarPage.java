/*
 * Builds the adhkar screen: a title, two tabs for morning and evening, and a scrolling list of
 * cards read from assets/azkar.json, which the constructor loads once. select rebuilds the list
 * for a section, and refreshIfNeeded picks the opening section by the hour on its first call only.
 * Each card's button counts recitations in Prayers.sp under a key holding today's date, so every
 * day starts from zero; a tap adds one up to the item's count and a long press resets it.
 */
package com.elsalix.app;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Morning / evening adhkar. Tap an item's counter button to count recitations. */
public class AzkarPage {

    final MainActivity activity;
    FrameLayout root;
    ScrollView scrollView;
    LinearLayout list;
    /**
     * pills[0] is morning and pills[1] evening, matching the section numbers select takes.
     */
    TextView[] pills = new TextView[2];
    /**
     * Parsed azkar.json, or null when reading or parsing fails; select then shows only an error
     * line.
     */
    JSONObject data;
    /**
     * Stays -1 until select runs for the first time.
     */
    int section = -1;

    AzkarPage(MainActivity activity) {
        this.activity = activity;
        root = new FrameLayout(activity);
        try {
            InputStream in = activity.getAssets().open("azkar.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
            in.close();
            data = new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) { data = null; }

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(activity.dp(16), activity.dp(24), activity.dp(16), 0);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        col.addView(activity.tv("الأذكار", 30, Ui.GOLD_LIGHT, Ui.amiriBold),
                activity.lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 0, 0, 12));

        LinearLayout pillRow = new LinearLayout(activity);
        String[] labels = {"الصباح", "المساء"};
        for (int i = 0; i < 2; i++) {
            final int idx = i;
            TextView p = activity.tv(labels[i], 22, Ui.MUTED, Ui.tajBold);
            p.setGravity(Gravity.CENTER);
            p.setIncludeFontPadding(true);
            p.setSingleLine(true);
            p.setOnClickListener(v -> select(idx));
            pills[i] = p;
            pillRow.addView(p, activity.lpm(0, activity.dp(54),
                    i == 0 ? 0 : 8, 0, 0, 0));
            ((LinearLayout.LayoutParams) p.getLayoutParams()).weight = 1;
        }
        col.addView(pillRow, activity.lpm(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));

        scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, 0, activity.dp(16));
        scrollView.addView(list);
        // Height 0 with weight 1 lets the list fill the space left below the title and tabs.
        col.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Once set, later calls keep whichever tab the user last chose.
     */
    boolean loadedUi = false;

    void refreshIfNeeded() {
        if (loadedUi) return;
        loadedUi = true;
        // Open on the section that's relevant now.
        select(LocalTime.now(Prayers.ZONE).getHour() < 15 ? 0 : 1);
    }

    String key(int section, int idx) {
        // The date part changes each day, so tallies from earlier days are never read again and
        // each day's counts start at zero.
        return "az_" + LocalDate.now(Prayers.ZONE) + "_" + section + "_" + idx;
    }

    void select(int which) {
        section = which;
        for (int i = 0; i < 2; i++) {
            boolean active = i == which;
            pills[i].setBackground(null);
            pills[i].setTextColor(active ? Ui.GOLD_LIGHT : Ui.MUTED);
            pills[i].setBackground(activity.box(active ? Ui.HILITE : Ui.PILL,
                    active ? Ui.GOLD : Ui.BORDER, 27));
        }
        // Cards are rebuilt from scratch, and each re-reads its stored tally, so switching tabs
        // shows current counts.
        list.removeAllViews();
        if (data == null) {
            list.addView(activity.tv("تعذّر تحميل الأذكار", 16, Ui.WARN, Ui.taj));
            return;
        }
        // A missing key or malformed entry throws and ends the build, keeping the cards already
        // added.
        try {
            list.addView(activity.tv(
                    data.getString(which == 0 ? "morning_chapter" : "evening_chapter"),
                    22, Ui.GOLD, Ui.amiriBold),
                    activity.lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 6, 0, 12));
            JSONArray arr = data.getJSONArray(which == 0 ? "morning" : "evening");
            for (int i = 0; i < arr.length(); i++) {
                list.addView(card(which, i, arr.getJSONObject(i)),
                        activity.lpm(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 12));
            }
            TextView src = activity.tv(data.getString("source"), 11, Ui.DIM, Ui.taj);
            src.setGravity(Gravity.CENTER);
            list.addView(src, activity.lpm(MATCH_PARENT, WRAP_CONTENT, 8, 4, 8, 0));
        } catch (Exception ignored) {}
        scrollView.scrollTo(0, 0);
    }

    /**
     * Throws if the entry lacks "count", "text" or "ref", which stops select's loop.
     */
    View card(final int section, final int idx, JSONObject z) throws Exception {
        final int total = z.getInt("count");
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(14));

        TextView text = activity.tv(z.getString("text"), 22, Ui.CREAM, Ui.amiri);
        text.setLineSpacing(0, 1.7f);
        card.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView ref = activity.tv(z.getString("ref"), 12, Ui.MUTED, Ui.taj);
        ref.setLineSpacing(0, 1.3f);
        card.addView(ref, activity.lpm(MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0));

        // Single button doubles as the tally display and the tap target.
        final TextView btn = activity.tv("", 16, Ui.GOLD, Ui.tajBold);
        btn.setGravity(Gravity.CENTER);

        // Reads the stored tally each time it runs and redraws the button; shared by the first
        // draw, taps and long presses.
        final Runnable render = new Runnable() { public void run() {
            int done = Prayers.sp(activity).getInt(key(section, idx), 0);
            boolean fin = done >= total;
            // With total 3 and done 1 the label reads remaining 2 of 3 in Arabic digits; an item
            // with total 1 shows a tap prompt until done, and any done at or above total shows the
            // finished label.
            btn.setText(fin ? "تم ✓" :
                    total == 1 ? "اضغط عند القراءة" :
                            "المتبقي " + QuranData.arabicDigits(total - done)
                                    + " من " + QuranData.arabicDigits(total));
            btn.setTextColor(fin ? Ui.DIM : Ui.GOLD);
            btn.setBackground(activity.box(fin ? Ui.PILL : Ui.HILITE,
                    fin ? Ui.BORDER : Ui.GOLD, 16));
        }};
        render.run();
        btn.setOnClickListener(v -> {
            int done = Prayers.sp(activity).getInt(key(section, idx), 0);
            // Taps stop adding once the tally reaches total, so tapping never stores more than the
            // item's count.
            if (done < total)
                Prayers.sp(activity).edit().putInt(key(section, idx), done + 1).apply();
            render.run();
        });
        btn.setOnLongClickListener(v -> {
            // Removing the key resets the tally to 0, the default read by render.
            Prayers.sp(activity).edit().remove(key(section, idx)).apply();
            render.run();
            return true;
        });
        card.addView(btn, activity.lpm(MATCH_PARENT, activity.dp(46), 0, 12, 0, 0));

        card.setBackground(activity.box(Ui.PILL, Ui.BORDER, 20));
        return card;
    }
}
