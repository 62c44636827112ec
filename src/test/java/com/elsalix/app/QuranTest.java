/*
 * Exercises the Quran tab: the list of 114 suras and its search filter, the reader with its
 * basmala, verse markers and text-size button, the resume card and the credit link. Tests run in
 * native graphics mode. Each one launches the app and opens tab 2 first.
 */
package com.elsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuranTest extends AppTest {
    MainActivity a;
    QuranPage q;

    @Before public void openQuranTab() {
        a = launch();
        a.tabs[2].performClick();
        q = a.quranPage;
    }

    /**
     * The tests read q.shown straight after this call, so filtering must happen as the text
     * changes.
     */
    void search(String s) { q.search.setText(s); }

    /**
     * The reader scroll's column. Its first child is a separate basmala view for sura 2, and the
     * body itself for suras 1 and 9.
     */
    ViewGroup column() { return (ViewGroup) q.readerScroll.getChildAt(0); }

    @Test public void listsAllSurasWithTypeAndAyaCount() {
        assertEquals(114, q.lv.getAdapter().getCount());
        ViewGroup row = (ViewGroup) q.lv.getAdapter().getView(1, null, q.lv);
        assertNotNull(find(row, "٢"));
        assertNotNull(find(row, "البقرة"));
        assertNotNull(find(row, "مدنية · ٢٨٦ آية"));
        assertNotNull(find((ViewGroup) q.lv.getAdapter().getView(0, null, q.lv), "مكية · ٧ آية"));
    }

    /**
     * Matching is loose. بقره finds البقرة without the article and with ه for ة, الانعام finds
     * sura 6 without the hamza, a digit string matches the sura number, and a blank query shows
     * all 114.
     */
    @Test public void searchMatchesLooseNamesAndNumbers() {
        search("البقرة");
        assertEquals(Arrays.asList(2), q.shown);
        search("بقره");
        assertEquals(Arrays.asList(2), q.shown);
        search("الانعام");
        assertEquals(Arrays.asList(6), q.shown);
        search("18");
        assertEquals(Arrays.asList(18), q.shown);
        search(" ");
        assertEquals(114, q.shown.size());
    }

    @Test public void readerShowsBasmalaMarkersAndKeepsTheTextSize() {
        // Position 1 with id 2 opens sura 2.
        q.lv.performItemClick(null, 1, 2);
        assertTrue(q.readerOpen());
        assertEquals(QuranData.bismillah, ((TextView) column().getChildAt(0)).getText().toString());
        String body = q.body.getText().toString();
        assertEquals(286, body.split("\ufd3f").length - 1);
        assertTrue(body.contains("\ufd3f٢٨٦\ufd3e"));
        assertFalse(body.startsWith(QuranData.bismillah));
        float mid = q.body.getTextSize();
        ((ViewGroup) ((ViewGroup) q.reader).getChildAt(0)).getChildAt(4).performClick();
        // The fifth view in the reader's top bar scales the text by 32/26. The size is expected to
        // hold after reopening suras 1 and 9, where the body is the column's first child.
        assertEquals(mid * 32 / 26, q.body.getTextSize(), 0.01);
        for (int s : new int[]{1, 9}) {
            a.onBackPressed();
            assertFalse(q.readerOpen());
            search(String.valueOf(s));
            q.lv.performItemClick(null, 0, s);
            assertSame(q.body, column().getChildAt(0));
            assertEquals(mid * 32 / 26, q.body.getTextSize(), 0.01);
        }
    }

    @Test public void resumeCardReopensWhereReadingStopped() {
        q.openSurah(2, 101);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.onBackPressed();
        // Verse 101 from openSurah shows as ١٠٢ on the card, so verses are counted from 0
        // internally and from 1 on screen.
        assertEquals("متابعة القراءة: سورة البقرة · آية ١٠٢", q.resume.getText().toString());
        q.resume.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, q.curSurah);
        assertEquals(101, q.currentVerse());
    }

    @Test public void creditOpensTheTextsSite() {
        TextView credit = (TextView) q.listPage.getChildAt(q.listPage.getChildCount() - 1);
        credit.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://tanzil.net", i.getDataString());
    }
}
