/*
 * Lays out content supplied by a subclass into columns and pages, then renders each page as a
 * picture for printing. renderPages turns the option values and the paper size into a rotation
 * choice, a content rectangle, a column count and a font scale, then calls layoutColumns, which
 * hands an anonymous ContentSink to the subclass's buildContent. Each sink call places texts,
 * lines, rectangles and bitmaps, measured in points, into the current PageContent. These calls
 * share a column x and a cursor y that move down the column, across columns and onto new pages.
 * The consumer then asks for pages by index: renderPage scales a page's picture onto the sheet,
 * and rasterizeTile cuts bitmaps out of that sheet on demand.
 */
package print.layout;

import kotlin.Pair;
import kotlin.Unit;

import app.printing.PreviewSource;
import app.printing.UnitConverter;

import kotlin.collections.CollectionsKt;

import options.MediaCapabilities;
import options.ResolutionOption;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.text.StringsKt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply only buildContent; option handling, layout and rendering all happen here.
 * Positions held in PageContent are in points and become pixels only when a picture is recorded.
 */
public abstract class PageLayout extends BasePrintDocument {
    /**
     * Offers three font sizes. renderPages maps them to scales of 0.5, 0.7 and 1.0, and the sink
     * multiplies every size, gap and offset it uses by that scale, including the column gap.
     */
    private final OptionSetting fontSizeSetting = new OptionSetting("font_size", new String[]{"font_size_small", "font_size_normal", "font_size_large"}, "font_size_normal");

    /**
     * auto never rotates. portrait or landscape rotate the page only when the paper's own shape
     * disagrees with the choice and the paper height is fixed.
     */
    private final OptionSetting orientationSetting = new OptionSetting("orientation", new String[]{"orientation_auto", "orientation_portrait", "orientation_landscape"}, "orientation_auto");

    /**
     * renderPages turns the chosen value into points with OptionSetting.Companion.marginPoints and
     * adds it on all four sides of the content area.
     */
    private final OptionSetting marginSetting = new OptionSetting("margin", new String[]{"margin_zero", "margin_quarter", "margin_third", "margin_half"}, "margin_zero");

    /**
     * renderPages maps columns_1 through columns_5 to the column counts 1 through 5.
     */
    private final OptionSetting columnsSetting = new OptionSetting("columns", new String[]{"columns_1", "columns_2", "columns_3", "columns_4", "columns_5"}, "columns_1");

    /**
     * Chooses whether the content rectangle starts at the paper edges or inside the paper's own
     * margins; renderPages swaps those margins round when the page is rotated.
     */
    private final OptionSetting contentAreaSetting = new OptionSetting("content_area", new String[]{"content_area_paper_fully", "content_area_paper_content_area"}, "content_area_paper_fully");
    /**
     * getOptions returns this list, in this order.
     */
    private final List settings = CollectionsKt.listOf(fontSizeSetting, orientationSetting, marginSetting, columnsSetting, contentAreaSetting);

    public PageLayout(String source) {
        super(source);
    }

    /**
     * Holds the items placed on one page, in points relative to the top-left of the content area,
     * until renderPicture records them.
     */
    private static final class PageContent {
        /**
         * Destination rectangle for a bitmap. The whole bitmap is stretched into it, so the
         * caller's choice of edges decides whether the aspect ratio is kept.
         */
        public static final class BitmapItem {
            private final int left;
            private final int top;
            private final int right;
            private final int bottom;
            private final Bitmap bitmap;

            public BitmapItem(int left, int top, int right, int bottom, Bitmap bitmap) {
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
                this.bitmap = bitmap;
            }

            public final Bitmap getBitmap() {
                return this.bitmap;
            }

            public final int getBottom() {
                return this.bottom;
            }

            public final int getLeft() {
                return this.left;
            }

            public final int getRight() {
                return this.right;
            }

            public final int getTop() {
                return this.top;
            }
        }

        /**
         * A straight line with a stroke width, all in points. addText uses it as the horizontal
         * separator under each text block.
         */
        public static final class LineItem {
            private final int x1;
            private final int y1;
            private final int x2;
            private final int y2;
            private final int strokeWidth;

            public LineItem(int x1, int y1, int x2, int y2, int strokeWidth) {
                this.x1 = x1;
                this.y1 = y1;
                this.x2 = x2;
                this.y2 = y2;
                this.strokeWidth = strokeWidth;
            }

            public final int getX1() {
                return this.x1;
            }

            public final int getY1() {
                return this.y1;
            }

            public final int getX2() {
                return this.x2;
            }

            public final int getY2() {
                return this.y2;
            }

            public final int getStrokeWidth() {
                return this.strokeWidth;
            }
        }

