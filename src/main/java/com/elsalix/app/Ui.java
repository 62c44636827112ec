/*
 * Provides the shared look of the app: an opaque warm colour palette, lazily loaded Arabic and
 * Latin typefaces, a helper for rounded stroke paints, and four custom views. IconView draws line
 * icons on a 24x24 grid, RingView draws a progress ring with centred text, SkylineView fills a
 * mosque silhouette, and BgView tiles a geometric motif. The views scale their fixed grids to the
 * view size or screen density in onDraw. RingView reads the shared typefaces when it is
 * constructed, so fonts must have run first.
 */
package com.elsalix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Styles partages + vues custom (palette, polices, icones, anneau, silhouette, fond). */
public class Ui {

    // ---------- Palette ----------
    public static final int BG = 0xFF1A0F0A;       // fond principal
    /**
     * Colours are ARGB ints with alpha FF, so each one is fully opaque until a paint lowers its
     * alpha.
     */
    public static final int CARD_TOP = 0xFF49331F; // degrade carte
    public static final int CARD_BOT = 0xFF1C100A;
    public static final int BORDER = 0xFF544025;   // bordures
    public static final int GOLD = 0xFFC8A357;
    public static final int GOLD_LIGHT = 0xFFE9D3A0;
    public static final int CREAM = 0xFFF7EFE3;
    public static final int MUTED = 0xFF938A80;
    public static final int DIM = 0xFF5D4D42;      // labels tres discrets
    public static final int DIVIDER = 0xFF312315;
    public static final int PILL = 0xFF2A1A12;     // fond pastille
    public static final int HILITE = 0xFF2A1D11;
    public static final int WARN = 0xFFE0805A;     // alerte
    public static final int TRACK = 0xFF3D2A1B;    // rail anneau

    /**
     * These stay null until fonts(c) runs, and they are shared by every view in the process.
     */
    static Typeface amiri, amiriBold, quran, taj, tajMed, tajBold;

    static void fonts(Context c) {
        // Only amiri is checked, so the asset loading runs once and later calls return at once.
        if (amiri != null) return;
        amiri = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Regular.ttf");
        amiriBold = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Bold.ttf");
        quran = Typeface.createFromAsset(c.getAssets(), "fonts/AmiriQuran-Regular.ttf");
        taj = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Regular.ttf");
        tajMed = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Medium.ttf");
        tajBold = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Bold.ttf");
    }

    /**
     * The width is used exactly as given, in the units of the canvas it is drawn on, so it can be
     * set later in grid or dp units; round caps and joins soften line ends and corners.
     */
    static Paint stroke(int color, float dp) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(dp);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    // ---------- Icones lineaires 24x24 ----------
    public static class IconView extends View {
        /**
         * These codes select a case in onDraw; any other value leaves the path empty and draws
         * nothing.
         */
        public static final int BELL = 0, SUN = 1, HOME = 2, CLOCK = 3,
                BOOK = 4, GEAR = 5, PIN = 6;

        Paint p = stroke(MUTED, 0);
        int type;

        public IconView(Context c, int type, int color) {
            super(c);
            this.type = type;
            // The colour is set after stroke(MUTED, 0), so MUTED is only a placeholder.
            p.setColor(color);
        }

