/*
 * Builds the Quran screen as a FrameLayout holding a surah list page, with a reader view laid over
 * it while a surah is open. Typing in the search box calls filter, which refills the shown list of
 * surah numbers that the ListView adapter reads. openSurah builds the reader, stores the surah and
 * starting verse in preferences under "q_s" and "q_v", and scrolls to that verse once laid out.
 * closeReader saves the current verse, detaches the reader and can call refresh, which redraws the
 * resume button and the salawat label. The reader, body and readerScroll fields are non-null only
 * between openSurah and closeReader.
 */
package com.elsalix.app;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// ─── Quran page: surah list + reader + resume ───
public class QuranPage {
    /**
     * Owning activity; it supplies view factories, dp conversion and the preferences every
     * position read and write goes through.
     */
    final MainActivity m;
    FrameLayout root;
    LinearLayout listPage;
    ListView lv;
    TextView resume, salValue;
    /**
     * Surah numbers (1 to 114, ascending) matching the current search; the adapter's count, items
     * and ids all come from it, so each change must be followed by notifyDataSetChanged.
     */
    ArrayList<Integer> shown = new ArrayList<>();
    EditText search;
    // reader state
    View reader; TextView body; ScrollView readerScroll; int[] verseStart; int curSurah = 0;
    /**
     * Reader text sizes passed to setTextSize (sp), indexed by the "q_size" preference; the
     * default index 1 gives 26.
     */
    static final float[] SIZES = {20, 26, 32};