        /**
         * A filled rectangle in points; its color int is passed straight to Paint.setColor.
         */
        public static final class RectItem {
            private final int left;
            private final int top;
            private final int right;
            private final int bottom;
            private final int color;

            public RectItem(int left, int top, int right, int bottom, int color) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
                this.color = color;
            }

            public final int getBottom() {
                return this.bottom;
            }

            public final int getColor() {
                return this.color;
            }

            public final int getLeft() {
                return this.left;
            }

            public final int getRight() {
                return this.right;
            }

            public final int getTop() {
                return this.top;
            }
        }

        /**
         * One line of text. y is the baseline given to Canvas.drawText, not the top of the line,
         * which is why every caller adds textSize to the line's top.
         */
        public static final class TextItem {
            private final String text;
            private final int textSize;
            private final int textStyle;
            private final int x;
            private final int y;

            public TextItem(String text, int textSize, int textStyle, int x, int y) {
                Intrinsics.checkNotNullParameter(text, "text");
                this.text = text;
                this.textSize = textSize;
                this.textStyle = textStyle;
                this.x = x;
                this.y = y;
            }

            public final int getTextSize() {
                return this.textSize;
            }

            public final int getTextStyle() {
                return this.textStyle;
            }

            public final String getText() {
                return this.text;
            }

            public final int getX() {
                return this.x;
            }

            public final int getY() {
                return this.y;
            }
        }

        /**
         * The sink in layoutColumns fills these four lists and renderPicture reads them. The
         * getters return the lists themselves, so additions go straight into the page.
         */
        private final List texts = new ArrayList();
        private final List lines = new ArrayList();
        private final List rects = new ArrayList();
        private final List bitmaps = new ArrayList();

        public PageContent() {
        }

        public final List getBitmaps() {
            return this.bitmaps;
        }

        public final List getLines() {
            return this.lines;
        }

        public final List getRects() {
            return this.rects;
        }

        public final List getTexts() {
            return this.texts;
        }

