/*
 * Loads sura metadata and the full verse text from two bundled assets into static tables. load()
 * returns at once after a successful run and must finish before the arrays and verses are read;
 * ok() reports whether it did. After reading, it removes a leading basmala from aya 1 of most
 * suras, using loose() to compare the first word. arabicDigits() renders numbers with Arabic-Indic
 * digits.
 */
package com.elsalix.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class QuranData {
    /**
     * Indexed by sura number 1 to 114; slot 0 stays unused.
     */
    public static String[] names = new String[115];
    public static String[] types = new String[115];
    public static int[] ayas = new int[115];
    public static ArrayList<ArrayList<String>> verses = new ArrayList<>();
    public static String bismillah = "";
    static boolean loaded = false;

    static String[] words(String s) { return s.split(" "); }

    /**
     * Synchronized so that concurrent callers cannot fill the tables at the same time.
     */
    public static synchronized void load(Context ctx) {
        if (loaded) return;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(ctx.getAssets().open("suras.tsv"), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // Each suras.tsv line is number|name|aya count|type.
                String[] p = line.split("\\|");
                int n = Integer.parseInt(p[0]);
                names[n] = p[1]; ayas[n] = Integer.parseInt(p[2]); types[n] = p[3];
            }
            r.close();

            // Slot 0 is padding so verses.get(s) uses the sura number; ayas must appear in order,
            // since they are appended. Lists left by a load that failed midway are dropped first.
            verses.clear();
            for (int i = 0; i <= 114; i++) verses.add(new ArrayList<String>());

            r = new BufferedReader(new InputStreamReader(ctx.getAssets().open("quran.txt"), "UTF-8"));
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The limit of 3 keeps any '|' inside the verse text.
                String[] p = line.split("\\|", 3);
                int s = Integer.parseInt(p[0]), a = Integer.parseInt(p[1]);
                String t = p[2];
                // The basmala pattern is taken from sura 1, aya 1.
                if (s == 1 && a == 1) { bismillah = t; }
                verses.get(s).add(t);
            }
            r.close();

            // Strip a leading basmala from aya 1 of every sura after the first, except sura 9.
            String[] bw = words(bismillah);
            for (int s = 2; s <= 114; s++) {
                if (s == 9) continue;
                String[] aw = words(verses.get(s).get(0));
                // An aya no longer than the basmala is kept whole, so stripping never leaves it
                // empty.
                if (aw.length <= bw.length) continue;
                boolean same = true;
                for (int i = 0; i < bw.length; i++) {
                    String a = aw[i], b = bw[i];
                    // Only the first word is compared after loose() normalization; every later
                    // word must match exactly.
                    if (i == 0) { if (!loose(a).equals(loose(b))) same = false; }
                    else if (!a.equals(b)) same = false;
                }
                if (same) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = bw.length; i < aw.length; i++) {
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(aw[i]);
                    }
                    verses.get(s).set(0, sb.toString());
                }
            }
            // Set only after every step succeeds. Any exception leaves it false, so a later load()
            // retries.
            loaded = true;
        } catch (Exception e) { loaded = false; }
    }

    public static boolean ok() { return loaded; }

    public static String arabicDigits(int n) {
        StringBuilder sb = new StringBuilder();
        // Maps each decimal digit to the Arabic-Indic digit at the same offset from U+0660, so 25
        // gives ٢٥.
        for (char c : String.valueOf(n).toCharArray()) sb.append((char)('\u0660' + (c - '0')));
        return sb.toString();
    }

    public static String loose(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Drops the combining marks in this range, then superscript alef and tatweel.
            if (c>=0x064B && c<=0x065F) continue;
            if (c==0x0670 || c==0x0640) continue;
            if (c=='أ'||c=='إ'||c=='آ'||c=='ٱ') c='ا';
            if (c=='ى') c='ي';
            if (c=='ة') c='ه';
            sb.append(c);
        }
        String s2 = sb.toString().trim();
        // A leading ال is removed when the string is longer than three characters: ٱلرَّحْمَٰنِ
        // becomes الرحمن and then رحمن.
        if (s2.startsWith("ال") && s2.length()>3) s2 = s2.substring(2);
        return s2;
    }
}