    QuranPage(MainActivity act) {
        m = act;
        root = new FrameLayout(act);
        listPage = new LinearLayout(act);
        listPage.setOrientation(LinearLayout.VERTICAL);
        listPage.setPadding(act.dp(16), act.dp(24), act.dp(16), 0);
        root.addView(listPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        listPage.addView(act.tv("القرآن", 30, Ui.GOLD_LIGHT, Ui.amiriBold),
                act.lpm(WRAP_CONTENT, WRAP_CONTENT, 6, 0, 0, 12));

        resume = act.tv("", 16, Ui.CREAM, Ui.tajMed);
        resume.setGravity(Gravity.CENTER_VERTICAL);
        resume.setPadding(act.dp(18), 0, act.dp(18), 0);
        resume.setBackground(act.box(Ui.HILITE, Ui.GOLD, 18));
        // A saved surah of 0 means nothing has been read yet, so the tap does nothing.
        resume.setOnClickListener(vv -> {
            int s = Prayers.sp(act).getInt("q_s", 0);
            if (s > 0) openSurah(s, Prayers.sp(act).getInt("q_v", 0));
        });
        listPage.addView(resume, act.lpm(MATCH_PARENT, act.dp(56), 0, 0, 0, 10));

        LinearLayout salRow = new LinearLayout(act);
        salRow.setGravity(Gravity.CENTER_VERTICAL);
        salRow.setPadding(act.dp(18), 0, act.dp(18), 0);
        salRow.setBackground(act.box(Ui.PILL, Ui.BORDER, 18));
        salRow.addView(act.tv("تذكير الصلاة على النبي ﷺ", 16, Ui.CREAM, Ui.tajMed),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        salValue = act.tv("", 15, Ui.GOLD_LIGHT, Ui.taj);
        salRow.addView(salValue);
        salRow.setOnClickListener(vv -> act.pickSalawat());
        listPage.addView(salRow, act.lpm(MATCH_PARENT, act.dp(56), 0, 0, 0, 10));

        search = new EditText(act);
        search.setHint("ابحث عن سورة"); search.setHintTextColor(Ui.DIM);
        search.setTextColor(Ui.CREAM); search.setTypeface(Ui.taj); search.setTextSize(16);
        search.setSingleLine(true);
        search.setBackground(act.box(Ui.PILL, Ui.BORDER, 18));
        search.setPadding(act.dp(18), 0, act.dp(18), 0);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Filtering runs on every keystroke, so the list always reflects the box's full
            // current text.
            public void onTextChanged(CharSequence s, int a, int b, int c) { filter(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        listPage.addView(search, act.lpm(MATCH_PARENT, act.dp(48), 0, 0, 0, 8));

        lv = new ListView(act);
        lv.setDivider(null); lv.setSelector(android.R.color.transparent);
        lv.setVerticalScrollBarEnabled(false);
        lv.setAdapter(new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int p) { return shown.get(p); }
            public long getItemId(int p) { return shown.get(p); }
            // The recycled view cv is ignored and a fresh row is built on every call.
            public View getView(int p, View cv, ViewGroup parent) { return row(shown.get(p)); }
        });
        // The position is mapped through shown so a filtered list opens the surah actually
        // displayed, starting at verse index 0.
        lv.setOnItemClickListener((p, v2, pos, id) -> openSurah(shown.get(pos), 0));
        // Zero height with weight 1 lets the list take whatever space the rows above and the
        // credit line leave.
        listPage.addView(lv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        TextView credit = act.tv("نص القرآن: مشروع تنزيل (tanzil.net) · رخصة CC BY 3.0 · النص كما هو دون تغيير", 11, Ui.DIM, Ui.taj);
        credit.setGravity(Gravity.CENTER); credit.setPadding(0, act.dp(8), 0, act.dp(8));
        // If no app can open the link, the exception is swallowed and the tap does nothing.
        credit.setOnClickListener(vv -> { try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tanzil.net"))); } catch (Exception ignored) {} });
        listPage.addView(credit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Builds one list row: the surah number in a gold ring, its name, and its Meccan or Medinan
     * label with the verse count; the QuranData arrays are indexed by surah number.
     */
    View row(int s) {
        LinearLayout r = new LinearLayout(m);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(m.dp(8), m.dp(10), m.dp(8), m.dp(10));
        TextView num = m.tv(QuranData.arabicDigits(s), 14, Ui.GOLD, Ui.tajBold);
        num.setGravity(Gravity.CENTER);
        GradientDrawableHelper.ring(num, m, Ui.GOLD);
        r.addView(num, new LinearLayout.LayoutParams(m.dp(40), m.dp(40)));
        LinearLayout info = new LinearLayout(m);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(m.tv(QuranData.names[s], 22, Ui.CREAM, Ui.amiriBold));
        // Any type value other than exactly "Meccan" is labelled Medinan.
        String kind = "Meccan".equals(QuranData.types[s]) ? "مكية" : "مدنية";
        info.addView(m.tv(kind + " · " + QuranData.arabicDigits(QuranData.ayas[s]) + " آية", 12, Ui.MUTED, Ui.taj), m.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, 2, 0, 0));
        // The weight is set afterwards through the params addView stored, letting the info column
        // fill the width beside the 40dp number.
        r.addView(info, m.lpm(0, WRAP_CONTENT, 14, 0, 0, 0));
        ((LinearLayout.LayoutParams) info.getLayoutParams()).weight = 1;
        return r;
    }

    /**
     * Keeps a surah when the loosened query is empty, when its loosened name contains the loosened
     * query, or when the raw trimmed query equals its number exactly; so " 2 " matches surah 2 by
     * number but not 12 or 20.
     */
    void filter(String q) {
        QuranData.load(m); shown.clear();
        String norm = QuranData.loose(q);
        for (int s = 1; s <= 114; s++)
            if (norm.isEmpty() || QuranData.loose(QuranData.names[s]).contains(norm) || String.valueOf(s).equals(q.trim()))
                shown.add(s);
        ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Refills the list only if empty, then shows the resume button from the saved position; it is
     * hidden when nothing is saved or the data is not usable.
     */
    void refresh() {
        QuranData.load(m);
        // The list is filled from the search box only while it is empty, so later refreshes keep
        // whatever filter is active, one that matches nothing included.
        if (shown.isEmpty()) filter(search.getText().toString());
        int s = Prayers.sp(m).getInt("q_s", 0), v = Prayers.sp(m).getInt("q_v", 0);
        if (s > 0 && QuranData.ok()) {
            // The stored verse index is 0-based, so a saved q_v of 4 is shown as verse 5.
            resume.setText("متابعة القراءة: سورة " + QuranData.names[s] + " · آية " + QuranData.arabicDigits(v + 1));
            resume.setVisibility(View.VISIBLE);
        } else resume.setVisibility(View.GONE);
        salValue.setText(m.salLabel());
    }

    // ── reader ──
    void openSurah(int s, int fromVerse) {
        // Without usable data nothing opens; closing any open reader first keeps a single reader
        // attached and saves the previous surah's position, without refreshing the hidden list.
        if (!QuranData.ok()) return;
        closeReader(false);
        curSurah = s;
        int sizeIdx = Prayers.sp(m).getInt("q_size", 1);

        LinearLayout read = new LinearLayout(m);
        read.setOrientation(LinearLayout.VERTICAL);
        read.setBackgroundColor(Ui.BG);
        // Being clickable, the reader consumes taps so they do not reach the list page underneath
        // in the FrameLayout.
        read.setClickable(true);

        // toolbar
        LinearLayout bar = new LinearLayout(m);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(m.dp(16), m.dp(16), m.dp(16), m.dp(8));
        TextView back = m.tv("› رجوع", 16, Ui.GOLD, Ui.tajMed);
        back.setPadding(0, m.dp(8), m.dp(12), m.dp(8));
        back.setOnClickListener(vv -> closeReader(true));
        bar.addView(back);
        TextView title = m.tv("سورة " + QuranData.names[s], 24, Ui.GOLD_LIGHT, Ui.amiriBold);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView[] sizes = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            // The three size buttons are drawn at 12, 16 and 20, with the one matching the saved
            // index in gold.
            sizes[i] = m.tv("أ", 12 + i * 4, i == sizeIdx ? Ui.GOLD : Ui.DIM, Ui.amiriBold);
            sizes[i].setGravity(Gravity.CENTER);
            sizes[i].setPadding(m.dp(8), m.dp(4), m.dp(8), m.dp(4));
            sizes[i].setOnClickListener(vv -> {
                Prayers.sp(m).edit().putInt("q_size", idx).apply();
                for (int j = 0; j < 3; j++) sizes[j].setTextColor(j == idx ? Ui.GOLD : Ui.DIM);
                // The verse is read before resizing because the new size reflows every line,
                // leaving the old scroll offset over different text; scrollToVerse then restores
                // it from a posted task.
                int cur = currentVerse(); // remember position
                body.setTextSize(SIZES[idx]); // text-size swap
                scrollToVerse(cur);
            });
            bar.addView(sizes[i]);
        }
        read.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View div = new View(m); div.setBackgroundColor(Ui.DIVIDER);
        read.addView(div, new LinearLayout.LayoutParams(MATCH_PARENT, 1));

        readerScroll = new ScrollView(m);
        readerScroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(m);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(m.dp(20), m.dp(16), m.dp(20), m.dp(24));

        // Surahs 1 and 9 get no separate bismillah header.
        if (s != 1 && s != 9) {
            TextView bis = m.tv(QuranData.bismillah, 26, Ui.GOLD, Ui.quran);
            bis.setGravity(Gravity.CENTER);
            col.addView(bis, m.lpm(MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 14));
        }

        body = m.tv("", SIZES[sizeIdx], Ui.CREAM, Ui.quran);
        body.setLineSpacing(0, 1.9f);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setIncludeFontPadding(true);
        body.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);

        ArrayList<String> verses = QuranData.verses.get(s);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // verseStart[i] is the character offset in the body text where verse i begins; it is
        // ascending and is what currentVerse and scrollToVerse translate to and from layout lines.
        verseStart = new int[verses.size()];
        for (int i = 0; i < verses.size(); i++) {
            verseStart[i] = sb.length();
            sb.append(verses.get(i));
            // The end of the verse text is recorded so only the marker that follows is coloured.
            int a = sb.length();
            // ornamental verse-number marker + spaces
            sb.append(" ").append("\ufd3f").append(QuranData.arabicDigits(i + 1)).append("\ufd3e").append(" ");
            // The gold span covers the spaces, the ornate brackets and the digits, but none of the
            // verse text.
            sb.setSpan(new ForegroundColorSpan(Ui.GOLD), a, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        body.setText(sb);
        col.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView credit = m.tv("نص القرآن: مشروع تنزيل (tanzil.net) · رخصة CC BY 3.0", 11, Ui.DIM, Ui.taj);
        credit.setGravity(Gravity.CENTER);
        col.addView(credit, m.lpm(MATCH_PARENT, WRAP_CONTENT, 0, 20, 0, 0));

        readerScroll.addView(col);
        read.addView(readerScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        reader = read;
        root.addView(read, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The position is stored at once, so resume points here even if the reader is never closed
        // through closeReader.
        Prayers.sp(m).edit().putInt("q_s", curSurah).putInt("q_v", fromVerse).apply();
        // Posted because the body has no layout until the view tree has been measured and laid
        // out.
        readerScroll.post(() -> scrollToVerse(fromVerse));
    }

    /**
     * Converts the scroll offset into the body's own coordinates, finds the line at the top edge
     * and the last character on it, then picks the verse; it returns 0 when nothing is laid out.
     */
    int currentVerse() {
        if (body == null || body.getLayout() == null || verseStart == null) return 0;
        int scrollY = readerScroll.getScrollY() - body.getTop();
        int line = body.getLayout().getLineForVertical(Math.max(0, scrollY));
        // With verseStart {0, 40, 95} and a top line ending at offset 60, off is 59 and the verse
        // found is index 1.
        int off = body.getLayout().getLineEnd(line) - 1;
        int v = 0;
        // verseStart is ascending, so this keeps the last verse starting on or above the top
        // line, the one scrollToVerse brings back to that line. The loop stops at the first
        // verse that starts lower down.
        for (int i = 0; i < verseStart.length; i++) if (verseStart[i] <= off) v = i; else break;
        return v;
    }

    /**
     * Scrolls so the line holding verse v's first character sits at the top; an index past the
     * surah's last verse, for example a stale saved value, leaves the scroll unchanged.
     */
    void scrollToVerse(int v) {
        readerScroll.post(() -> {
            if (body.getLayout() == null || v >= verseStart.length) return;
            int line = body.getLayout().getLineForOffset(verseStart[v]);
            readerScroll.scrollTo(0, body.getTop() + body.getLayout().getLineTop(line));
        });
    }

    /**
     * Saves only while a reader is open for a real surah, storing the verse currently at the top.
     */
    void saveProgress() {
        if (reader != null && curSurah > 0)
            Prayers.sp(m).edit().putInt("q_s", curSurah).putInt("q_v", currentVerse()).apply();
    }

    boolean readerOpen() { return reader != null; }

    /**
     * Progress is saved before the fields are nulled, since currentVerse needs body, readerScroll
     * and verseStart.
     */
    void closeReader(boolean refresh) {
        if (reader == null) return;
        saveProgress();
        root.removeView(reader);
        reader = null; body = null; readerScroll = null;
        if (refresh) refresh();
    }
}