        /**
         * Records the page into a Picture of width by height points at dpi, converting each
         * coordinate with UnitConverter.pointsToPixels. Items are drawn grouped by kind: texts
         * first, then lines, rectangles and bitmaps. Where they overlap, a later kind covers an
         * earlier one, whatever order the sink added them in.
         */
        public final Picture renderPicture(int width, int height, int dpi) {
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(UnitConverter.pointsToPixels(width, dpi), UnitConverter.pointsToPixels(height, dpi));
            Intrinsics.checkNotNullExpressionValue(canvas, "beginRecording(...)");
            // One paint is shared by all texts. Size and typeface are set again for each item
            // because they vary from item to item.
            Paint textPaint = BasePrintDocument.Companion.createPaint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(-16777216);
            Iterator it = this.texts.iterator();
            while (it.hasNext()) {
                TextItem textItem = (TextItem) it.next();
                // textSize is in points like the positions, so it is converted with the same dpi.
                textPaint.setTextSize(UnitConverter.pointsToPixels(textItem.getTextSize(), dpi));
                textPaint.setTypeface(Typeface.defaultFromStyle(textItem.getTextStyle()));
                canvas.drawText(textItem.getText(), UnitConverter.pointsToPixels(textItem.getX(), dpi), UnitConverter.pointsToPixels(textItem.getY(), dpi), textPaint);
            }
            for (LineItem lineItem : (List<LineItem>) this.lines) {
                float x1 = UnitConverter.pointsToPixels(lineItem.getX1(), dpi);
                float y1 = UnitConverter.pointsToPixels(lineItem.getY1(), dpi);
                float x2 = UnitConverter.pointsToPixels(lineItem.getX2(), dpi);
                float y2 = UnitConverter.pointsToPixels(lineItem.getY2(), dpi);
                // Each line gets a fresh paint, which carries that line's own stroke width.
                Paint linePaint = BasePrintDocument.Companion.createPaint();
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(-16777216);
                linePaint.setStrokeWidth(UnitConverter.pointsToPixels(lineItem.getStrokeWidth(), dpi));
                Unit unit = Unit.INSTANCE;
                canvas.drawLine(x1, y1, x2, y2, linePaint);
            }
            for (RectItem rectItem : (List<RectItem>) this.rects) {
                float left = UnitConverter.pointsToPixels(rectItem.getLeft(), dpi);
                float top = UnitConverter.pointsToPixels(rectItem.getTop(), dpi);
                float right = UnitConverter.pointsToPixels(rectItem.getRight(), dpi);
                float bottom = UnitConverter.pointsToPixels(rectItem.getBottom(), dpi);
                Paint rectPaint = BasePrintDocument.Companion.createPaint();
                rectPaint.setStyle(Paint.Style.FILL);
                rectPaint.setColor(rectItem.getColor());
                Unit unit2 = Unit.INSTANCE;
                canvas.drawRect(left, top, right, bottom, rectPaint);
            }
            for (BitmapItem bitmapItem : (List<BitmapItem>) this.bitmaps) {
                // The source rectangle covers the whole bitmap, so it is stretched to the
                // converted destination rectangle.
                canvas.drawBitmap(bitmapItem.getBitmap(), new Rect(0, 0, bitmapItem.getBitmap().getWidth(), bitmapItem.getBitmap().getHeight()), new RectF(UnitConverter.pointsToPixels(bitmapItem.getLeft(), dpi), UnitConverter.pointsToPixels(bitmapItem.getTop(), dpi), UnitConverter.pointsToPixels(bitmapItem.getRight(), dpi), UnitConverter.pointsToPixels(bitmapItem.getBottom(), dpi)), (Paint) null);
            }
            // The recording is ended here so renderPage can draw this picture into the sheet.
            picture.endRecording();
            return picture;
        }
    }

    /**
     * Callback passed to buildContent. Each call appends content at the current column position,
     * below what came before, and advances the cursor. Sizes come in unscaled; the implementation
     * in layoutColumns multiplies them by the font scale.
     */
    protected interface ContentSink {

        abstract class DefaultImpls {
            /**
             * Static helper for calls that omit indent. A non-null marker is rejected with
             * UnsupportedOperationException.
             */
            public static void addIndentedText$default(ContentSink contentSink, String text, int size, int style, int indent, int mask, Object marker) {
                if (marker != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: drawText");
                }
                // Bit 8 of mask stands for the fourth argument, indent; when it is set, indent
                // defaults to 0.
                if ((mask & 8) != 0) {
                    indent = 0;
                }
                contentSink.addIndentedText(text, size, style, indent);
            }
        }

        /**
         * Expects Bitmap elements; they are laid in rows of one shared height.
         */
        void addBitmaps(List bitmaps);

        /**
         * Expects Number elements, each read as a color int.
         */
        void addColorRects(List rectColors);

        void addIndentedText(String text, int size, int style, int indent);

        /**
         * bitmap may be null: the image's space is still reserved, but nothing is drawn in it.
         */
        void addImageWithCaption(Bitmap bitmap, int imageWidth, int imageMaxHeight, String text, int textSize, int textStyle);

        void addSpace(int size);

        void addText(String text, int size, int style);

        void addTextBlock(int rectColor, int rectWidth, int rectHeight, String text, int textSize, int textStyle);
    }

    protected final OptionSetting getColumnsSetting() {
        return this.columnsSetting;
    }

    protected final OptionSetting getContentAreaSetting() {
        return this.contentAreaSetting;
    }

    protected final OptionSetting getFontSizeSetting() {
        return this.fontSizeSetting;
    }

    public final OptionSetting getMarginSetting() {
        return this.marginSetting;
    }

    /**
     * Returns the same object as getMarginSetting.
     */
    public final OptionSetting getMarginOption() {
        return this.marginSetting;
    }

    protected final OptionSetting getOrientationSetting() {
        return this.orientationSetting;
    }

    /**
     * Returns the stored list itself, so every caller sees the same setting objects.
     */
    @Override
    public List getOptions() {
        return this.settings;
    }

    /**
     * Runs buildContent against a sink that places items into columnCount columns of width
     * columnWidth, columnGap apart. It starts a new PageContent once the columns of a page are
     * used up. Returns the finished pages and the final cursor y; renderPages uses that y as the
     * content height when contentMaxHeight is -1, meaning unlimited.
     */
    private final Pair layoutColumns(final int contentWidth, final int contentMaxHeight, int columnCount, final float fontScale) {
        final int columnGap = (int) (20 * fontScale);
        // For contentWidth 500, three columns and scale 0.7, columnGap is (int) 14.0 = 14 and
        // columnWidth is (500 - 2 * 14) / 3 = 157, with the remainder dropped.
        final int columnWidth = (contentWidth - ((columnCount - 1) * columnGap)) / columnCount;
        final List pages = new ArrayList();
        // The page, column x and cursor y live in Ref holders so the anonymous sink can change
        // them. Every sink method shares this state, and it is read again after buildContent
        // returns.
        final Ref.ObjectRef currentPage = new Ref.ObjectRef();
        currentPage.element = new PageContent();
        final Ref.IntRef columnX = new Ref.IntRef();
        final Ref.IntRef cursorY = new Ref.IntRef();
        buildContent(new ContentSink() {

            // Moves to the next column, or to a new page, when the item does not fit below the cursor.
            private final void startColumnIfNeeded(int itemHeight) {
                // With a limit of -1 this never fires, so all content stays in one column on one
                // page. In the example above, the next x values are 171, 342 and then 513, which
                // is at least 500, so x returns to 0 and a new page starts. The check runs only
                // once, so an item taller than a whole column is still placed at the top of the
                // next one.
                if (contentMaxHeight != -1 && cursorY.element + itemHeight > contentMaxHeight) {
                    cursorY.element = 0;
                    int nextX = columnX.element + columnGap + columnWidth;
                    columnX.element = nextX;
                    if (nextX >= contentWidth) {
                        columnX.element = 0;
                        // A page is stored only when the layout leaves it; the last page is added
                        // after buildContent returns.
                        pages.add(currentPage.element);
                        currentPage.element = new PageContent();
                    }
                }
            }

            // Splits the text into lines no wider than maxWidth; words that are too wide are broken by character.
            private final List wrapText(String text, int textSize, int textStyle, int maxWidth) {
                // Text is measured at textSize in the same units as maxWidth, so the two widths
                // can be compared directly.
                Paint paint = BasePrintDocument.Companion.createPaint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(-16777216);
                paint.setTextSize(textSize);
                paint.setTypeface(Typeface.defaultFromStyle(textStyle));
                List wrapped = new ArrayList();
                // Each newline-separated paragraph is wrapped on its own. An empty paragraph is
                // kept as an empty line, so blank lines survive.
                for (String paragraph : (List<String>) StringsKt.split(text, new String[]{"\n"}, false, 0)) {
                    if (paragraph.length() > 0) {
                        String line = "";
                        // Words are split on single spaces, so runs of spaces give empty words,
                        // and each empty word still adds one space to the line.
                        for (String word : (List<String>) StringsKt.split(paragraph, new String[]{" "}, false, 0)) {
                            String prefix = line.length() > 0 ? line + " " : line;
                            // Three cases: the word fits on the current line; it fits only on a
                            // line of its own; or it is wider than maxWidth and must be broken by
                            // character.
                            if (paint.measureText(prefix + word) <= maxWidth) {
                                line = prefix + word;
                            } else if (paint.measureText(word) <= maxWidth) {
                                wrapped.add(prefix);
                                line = word;
                            } else {
                                // If maxWidth holds five characters and the line is empty, the
                                // word abcdefghijkl is emitted as abcde and fghij, and kl stays
                                // open as the current line for the next word. When prefix is not
                                // empty, characters are appended to it first.
                                String rest = word;
                                String current = prefix;
                                while (rest.length() > 0) {
                                    // Adds one character at a time while it still fits. A line
                                    // takes its first character even when that alone is wider
                                    // than maxWidth, so every pass consumes some of the word.
                                    while (rest.length() > 0 && (current.length() == 0 || paint.measureText(current + StringsKt.first(rest)) <= maxWidth)) {
                                        current = current + StringsKt.first(rest);
                                        rest = StringsKt.drop(rest, 1);
                                    }
                                    // A line is emitted only while characters remain, so the last
                                    // piece stays open for the words that follow.
                                    if (rest.length() > 0) {
                                        wrapped.add(current);
                                        current = "";
                                    }
                                }
                                line = current;
                            }
                        }
                        // Text still pending when the paragraph ends becomes its final line.
                        if (line.length() > 0) {
                            wrapped.add(line);
                        }
                    } else {
                        wrapped.add(paragraph);
                    }
                }
                return wrapped;
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addText(String text, int size, int style) {
                Intrinsics.checkNotNullParameter(text, "text");
                // Before wrapping, CRLF becomes LF and tabs become single spaces. With size 20 at
                // scale 0.7, textSize is 14 and lineSpacing is 2, so three wrapped lines give a
                // textHeight of (14 + 2) * 2 + 14 = 46. With separatorGap 3 and separatorWidth 1,
                // blockHeight is 50.
                int textSize = (int) (size * fontScale);
                List wrapped = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), textSize, style, columnWidth);
                int lineSpacing = (int) (3 * fontScale);
                int textHeight = ((textSize + lineSpacing) * (wrapped.size() - 1)) + textSize;
                int separatorGap = (int) (5 * fontScale);
                int separatorWidth = (int) (2 * fontScale);
                int blockHeight = textHeight + separatorGap + separatorWidth;
                // The whole block, separator included, moves to the next column as one unit and is
                // never split.
                startColumnIfNeeded(blockHeight);
                Iterator it = wrapped.iterator();
                int index = 0;
                // Each baseline sits textSize below its line's top, which is cursorY plus one line
                // step for every earlier line.
                while (it.hasNext()) {
                    ((PageContent) currentPage.element).getTexts().add(new PageContent.TextItem((String) it.next(), textSize, style, columnX.element, cursorY.element + ((textSize + lineSpacing) * index) + textSize));
                    index++;
                }
                // The separator line is centred on its own stroke width below the gap after the
                // text; in the example it lies at cursorY + 49.
                int separatorY = cursorY.element + textHeight + separatorGap + separatorWidth / 2;
                int left = columnX.element;
                ((PageContent) currentPage.element).getLines().add(new PageContent.LineItem(left, separatorY, left + columnWidth, separatorY, separatorWidth));
                // The cursor ends below the separator, where the next item starts.
                cursorY.element += blockHeight;
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addBitmaps(List bitmaps) {
                Intrinsics.checkNotNullParameter(bitmaps, "bitmaps");
                // Every bitmap is scaled to one row height, 112 points at scale 0.7, keeping its
                // aspect ratio: a 400 by 300 bitmap becomes 400 * 112 / 300 = 149 wide after
                // integer division.
                int rowHeight = (int) (160 * fontScale);
                int gap = (int) (5 * fontScale);
                startColumnIfNeeded(rowHeight);
                int rowX = 0;
                for (Bitmap bitmap : (List<Bitmap>) bitmaps) {
                    int width = (bitmap.getWidth() * rowHeight) / bitmap.getHeight();
                    // A bitmap that would overrun the column starts a new row, one row height plus
                    // the gap lower, and that row may in turn move to a new column.
                    if (rowX + width > columnWidth) {
                        cursorY.element += rowHeight + gap;
                        startColumnIfNeeded(rowHeight);
                        rowX = 0;
                    }
                    ((PageContent) currentPage.element).getBitmaps().add(new PageContent.BitmapItem(columnX.element + rowX, cursorY.element, columnX.element + rowX + width, cursorY.element + rowHeight, bitmap));
                    rowX += width + gap;
                }
                // The cursor moves past the last row only if something was placed on it, and the
                // trailing gap is not added.
                if (rowX > 0) {
                    cursorY.element += rowHeight;
                }
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addIndentedText(String text, int size, int style, int indent) {
                Intrinsics.checkNotNullParameter(text, "text");
                int textSize = (int) (size * fontScale);
                // The wrap width shrinks by the indent. Each line is checked and placed on its
                // own, so indented text can split across columns between lines.
                int indentWidth = (int) (indent * fontScale);
                for (String line : (List<String>) wrapText(text, textSize, style, columnWidth - indentWidth)) {
                    startColumnIfNeeded(textSize);
                    ((PageContent) currentPage.element).getTexts().add(new PageContent.TextItem(line, textSize, style, columnX.element + indentWidth, cursorY.element + textSize));
                    cursorY.element += textSize;
                    // After each line, including the last, comes a scaled gap of 3 from addSpace;
                    // addSpace skips the gap at the top of a column and near its end.
                    addSpace(3);
                }
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addTextBlock(int rectColor, int rectWidth, int rectHeight, String text, int textSize, int textStyle) {
                Intrinsics.checkNotNullParameter(text, "text");
                int scaledRectWidth = (int) (rectWidth * fontScale);
                int scaledRectHeight = (int) (rectHeight * fontScale);
                int scaledTextSize = (int) (textSize * fontScale);
                // The text starts 8 scaled points to the right of the rectangle and wraps to the
                // rest of the column width.
                int textX = scaledRectWidth + ((int) (8 * fontScale));
                int textWidth = columnWidth - textX;
                List wrapped = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), scaledTextSize, textStyle, textWidth);
                int lineSpacing = (int) (3 * fontScale);
                int size = wrapped.size();
                boolean rectTaller = scaledRectHeight > scaledTextSize;
                int lineStep = scaledTextSize + lineSpacing;
                int textHeight = ((size - 1) * lineStep) + scaledTextSize;
                // Whichever of the two is taller starts at the block top; the other is offset to
                // centre on the first text line. At scale 1, a 24-high rectangle with 12-point
                // text gives textOffset 12 - 6 = 6 and rectOffset 0, and for one line blockHeight
                // is max(24, 18) = 24. An 8-high rectangle with 20-point text gives rectOffset 10
                // - 4 = 6 and blockHeight max(14, 20) = 20.
                int textOffset = rectTaller ? (scaledRectHeight / 2) - (scaledTextSize / 2) : 0;
                int rectOffset = rectTaller ? 0 : (scaledTextSize / 2) - (scaledRectHeight / 2);
                int blockHeight = Math.max(rectOffset + scaledRectHeight, textHeight + textOffset);
                // The rectangle and all its text lines are kept together in one column.
                startColumnIfNeeded(blockHeight);
                ((PageContent) currentPage.element).getRects().add(new PageContent.RectItem(columnX.element, cursorY.element + rectOffset, columnX.element + scaledRectWidth, cursorY.element + rectOffset + scaledRectHeight, rectColor));
                int index = 0;
                for (String line : (List<String>) wrapped) {
                    int lineTop = cursorY.element + textOffset + (lineStep * index);
                    ((PageContent) currentPage.element).getTexts().add(new PageContent.TextItem(line, scaledTextSize, textStyle, columnX.element + textX, lineTop + scaledTextSize));
                    index++;
                }
                cursorY.element += blockHeight;
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addImageWithCaption(Bitmap bitmap, int imageWidth, int imageMaxHeight, String text, int textSize, int textStyle) {
                int textOffset;
                Intrinsics.checkNotNullParameter(text, "text");
                int scaledImageWidth = (int) (imageWidth * fontScale);
                int scaledImageHeight = (int) (imageMaxHeight * fontScale);
                int scaledTextSize = (int) (textSize * fontScale);
                // Same arrangement and offsets as addTextBlock, with an image in place of the
                // rectangle. The bitmap is stretched to the scaled imageWidth by imageMaxHeight
                // box rather than fitted to its own aspect ratio.
                int textX = scaledImageWidth + ((int) (8 * fontScale));
                int textWidth = columnWidth - textX;
                List wrapped = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), scaledTextSize, textStyle, textWidth);
                int lineSpacing = (int) (3 * fontScale);
                int size = wrapped.size();
                boolean imageTaller = scaledImageHeight > scaledTextSize;
                int lineStep = scaledTextSize + lineSpacing;
                int textHeight = ((size - 1) * lineStep) + scaledTextSize;
                if (imageTaller) {
                    textOffset = (scaledImageHeight / 2) - (scaledTextSize / 2);
                } else {
                    textOffset = 0;
                }
                int imageOffset = imageTaller ? 0 : (scaledTextSize / 2) - (scaledImageHeight / 2);
                int blockHeight = Math.max(imageOffset + scaledImageHeight, textHeight + textOffset);
                startColumnIfNeeded(blockHeight);
                // With a null bitmap only the caption is drawn, but blockHeight still includes the
                // image's height.
                if (bitmap != null) {
                    ((PageContent) currentPage.element).getBitmaps().add(new PageContent.BitmapItem(columnX.element, cursorY.element + imageOffset, columnX.element + scaledImageWidth, cursorY.element + imageOffset + scaledImageHeight, bitmap));
                }
                int index = 0;
                for (String line : (List<String>) wrapped) {
                    int lineTop = cursorY.element + textOffset + (lineStep * index);
                    ((PageContent) currentPage.element).getTexts().add(new PageContent.TextItem(line, scaledTextSize, textStyle, columnX.element + textX, lineTop + scaledTextSize));
                    index++;
                }
                cursorY.element += blockHeight;
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addSpace(int size) {
                int y = cursorY.element;
                // No space is added at the top of a column. Space that would reach
                // contentMaxHeight is dropped rather than starting a new column; with no height
                // limit it always applies. At scale 0.7, size 3 adds (int) 2.1 = 2 points.
                if (y > 0) {
                    int space = (int) (size * fontScale);
                    if (contentMaxHeight == -1 || y + space < contentMaxHeight) {
                        cursorY.element += space;
                    }
                }
            }

            @Override // print.layout.PageLayout.ContentSink
            public void addColorRects(List rectColors) {
                Intrinsics.checkNotNullParameter(rectColors, "rectColors");
                // Swatches of 36 by 24 scaled points are laid in rows 2 scaled points apart and
                // wrap like addBitmaps. At scale 1 a 157-wide column holds four per row, because a
                // fifth would end at 4 * 38 + 36 = 188.
                int rectWidth = (int) (36 * fontScale);
                int rectHeight = (int) (24 * fontScale);
                int gap = (int) (2 * fontScale);
                startColumnIfNeeded(rectHeight);
                int rowX = 0;
                for (Number number : (List<Number>) rectColors) {
                    // Colors are read through Number.intValue, so any boxed numeric type works.
                    int color = number.intValue();
                    if (rowX + rectWidth > columnWidth) {
                        cursorY.element += rectHeight + gap;
                        startColumnIfNeeded(rectHeight);
                        rowX = 0;
                    }
                    ((PageContent) currentPage.element).getRects().add(new PageContent.RectItem(columnX.element + rowX, cursorY.element, columnX.element + rowX + rectWidth, cursorY.element + rectHeight, color));
                    rowX += gap + rectWidth;
                }
                if (rowX > 0) {
                    cursorY.element += rectHeight;
                }
            }
        });
        // The last page is kept only if the column or cursor moved away from the start, so content
        // that placed nothing yields an empty list.
        if (columnX.element > 0 || cursorY.element > 0) {
            pages.add(currentPage.element);
        }
        // The pages are copied to a new list. The second value is the cursor y in the last column,
        // which is the total height when there is no limit.
        return new Pair(CollectionsKt.toList(pages), Integer.valueOf(cursorY.element));
    }

    // Places the page's content into a picture of the whole sheet and hands out tiles of it as bitmaps.
    private static final void renderPage(int pageWidthPx, int pageHeightPx, List pages, int contentWidth, int contentHeight, int dpi, int leftPx, int topPx, int contentWidthPx, int contentHeightPx, boolean rotated, int pageIndex, PreviewSource.ResultListener listener) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(pageWidthPx, pageHeightPx);
        Intrinsics.checkNotNullExpressionValue(canvas, "beginRecording(...)");
        // The content picture, recorded at a single dpi, is drawn into a content rectangle
        // computed with per-axis dpi, so each axis ends up at its own resolution on the sheet.
        canvas.drawPicture(((PageContent) pages.get(pageIndex)).renderPicture(contentWidth, contentHeight, dpi), new Rect(leftPx, topPx, contentWidthPx + leftPx, contentHeightPx + topPx));
        picture.endRecording();
        // No bitmap is made here. The listener receives the rotation flag and a function that
        // rasterizes any requested rectangle of this one recorded sheet, on demand.
        listener.onResult(rotated, (rectLeft, rectTop, rectRight, rectBottom) -> rasterizeTile(rotated, pageHeightPx, picture, rectLeft, rectTop, rectRight, rectBottom));
    }

    private static final Bitmap rasterizeTile(boolean rotated, int pageHeight, Picture picture, int l, int t, int r, int b) {
        // Makes a bitmap the size of the requested rectangle and draws the sheet into it, shifted
        // by the rectangle's corner. When rotated, the transforms combine so that sheet point (x,
        // y) lands at tile pixel (pageHeight - y - l, x - t); the rectangle is in paper
        // coordinates, where paper x runs opposite to sheet y. For example, with pageHeight 1000
        // and a tile whose l and t are 0, the sheet's bottom-left corner (0, 1000) lands at the
        // tile's origin.
        final Bitmap bitmap = Bitmap.createBitmap(r - l, b - t, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(rotated ? 90.0f : 0.0f);
        canvas.translate(0.0f, rotated ? -bitmap.getWidth() : 0.0f);
        // Fills the whole tile before drawing, so pixels the sheet does not paint get this fill
        // instead of the bitmap's starting contents.
        canvas.drawColor(-1);
        canvas.translate(-(rotated ? t : l), -(rotated ? pageHeight - r : t));
        canvas.drawPicture(picture);
        return bitmap;
    }

    @Override
    public void renderPages(MediaCapabilities.PaperSize paper, ResolutionOption.Resolution printout, final PreviewSource.RenderCallback renderPagesConsumer) {
        int columns;
        float fontScale;
        int leftArea;
        int topArea;
        int rightArea;
        int bottomArea;
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printout, "printout");
        Intrinsics.checkNotNullParameter(renderPagesConsumer, "renderPagesConsumer");
        boolean rotated = false;
        // A height of -1 means the paper has no fixed length.
        if (paper.height != -1) {
            // Each case confirms the hashed string with equals. Rotation is chosen only when the
            // orientation disagrees with the paper's shape, so portrait on paper that is already
            // taller than wide leaves rotated false.
            String orientation = this.orientationSetting.getValue();
            switch (orientation.hashCode()) {
                case -1546026710:
                    if (orientation.equals("orientation_portrait") && paper.width > paper.height) {
                        rotated = true;
                    }
                    break;
                case -383983860:
                    if (orientation.equals("orientation_landscape") && paper.height > paper.width) {
                        rotated = true;
                    }
                    break;
                case 1622590142:
                    orientation.equals("orientation_auto");
                    break;
            }
        }
        final boolean rotatedPage = rotated;
        // After rotation, the page width is the paper's height and the page height is the paper's
        // width.
        int pageWidth = rotated ? paper.height : paper.width;
        int pageHeight = rotated ? paper.width : paper.height;
        int margin = OptionSetting.Companion.marginPoints(this.marginSetting.getValue());
        String contentArea = this.contentAreaSetting.getValue();
        // With content_area_paper_content_area, each page edge takes the paper margin that lands
        // on it after a quarter turn: left from marginTop, top from marginRight, right from
        // marginBottom and bottom from marginLeft.
        if (Intrinsics.areEqual(contentArea, "content_area_paper_content_area")) {
            leftArea = rotated ? paper.marginTop : paper.marginLeft;
        } else {
            Intrinsics.areEqual(contentArea, "content_area_paper_fully");
            leftArea = 0;
        }
        int left = leftArea + margin;
        String contentArea2 = this.contentAreaSetting.getValue();
        if (Intrinsics.areEqual(contentArea2, "content_area_paper_content_area")) {
            topArea = rotated ? paper.marginRight : paper.marginTop;
        } else {
            Intrinsics.areEqual(contentArea2, "content_area_paper_fully");
            topArea = 0;
        }
        int top = topArea + margin;
        int widthAfterLeft = pageWidth - left;
        String contentArea3 = this.contentAreaSetting.getValue();
        if (Intrinsics.areEqual(contentArea3, "content_area_paper_content_area")) {
            rightArea = rotated ? paper.marginBottom : paper.marginRight;
        } else {
            Intrinsics.areEqual(contentArea3, "content_area_paper_fully");
            rightArea = 0;
        }
        // For a page 600 wide with paper margins of 20 on each side and a margin setting of 10,
        // left is 30 and contentWidth is 600 - 30 - 20 - 10 = 540.
        final int contentWidth = (widthAfterLeft - rightArea) - margin;
        String contentArea4 = this.contentAreaSetting.getValue();
        if (Intrinsics.areEqual(contentArea4, "content_area_paper_content_area")) {
            bottomArea = rotated ? paper.marginLeft : paper.marginBottom;
        } else {
            Intrinsics.areEqual(contentArea4, "content_area_paper_fully");
            bottomArea = 0;
        }
        int bottom = bottomArea + margin;
        // On paper with no fixed length the content height stays -1, so layoutColumns never moves
        // to a new column or page.
        int contentHeight = pageHeight != -1 ? (pageHeight - top) - bottom : -1;
        String columnsValue = this.columnsSetting.getValue();
        switch (columnsValue) {
            case "columns_1":
                columns = 1;
                break;
            case "columns_2":
                columns = 2;
                break;
            case "columns_3":
                columns = 3;
                break;
            case "columns_4":
                columns = 4;
                break;
            case "columns_5":
                columns = 5;
                break;
            default:
                columns = 0;
                break;
        }
        String fontSizeValue = this.fontSizeSetting.getValue();
        switch (fontSizeValue) {
            case "font_size_small":
                fontScale = 0.5f;
                break;
            case "font_size_normal":
                fontScale = 0.7f;
                break;
            case "font_size_large":
                fontScale = 1.0f;
                break;
            default:
                fontScale = 0.0f;
                break;
        }
        // Content is laid out once, in points, before any pixel size is known.
        Pair layout = layoutColumns(contentWidth, contentHeight, columns, fontScale);
        final List pages = (List) layout.getFirst();
        int usedHeight = ((Number) layout.getSecond()).intValue();
        // For paper with no fixed length, the height the single column used becomes the content
        // height. The page is that height plus the top and bottom margins, so the sheet fits the
        // content exactly.
        if (contentHeight == -1) {
            contentHeight = usedHeight;
        }
        if (pageHeight == -1) {
            pageHeight = contentHeight + top + bottom;
        }
        // The sheet's extent along the paper's own height, passed to the consumer.
        final int paperHeight = rotated ? pageWidth : pageHeight;
        // The content picture uses the larger dpi. The sheet uses each axis's own dpi, swapped
        // when rotated because page x then lies along paper y.
        final int dpi = Math.max(printout.horizontalDpi, printout.verticalDpi);
        final int widthDpi = rotated ? printout.verticalDpi : printout.horizontalDpi;
        final int heightDpi = rotated ? printout.horizontalDpi : printout.verticalDpi;
        final int pageWidthPx = UnitConverter.pointsToPixels(pageWidth, widthDpi);
        final int pageHeightPx = UnitConverter.pointsToPixels(pageHeight, heightDpi);
        final int leftPx = UnitConverter.pointsToPixels(left, widthDpi);
        final int topPx = UnitConverter.pointsToPixels(top, heightDpi);
        final int contentWidthPx = UnitConverter.pointsToPixels(contentWidth, widthDpi);
        final int contentHeightPx = UnitConverter.pointsToPixels(contentHeight, heightDpi);
        final int finalContentHeight = contentHeight;
        // The page count is passed twice. The lambda captures the computed geometry as finals, so
        // each later call renders only the page it is asked for.
        renderPagesConsumer.onRender(pages.size(), pages.size(), paperHeight, (pageIndex, listener) -> renderPage(pageWidthPx, pageHeightPx, pages, contentWidth, finalContentHeight, dpi, leftPx, topPx, contentWidthPx, contentHeightPx, rotatedPage, pageIndex, listener));
    }

    /**
     * Called once per renderPages, from layoutColumns. Items appear in the order the
     * implementation calls the sink, and each call is placed below the previous one.
     */
    protected abstract void buildContent(ContentSink sink);
}
