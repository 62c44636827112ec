/*
 * Checks the adhkar tab. Each test launches the app against the local calendar server and opens
 * tab 1. It then drives AzkarPage's section pills and counter cards, and reads the results back
 * from the list views and the shared preferences.
 */
package com.elsalix.app;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Before;
import org.junit.Test;

public class AzkarTest extends AppTest {
    AzkarPage z;

    @Before public void openAzkarTab() {
        MainActivity a = launch();
        a.tabs[1].performClick();
        z = a.azkarPage;
    }

    /**
     * Gives the text of the list child at this index. Child 0 is the section title, and in a
     * section of three cards child 4 is the source line.
     */
    String text(int child) { return ((TextView) z.list.getChildAt(child)).getText().toString(); }

    /**
     * Card number item sits at list child 1 + item, right after the title, and its third view is
     * the counter that taps and long presses act on.
     */
    TextView counter(int item) { return (TextView) ((ViewGroup) z.list.getChildAt(1 + item)).getChildAt(2); }

    @Test public void pillsShowEachSectionWithItsTitleCardsAndSource() {
        // The section opened first is expected to be the morning one before 15:00 in Prayers.ZONE
        // and the evening one from 15:00 on.
        assertEquals(LocalTime.now(Prayers.ZONE).getHour() < 15 ? 0 : 1, z.section);
        String[] titles = {"أذكار الصباح", "أذكار المساء"};
        for (int s : new int[]{1, 0}) {
            z.pills[s].performClick();
            assertEquals(titles[s], text(0));
            assertEquals(5, z.list.getChildCount());
            assertEquals("سُبْحَانَ اللَّهِ وَبِحَمْدِهِ",
                    ((TextView) ((ViewGroup) z.list.getChildAt(3)).getChildAt(0)).getText().toString());
            assertEquals("من كتاب حصن المسلم لسعيد بن علي بن وهف القحطاني", text(4));
        }
    }

    @Test public void tapsCountTodayUpToTheTotalAndLongPressResets() {
        z.pills[0].performClick();
        assertEquals("اضغط عند القراءة", counter(0).getText().toString());
        counter(0).performClick();
        assertEquals("تم ✓", counter(0).getText().toString());
        TextView b = counter(1);
        assertEquals("المتبقي ٣ من ٣", b.getText().toString());
        b.performClick();
        assertEquals("المتبقي ٢ من ٣", b.getText().toString());
        for (int i = 0; i < 4; i++) b.performClick();
        assertEquals("تم ✓", b.getText().toString());
        // One tap plus four more on a total of three still leaves 3 stored under key(0, 1), so the
        // stored count stops at the total.
        assertEquals(3, Prayers.sp(app).getInt(z.key(0, 1), 0));
        b.performLongClick();
        assertEquals("المتبقي ٣ من ٣", b.getText().toString());
        // The test expects a count of 100 stored under yesterday's date for item 2 to become that
        // card's total once the section is redrawn, with nothing of it counted today.
        Prayers.sp(app).edit().putInt("az_" + LocalDate.now(Prayers.ZONE).minusDays(1) + "_0_2", 100).apply();
        z.pills[0].performClick();
        assertEquals("المتبقي ١٠٠ من ١٠٠", counter(2).getText().toString());
    }
}