        public void setColor(int c) {
            p.setColor(c);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // One grid unit in pixels. For a 96x48 view, s is 2, and the icon is moved right by
            // (96 - 48) / 2 = 24 so that it is centred.
            float s = Math.min(getWidth(), getHeight()) / 24f;
            p.setStrokeWidth(1.7f * s);
            canvas.save();
            canvas.translate((getWidth() - 24 * s) / 2f,
                    (getHeight() - 24 * s) / 2f);
            canvas.scale(s, s);
            // After the scale, 1.7 grid units draw as 1.7 * s pixels, so lines thicken with the
            // icon.
            p.setStrokeWidth(1.7f);
            Path path = new Path();
            switch (type) {
                case BELL:
                    path.moveTo(5, 19); path.lineTo(5, 14);
                    // The half-ellipse starts at its left point (5,14) and sweeps over the top
                    // (12,5) to (19,14), which gives the bell dome.
                    path.arcTo(new RectF(5, 5, 19, 23), 180, 180);
                    path.lineTo(19, 19); path.close();
                    path.moveTo(12, 5); path.lineTo(12, 3);
                    path.moveTo(3, 19); path.lineTo(21, 19);
                    break;
                case SUN:
                    // Circles are drawn straight onto the canvas, while the lines collected in
                    // path are drawn afterwards with the same paint.
                    canvas.drawCircle(12, 12, 4, p);
                    // Eight rays at 45 degree steps run from radius 7 to 9.5, which leaves a gap
                    // around the radius-4 disc.
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        float cx = (float) Math.cos(a), cy = (float) Math.sin(a);
                        path.moveTo(12 + 7 * cx, 12 + 7 * cy);
                        path.lineTo(12 + 9.5f * cx, 12 + 9.5f * cy);
                    }
                    break;
                case HOME:
                    path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
                    path.moveTo(5.5f, 9.5f); path.lineTo(5.5f, 21);
                    path.lineTo(18.5f, 21); path.lineTo(18.5f, 9.5f);
                    path.moveTo(10, 21); path.lineTo(10, 14);
                    path.lineTo(14, 14); path.lineTo(14, 21);
                    break;
                case CLOCK:
                    canvas.drawCircle(12, 12, 9, p);
                    path.moveTo(12, 7); path.lineTo(12, 12); path.lineTo(16, 14);
                    break;
                case BOOK:
                    path.addRoundRect(new RectF(5, 3, 19, 21), 2, 2,
                            Path.Direction.CW);
                    path.moveTo(9, 8); path.lineTo(15, 8);
                    path.moveTo(9, 12); path.lineTo(15, 12);
                    break;
                case GEAR:
                    canvas.drawCircle(12, 12, 3.2f, p);
                    canvas.drawCircle(12, 12, 7, p);
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        float cx = (float) Math.cos(a), cy = (float) Math.sin(a);
                        path.moveTo(12 + 7 * cx, 12 + 7 * cy);
                        path.lineTo(12 + 10 * cx, 12 + 10 * cy);
                    }
                    break;
                case PIN:
                    path.moveTo(12, 21);
                    path.cubicTo(5, 14, 5, 10, 5, 9);
                    // The top half of the 14x14 oval joins the two curves into a teardrop that
                    // points down to (12,21).
                    path.arcTo(new RectF(5, 3, 19, 17), 180, 180);
                    path.cubicTo(19, 10, 19, 14, 12, 21);
                    canvas.drawCircle(12, 9.5f, 2.5f, p);
                    break;
            }
            canvas.drawPath(path, p);
            canvas.restore();
        }
    }

    // ---------- Anneau de progression ----------
    public static class RingView extends View {
        Paint track = stroke(TRACK, 0);
        Paint arc = stroke(GOLD, 0);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * onDraw reads frac, time and sub; assigning them does not trigger a redraw, so callers
         * must invalidate the view.
         */
        public float frac = 0f;
        public String time = "--:--:--";
        public String sub = "";

        public RingView(Context c) {
            super(c);
            tp.setColor(CREAM);
            tp.setTextAlign(Paint.Align.CENTER);
            // The typefaces are captured here, so fonts(c) must be called before any RingView is
            // built.
            tp.setTypeface(tajBold);
            sp.setColor(MUTED);
            sp.setTextAlign(Paint.Align.CENTER);
            sp.setTypeface(taj);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = getResources().getDisplayMetrics().density;
            float sw = 9 * dp;
            track.setStrokeWidth(sw);
            arc.setStrokeWidth(sw);
            float size = Math.min(getWidth(), getHeight());
            // The square is centred and inset by the stroke width. For a 300x200 view at density
            // 2, sw is 18 and r is (68,18)-(232,182).
            RectF r = new RectF(
                    (getWidth() - size) / 2f + sw, (getHeight() - size) / 2f + sw,
                    (getWidth() + size) / 2f - sw, (getHeight() + size) / 2f - sw);
            canvas.drawArc(r, 0, 360, false, track);
            // Clamping keeps a small visible sliver at zero (0.02 of 360 degrees, or 7.2) and caps
            // the arc at one full turn.
            float f = Math.max(0.02f, Math.min(1f, frac));
            // The arc starts at -90, the top, and runs clockwise. frac 0.5 sweeps 180 degrees down
            // to the bottom.
            canvas.drawArc(r, -90, 360 * f, false, arc);

            tp.setTextSize(34 * dp);
            sp.setTextSize(14 * dp);
            // The time baseline sits 6dp below the centre, and the subtitle sits 34dp below it,
            // under the time.
            canvas.drawText(time, getWidth() / 2f,
                    getHeight() / 2f + 6 * dp, tp);
            canvas.drawText(sub, getWidth() / 2f,
                    getHeight() / 2f + 34 * dp, sp);
        }
    }

    // ---------- Silhouette de mosquee (minarets + domes) ----------
    public static class SkylineView extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();

        public SkylineView(Context c) {
            super(c);
            p.setColor(0xFF120A06);
            // setAlpha comes after setColor because setColor replaces the alpha with that of the
            // colour.
            p.setAlpha(92);
            // Silhouette sur une grille de 400 x 96 (x en /400)
            minaret(0, 66, 30, 10, 20, 40, 5);           // minaret gauche
            // The path is built once here and only rescaled later, so it does not depend on the
            // view size.
            dome(40, 78, 100, 30);                       // dome gauche bas
            minaret(110, 72, 134, 118, 126, 52, 4);      // minaret gauche-centre
            dome(146, 84, 198, 26);                      // dome centre
            dome(212, 70, 304, 46);                      // dome principal
            minaret(318, 74, 348, 328, 338, 48, 5);      // minaret droit
            dome(354, 80, 400, 23);                      // dome droit bas
        }

        /** Dome : base rectangulaire surmontee d'une demi-coupole. */
        void dome(float a, float b, float c, float rise) {
            // The dome is a filled rectangle from b down to the bottom edge at 96, capped by the
            // top half of a circle of radius rise centred on its top edge. For dome(212,70,304,46)
            // the cap is centred at x 258 and reaches y 24.
            float mid = (a + c) / 2f;
            path.addRect(a, b, c, 96, Path.Direction.CW);
            path.addArc(new RectF(mid - rise, b - rise, mid + rise, b + rise),
                    180, 180);
        }

        /** Minaret : tour, galerie, puis sommet arrondi. */
        void minaret(float l, float top, float r, float gl, float gr,
                     float galTop, float finial) {
            // The tower runs to the bottom edge, the gallery sits on top of it between gl and gr,
            // and a flattened half-oval of height finial crowns the gallery.
            path.addRect(l, top, r, 96, Path.Direction.CW);          // tour
            path.addRect(gl, galTop, gr, top, Path.Direction.CW);    // galerie
            path.addArc(new RectF(gl, galTop - finial,
                    gr, galTop + finial), 180, 180);                 // boule
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // The two scales are independent, so the silhouette stretches to any aspect ratio.
            canvas.scale(getWidth() / 400f, getHeight() / 96f);
            canvas.drawPath(path, p);
            canvas.restore();
        }
    }

    // ---------- Fond a motif geometrique en tuiles ----------
    public static class BgView extends View {
        Paint p;

        public BgView(Context c) {
            super(c);
            p = stroke(0xFFD8B464, 1f);
            // Same order as above: the low alpha must follow the colour set inside stroke().
            p.setAlpha(26);
            setLayerType(LAYER_TYPE_NONE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(BG);
            float dp = getResources().getDisplayMetrics().density;
            // Each tile is 120 grid units drawn at 120dp. At density 3 on a 1080x1920 view, the
            // cell is 360px and the loops cover 4 columns by 7 rows.
            float cell = 120 * dp;
            p.setStrokeWidth(1 * dp);
            Path star = new Path();
            Path inner = new Path();
            star.moveTo(60, 6); star.lineTo(84, 30);
            star.lineTo(84, 60); star.lineTo(60, 84);
            star.lineTo(36, 60); star.lineTo(36, 30); star.close();
            inner.moveTo(60, 24); inner.lineTo(72, 36);
            inner.lineTo(72, 60); inner.lineTo(60, 72);
            inner.lineTo(48, 60); inner.lineTo(48, 36); inner.close();

            // The bounds run one cell past the view size so that partly visible tiles still cover
            // the right and bottom edges.
            for (float y = 0; y < getHeight() + cell; y += cell) {
                for (float x = 0; x < getWidth() + cell; x += cell) {
                    canvas.save();
                    canvas.translate(x, y);
                    // The translation is in pixels and the scale comes after it, so the 0-120
                    // motif fills exactly one cell, and a stroke width of 1 becomes 1dp.
                    canvas.scale(dp, dp);
                    p.setStrokeWidth(1f);
                    canvas.drawPath(star, p);
                    canvas.drawPath(inner, p);
                    canvas.drawCircle(60, 60, 46, p);
                    // cercles aux coins de la tuile
                    canvas.drawCircle(0, 0, 30, p);
                    canvas.drawCircle(120, 0, 30, p);
                    canvas.drawCircle(0, 120, 30, p);
                    canvas.drawCircle(120, 120, 30, p);
                    canvas.restore();
                }
            }
        }
    }
}
