/*
 * Lays out a list of images as a grid on printed pages and draws each page on demand, one pixel
 * tile at a time. renderPages reads the options and paper and works out the geometry in points:
 * the content box, the cell size, the content size and the page count. When the paper has no fixed
 * height, it takes the page height from the first image. It then hands the consumer a page
 * callback that runs renderPage. renderPage settles rotation for one page, converts the geometry
 * to device pixels and alignment offsets, and gives its listener a tile callback. That callback,
 * renderTile, draws the parts of the page's images that fall inside each requested clip.
 */
package print.layout;

import app.analytics.AnalyticsLogger;

import options.MediaCapabilities;

import options.ResolutionOption;

import app.printing.PreviewSource;

import app.printing.UnitConverter;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ImageGridLayout extends BasePrintDocument {
    /**
     * Images in print order; page p shows the entries from p times items-per-page up to the end of
     * the list.
     */
    private final List imageUris;
    private final ContentResolver contentResolver;
    /**
     * Read only for outWidth and outHeight after a decode; every decode through it overwrites
     * those fields, so they are read straight after each decodeStream call.
     */
    private final BitmapFactory.Options boundsOptions;
    /**
     * Options for the decodes whose bitmaps are actually drawn into tiles.
     */
    private final BitmapFactory.Options tileDecodeOptions;
    private final BasePrintDocument.OptionSetting itemsPerPageOption;
    private final BasePrintDocument.OptionSetting contentSizeOption;
    private final BasePrintDocument.OptionSetting orientationOption;
    private final BasePrintDocument.OptionSetting marginOption;
    private final BasePrintDocument.OptionSetting scaleTypeOption;
    private final BasePrintDocument.OptionSetting horizontalAlignOption;
    private final BasePrintDocument.OptionSetting verticalAlignOption;
    private final BasePrintDocument.OptionSetting colorModeOption;
    private final BasePrintDocument.OptionSetting contentAreaOption;
    private final String category;
    private final String title;
    private final List options;

    public ImageGridLayout(Context context, List imageUris, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(imageUris, "imageUris");
        Intrinsics.checkNotNullParameter(source, "source");
        this.imageUris = imageUris;
        this.contentResolver = context.getContentResolver();
        BasePrintDocument.Companion factory = BasePrintDocument.Companion;
        this.boundsOptions = factory.createBoundsOptions();
        this.tileDecodeOptions = factory.createTileOptions();
        // Each setting takes a key, its allowed values and a default; the grid for these counts
        // comes from tileLayout together with the paper size.
        this.itemsPerPageOption = new BasePrintDocument.OptionSetting("items_per_page", new String[]{"items_per_page_1", "items_per_page_2", "items_per_page_4", "items_per_page_6", "items_per_page_9", "items_per_page_16"}, "items_per_page_1");
        this.contentSizeOption = new BasePrintDocument.OptionSetting("content_size", new String[]{"content_size_original", "content_size_fit", "content_size_3_5", "content_size_4_6", "content_size_5_7", "content_size_8_10", "content_size_8_12", "content_size_11_14"}, "content_size_4_6");
        this.orientationOption = new BasePrintDocument.OptionSetting("orientation", new String[]{"orientation_auto", "orientation_portrait", "orientation_landscape"}, "orientation_auto");
        this.marginOption = new BasePrintDocument.OptionSetting("margin", new String[]{"margin_zero", "margin_quarter", "margin_third", "margin_half"}, "margin_zero");
        this.scaleTypeOption = new BasePrintDocument.OptionSetting("scale_type", new String[]{"scale_type_crop", "scale_type_inside"}, "scale_type_crop");
        this.horizontalAlignOption = new BasePrintDocument.OptionSetting("horizontal_align", new String[]{"horizontal_align_left", "horizontal_align_center", "horizontal_align_right"}, "horizontal_align_left");
        this.verticalAlignOption = new BasePrintDocument.OptionSetting("vertical_align", new String[]{"vertical_align_top", "vertical_align_center", "vertical_align_bottom"}, "vertical_align_top");
        this.colorModeOption = new BasePrintDocument.OptionSetting("color_mode", new String[]{"color_mode_color", "color_mode_grayscale"}, "color_mode_color");
        this.contentAreaOption = new BasePrintDocument.OptionSetting("content_area", new String[]{"content_area_paper_fully", "content_area_paper_content_area"}, "content_area_paper_fully");
        this.category = "gallery";
        this.title = "IMAGES";
        // The order here is the order getOptions returns; color mode and content area are only
        // reachable through this list or getContentInfo.
        this.options = CollectionsKt.listOf(new BasePrintDocument.OptionSetting[]{this.itemsPerPageOption, this.contentSizeOption, this.orientationOption, this.marginOption, this.scaleTypeOption, this.horizontalAlignOption, this.verticalAlignOption, this.colorModeOption, this.contentAreaOption});
    }

    /**
     * Runs once for each page index the consumer asks for. For example, with 4 items per page, 10
     * images and page 2, the range is 8 up to min(12, 10) = 10, so the page holds two images. The
     * rotate argument comes in true when cells are taller than wide.
     */
    private static final void renderPage(int itemsPerPage, ImageGridLayout layout, MediaCapabilities.PaperSize paper, boolean rotate, ResolutionOption.Resolution printout, int top, int right, int itemHeight, int itemWidth, int contentHeight, int contentWidth, int rows, int columns, int left, int pageWidth, Paint paint, int pageIndex, PreviewSource.ResultListener pageListener) {
        int firstIndex = pageIndex * itemsPerPage;
        int lastIndex = Math.min(firstIndex + itemsPerPage, layout.imageUris.size());
        boolean rotatePage;
        // A height of -1 marks paper without a fixed length; those pages are never rotated.
        if (paper.height != -1) {
            String orientation = layout.orientationOption.getValue();
            if (orientation.equals("orientation_auto")) {
                // Count portrait images on this page; flip the rotation when they are the majority
                int portraitCount = 0;
                for (int index = firstIndex; index < lastIndex; index++) {
                    try (InputStream input = layout.contentResolver.openInputStream((Uri) layout.imageUris.get(index))) {
                        BitmapFactory.decodeStream(input, null, layout.boundsOptions);
                        BitmapFactory.Options bounds = layout.boundsOptions;
                        if (bounds.outHeight > bounds.outWidth) {
                            portraitCount++;
                        }
                    } catch (SecurityException e) {
                        AnalyticsLogger.recordException(e);
                    } catch (IOException e) {
                        AnalyticsLogger.recordException(e);
                    } catch (IllegalStateException e) {
                        AnalyticsLogger.recordException(e);
                    }
                }
                // Ties count as a portrait majority: 2 of 4 gives 4 >= 4. With 3 images of which 2
                // are portrait, 4 >= 3 holds and the incoming flag flips. An image whose stream
                // fails is not counted as portrait.
                rotate = rotate != (portraitCount * 2 >= lastIndex - firstIndex);
            } else if (orientation.equals("orientation_portrait")) {
                // Portrait flips the incoming flag and landscape keeps it; any other value turns
                // rotation off.
                rotate = !rotate;
            } else if (!orientation.equals("orientation_landscape")) {
                rotate = false;
            }
            rotatePage = rotate;
        } else {
            rotatePage = false;
        }

        // Convert the grid geometry to device pixels; a rotated page swaps the axes
        int originX;
        int originY;
        int contentPixelHeight;
        int dpiX;
        int dpiY;
        int cellWidth;
        int cellHeight;
        int contentPixelWidth;
        int gridRows;
        int gridColumns;
        // On a rotated page the grid is laid out in the turned frame. The top margin becomes the x
        // origin and the paper width minus the right edge becomes the y origin. Item height and
        // width swap roles, rows and columns swap, and both axes use the vertical DPI.
        if (rotatePage) {
            dpiX = printout.verticalDpi;
            originX = UnitConverter.pointsToPixels(top, dpiX);
            originY = UnitConverter.pointsToPixels(paper.width - right, dpiX);
            cellWidth = UnitConverter.pointsToPixels(itemHeight, dpiX);
            cellHeight = UnitConverter.pointsToPixels(itemWidth, dpiX);
            contentPixelWidth = UnitConverter.pointsToPixels(contentHeight, dpiX);
            contentPixelHeight = UnitConverter.pointsToPixels(contentWidth, dpiX);
            dpiY = dpiX;
            gridRows = columns;
            gridColumns = rows;
        } else {
            dpiX = printout.horizontalDpi;
            dpiY = printout.verticalDpi;
            originX = UnitConverter.pointsToPixels(left, dpiX);
            originY = UnitConverter.pointsToPixels(top, dpiY);
            cellWidth = UnitConverter.pointsToPixels(itemWidth, dpiX);
            cellHeight = UnitConverter.pointsToPixels(itemHeight, dpiY);
            contentPixelWidth = UnitConverter.pointsToPixels(contentWidth, dpiX);
            contentPixelHeight = UnitConverter.pointsToPixels(contentHeight, dpiY);
            gridRows = rows;
            gridColumns = columns;
        }

        // Offsets place the content box inside its cell. For a 600 px cell and 400 px content,
        // center gives 100 and right gives 200. Content wider than the cell gives a negative
        // offset.
        String horizontalAlign = layout.horizontalAlignOption.getValue();
        int offsetX;
        if (horizontalAlign.equals("horizontal_align_right")) {
            offsetX = cellWidth - contentPixelWidth;
        } else if (horizontalAlign.equals("horizontal_align_center")) {
            offsetX = (cellWidth - contentPixelWidth) / 2;
        } else {
            offsetX = 0;
        }

        String verticalAlign = layout.verticalAlignOption.getValue();
        int offsetY;
        if (verticalAlign.equals("vertical_align_bottom")) {
            offsetY = cellHeight - contentPixelHeight;
        } else if (verticalAlign.equals("vertical_align_center")) {
            offsetY = (cellHeight - contentPixelHeight) / 2;
        } else {
            offsetY = 0;
        }

        // The tile callback captures the pixel geometry computed here, so each later tile request
        // only needs its clip rectangle.
        pageListener.onResult(rotatePage, (clipLeft, clipTop, clipRight, clipBottom) -> renderTile(rotatePage, pageWidth, gridRows, gridColumns, firstIndex, lastIndex, originX, cellWidth, offsetX, originY, cellHeight, offsetY, contentPixelWidth, contentPixelHeight, layout, dpiX, dpiY, paint, clipLeft, clipTop, clipRight, clipBottom));
    }

    /**
     * Returns a bitmap sized to the clip rectangle, in page pixels, holding every image cell that
     * overlaps it. Images are decoded again for each tile, so memory use per call is bounded by
     * the overlapping cells.
     */
    private static final Bitmap renderTile(boolean rotate, int pageWidth, int gridRows, int gridColumns, int firstIndex, int lastIndex, int originX, int cellWidth, int offsetX, int originY, int cellHeight, int offsetY, int contentWidth, int contentHeight, ImageGridLayout layout, int dpiX, int dpiY, Paint paint, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        Bitmap bitmap = Bitmap.createBitmap(clipRight - clipLeft, clipBottom - clipTop, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // -1 is opaque white in ARGB, so any area not covered by an image prints blank.
        canvas.drawColor(-1);
        // Visible part of the page in the grid's coordinate system
        int visibleRight;
        int visibleTop;
        int visibleBottom;
        int visibleLeft;
        // For rotated pages the canvas is turned 90 degrees and shifted by the bitmap width, so
        // drawing in the grid's frame lands inside the bitmap. The clip is mapped into that frame:
        // with pageWidth 1000 and clip x from 200 to 500, visibleTop is 500 and visibleBottom is
        // 800.
        if (rotate) {
            canvas.rotate(90.0F);
            canvas.translate(0.0F, -((float) bitmap.getWidth()));
            visibleRight = clipBottom;
            visibleTop = pageWidth - clipRight;
            visibleBottom = pageWidth - clipLeft;
            visibleLeft = clipTop;
        } else {
            visibleLeft = clipLeft;
            visibleTop = clipTop;
            visibleRight = clipRight;
            visibleBottom = clipBottom;
        }

        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridColumns; col++) {
                // Cells are filled row by row; slots past lastIndex on the last page stay blank.
                int index = firstIndex + row * gridColumns + col;
                if (index >= lastIndex) {
                    continue;
                }

                int x = originX + col * cellWidth + offsetX;
                int y = originY + row * cellHeight + offsetY;
                int right = x + contentWidth;
                int bottom = y + contentHeight;
                // Skips cells whose content box misses the visible area. Touching edges count as
                // overlap because the comparisons use <= and >=.
                if (!(y <= visibleBottom && bottom >= visibleTop && x <= visibleRight && right >= visibleLeft)) {
                    continue;
                }

                Bitmap image;
                // A failed open or decode is logged and the cell is left empty rather than failing
                // the whole tile.
                try (InputStream input = layout.contentResolver.openInputStream((Uri) layout.imageUris.get(index))) {
                    Bitmap src = BitmapFactory.decodeStream(input, null, layout.tileDecodeOptions);
                    if (src != null) {
                        Matrix matrix = new Matrix();
                        // In auto orientation an image is turned 90 degrees when its shape differs
                        // from the cell's. For example, a 3000x2000 image going into a cell 400
                        // wide and 600 tall is rotated.
                        matrix.postRotate(Intrinsics.areEqual(layout.orientationOption.getValue(), "orientation_auto") && (src.getHeight() > src.getWidth()) != (cellHeight > cellWidth) ? 90.0F : 0.0F);
                        image = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                    } else {
                        image = null;
                    }
                } catch (SecurityException e) {
                    AnalyticsLogger.recordException(e);
                    image = null;
                } catch (IOException e) {
                    AnalyticsLogger.recordException(e);
                    image = null;
                } catch (IllegalStateException e) {
                    AnalyticsLogger.recordException(e);
                    image = null;
                }

                if (image == null) {
                    continue;
                }

                double scaleY;
                double scaleX;
                // Original size treats image pixels as 96 per inch, so at 300 DPI each pixel spans
                // 3.125 device pixels.
                if (Intrinsics.areEqual(layout.contentSizeOption.getValue(), "content_size_original")) {
                    scaleY = dpiY / 96.0;
                    scaleX = dpiX / 96.0;
                } else {
                    // The fit scales fill the box width or the box height, and the DPI ratio
                    // converts each into the other axis so the aspect is kept in physical units.
                    // For a 600x400 box and a 1200x1200 image at equal DPI, the x fit is 0.5 and
                    // the y fit is 0.333. Inside takes the smaller, so the whole image shows; crop
                    // takes the larger, so the box is filled.
                    double fitScaleX = (double) (right - x) / image.getWidth();
                    double fitScaleXAsY = fitScaleX * dpiY / dpiX;
                    double fitScaleY = (double) (bottom - y) / image.getHeight();
                    double fitScaleYAsX = dpiX * fitScaleY / dpiY;
                    String scaleType = layout.scaleTypeOption.getValue();
                    if (Intrinsics.areEqual(scaleType, "scale_type_inside")) {
                        if (fitScaleX < fitScaleYAsX) {
                            scaleX = fitScaleX;
                            scaleY = fitScaleXAsY;
                        } else {
                            scaleX = fitScaleYAsX;
                            scaleY = fitScaleY;
                        }
                    } else if (Intrinsics.areEqual(scaleType, "scale_type_crop")) {
                        if (fitScaleX > fitScaleYAsX) {
                            scaleX = fitScaleX;
                            scaleY = fitScaleXAsY;
                        } else {
                            scaleX = fitScaleYAsX;
                            scaleY = fitScaleY;
                        }
                    } else {
                        scaleX = 0.0;
                        scaleY = 0.0;
                    }
                }

                // Space left in the box after scaling; it turns negative when crop overflows the
                // box. For example, a 0.5 crop puts a 600x600 image into a 600x400 box, so freeY
                // is -200.
                int freeX = right - x - (int) (image.getWidth() * scaleX);
                int freeY = bottom - y - (int) (image.getHeight() * scaleY);

                String horizontalAlign = layout.horizontalAlignOption.getValue();
                int imageLeft;
                int imageRight;
                if (horizontalAlign.equals("horizontal_align_right")) {
                    imageLeft = x + freeX;
                    imageRight = right;
                } else if (horizontalAlign.equals("horizontal_align_left")) {
                    imageRight = right - freeX;
                    imageLeft = x;
                } else if (horizontalAlign.equals("horizontal_align_center")) {
                    // Centering splits the free space evenly. With negative space, as in the crop
                    // case, the image extends past both edges and is trimmed evenly later.
                    int halfHorizontalFree = freeX / 2;
                    imageRight = right - halfHorizontalFree;
                    imageLeft = x + halfHorizontalFree;
                } else {
                    imageLeft = 0;
                    imageRight = 0;
                }

                String verticalAlign = layout.verticalAlignOption.getValue();
                int imageBottom;
                int imageTop;
                if (verticalAlign.equals("vertical_align_top")) {
                    // Vertical placement mirrors the horizontal one: top anchors at y, bottom
                    // anchors at the box bottom, and center splits freeY.
                    imageBottom = bottom - freeY;
                    imageTop = y;
                } else if (verticalAlign.equals("vertical_align_center")) {
                    int halfVerticalFree = freeY / 2;
                    imageTop = y + halfVerticalFree;
                    imageBottom = bottom - halfVerticalFree;
                } else if (verticalAlign.equals("vertical_align_bottom")) {
                    imageTop = y + freeY;
                    imageBottom = bottom;
                } else {
                    imageBottom = 0;
                    imageTop = 0;
                }

                // Clip the placed image to its cell and to the visible area
                int sl = Math.max(imageLeft, Math.max(x, visibleLeft));
                int st = Math.max(imageTop, Math.max(y, visibleTop));
                int sr = Math.min(imageRight, Math.min(right, visibleRight));
                int sb = Math.min(imageBottom, Math.min(bottom, visibleBottom));
                // Dividing by the scale maps the drawn region back to image pixels. The
                // destination is made relative to the visible origin, which is the tile bitmap's
                // origin after the canvas transform.
                Rect src = new Rect((int) ((sl - imageLeft) / scaleX), (int) ((st - imageTop) / scaleY), (int) ((sr - imageLeft) / scaleX), (int) ((sb - imageTop) / scaleY));
                Rect drawn = new Rect(sl - visibleLeft, st - visibleTop, sr - visibleLeft, sb - visibleTop);
                // The shared paint carries the grayscale filter when that color mode is chosen.
                canvas.drawBitmap(image, src, drawn, paint);
            }
        }
        return bitmap;
    }

    /**
     * These accessors return the same OptionSetting instances held in the options list, so both
     * paths see the same values.
     */
    public final BasePrintDocument.OptionSetting getContentSizeOption() {
        return this.contentSizeOption;
    }

    public final BasePrintDocument.OptionSetting getHorizontalAlignOption() {
        return this.horizontalAlignOption;
    }

    public final BasePrintDocument.OptionSetting getItemsPerPageOption() {
        return this.itemsPerPageOption;
    }

    public final BasePrintDocument.OptionSetting getMarginOption() {
        return this.marginOption;
    }

    public final BasePrintDocument.OptionSetting getOrientationOption() {
        return this.orientationOption;
    }

    public final BasePrintDocument.OptionSetting getScaleTypeOption() {
        return this.scaleTypeOption;
    }

    public final BasePrintDocument.OptionSetting getVerticalAlignOption() {
        return this.verticalAlignOption;
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        // Reports the source, all nine option values and the image count as a string.
        return new AnalyticsLogger.PrintJob2.ImagesContent(this.getSource(), this.itemsPerPageOption.getValue(), this.contentSizeOption.getValue(), this.orientationOption.getValue(), this.marginOption.getValue(), this.scaleTypeOption.getValue(), this.horizontalAlignOption.getValue(), this.verticalAlignOption.getValue(), this.colorModeOption.getValue(), this.contentAreaOption.getValue(), String.valueOf(this.imageUris.size()));
    }

    @Override
    public List getOptions() {
        return this.options;
    }

    @Override
    public String getContentType() {
        return this.category;
    }

    @Override
    public String getSettingsKey() {
        return this.title;
    }

    @Override
    public void renderPages(MediaCapabilities.PaperSize paper, ResolutionOption.Resolution printout, PreviewSource.RenderCallback renderPagesConsumer) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printout, "printout");
        Intrinsics.checkNotNullParameter(renderPagesConsumer, "renderPagesConsumer");
        // The user margin in points, applied on every side of the content box.
        int margin = BasePrintDocument.OptionSetting.marginPoints(this.marginOption.getValue());
        int paperHeight = paper.height;
        Integer zero = 0;
        // Paper without a fixed height: derive it from the first image
        if (paperHeight == -1) {
            Pair imageSize;
            try (InputStream input = this.contentResolver.openInputStream((Uri) this.imageUris.get(0))) {
                BitmapFactory.decodeStream(input, null, this.boundsOptions);
                imageSize = new Pair(this.boundsOptions.outWidth, this.boundsOptions.outHeight);
            } catch (SecurityException e) {
                AnalyticsLogger.recordException(e);
                // A failed read gives a 0x0 size, so the derived height rests on the margins
                // alone.
                imageSize = new Pair(zero, zero);
            } catch (IOException e) {
                AnalyticsLogger.recordException(e);
                imageSize = new Pair(zero, zero);
            } catch (IllegalStateException e) {
                AnalyticsLogger.recordException(e);
                imageSize = new Pair(zero, zero);
            }

            int width = ((Number) imageSize.component1()).intValue();
            int height = ((Number) imageSize.component2()).intValue();
            Pair pointSize = new Pair(width * 72 / 96, height * 72 / 96);
            width = ((Number) pointSize.component1()).intValue();
            height = ((Number) pointSize.component2()).intValue();
            String contentArea = this.contentAreaOption.getValue();
            Pair fixedSize;
            if (Intrinsics.areEqual(contentArea, "content_area_paper_content_area")) {
                int doubleMargin = margin * 2;
                // The paper-content-area mode reserves the paper's own margins plus the user
                // margin on both sides; the full-paper mode reserves the user margin only.
                fixedSize = new Pair(paper.marginLeft + paper.marginRight + doubleMargin, paper.marginTop + paper.marginBottom + doubleMargin);
            } else if (Intrinsics.areEqual(contentArea, "content_area_paper_fully")) {
                int doubleMargin = margin * 2;
                fixedSize = new Pair(doubleMargin, doubleMargin);
            } else {
                fixedSize = new Pair(zero, zero);
            }

            int widthFixed = ((Number) fixedSize.component1()).intValue();
            int heightFixed = ((Number) fixedSize.component2()).intValue();
            String contentSize = this.contentSizeOption.getValue();
            if (!Intrinsics.areEqual(contentSize, "content_size_original")) {
                if (Intrinsics.areEqual(contentSize, "content_size_fit")) {
                    // Fit scales the image height so its width matches the width available. For a
                    // 900x600 pt image, 576 pt paper and 36 pt of fixed width, this gives 600 *
                    // 540 / 900 = 360 pt.
                    height = (int) ((float) height * (paper.width - widthFixed) / width);
                } else {
                    // A fixed print size makes the page as tall as the print, turned like the
                    // available width (4 x 6 in on a narrow roll: 432 pt).
                    height = ((Number) BasePrintDocument.OptionSetting.Companion.contentSize(contentSize, paper.width - widthFixed, Integer.MAX_VALUE / 2).component2()).intValue();
                }
            }

            paperHeight = heightFixed + height;
        }

        String contentArea = this.contentAreaOption.getValue();
        int bottom;
        int left;
        int top;
        int right;
        // Edges of the content box in points; the grid is divided inside these.
        if (Intrinsics.areEqual(contentArea, "content_area_paper_content_area")) {
            left = paper.marginLeft + margin;
            top = paper.marginTop + margin;
            right = paper.width - paper.marginRight - margin;
            bottom = paperHeight - paper.marginBottom - margin;
        } else if (Intrinsics.areEqual(contentArea, "content_area_paper_fully")) {
            right = paper.width - margin;
            bottom = paperHeight - margin;
            top = margin;
            left = top;
        } else {
            top = 0;
            right = 0;
            bottom = 0;
            left = 0;
        }

        BasePrintDocument.OptionSetting.Companion sizing = BasePrintDocument.OptionSetting.Companion;
        // The grid size comes back as columns then rows, chosen from the option together with the
        // paper width and height.
        Pair grid = sizing.tileLayout(this.itemsPerPageOption.getValue(), paper.width, paperHeight);
        int columns = ((Number) grid.component1()).intValue();
        int rows = ((Number) grid.component2()).intValue();
        // Integer division can drop up to one point per cell: 541 pt across 2 columns gives 270 pt
        // cells.
        int itemWidth = (right - left) / columns;
        int itemHeight = (bottom - top) / rows;
        // Starting rotation guess: cells taller than wide; renderPage adjusts it per page for the
        // orientation option.
        boolean rotate = itemHeight > itemWidth;
        Pair content = sizing.contentSize(this.contentSizeOption.getValue(), itemWidth, itemHeight);
        int contentWidth = ((Number) content.component1()).intValue();
        int contentHeight = ((Number) content.component2()).intValue();
        int itemsPerPage = columns * rows;
        // Ceiling division: 10 images at 4 per page gives 13 / 4 = 3 pages.
        int pageCount = (this.imageUris.size() + itemsPerPage - 1) / itemsPerPage;
        final Paint paint = BasePrintDocument.createPaint();
        // Setting saturation to zero removes color from every image drawn with this paint.
        if (Intrinsics.areEqual(this.colorModeOption.getValue(), "color_mode_grayscale")) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0F);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        // Page width in device pixels; renderTile uses it to map clips on rotated pages.
        int pageWidth = UnitConverter.pointsToPixels(paper.width, printout.horizontalDpi);
        // The callback keeps this instance and the computed geometry, so every page uses the
        // layout settled in this call.
        renderPagesConsumer.onRender(pageCount, pageCount, paperHeight, (pageIndex, pageListener) -> renderPage(itemsPerPage, this, paper, rotate, printout, top, right, itemHeight, itemWidth, contentHeight, contentWidth, rows, columns, left, pageWidth, paint, pageIndex, pageListener));
    }
}
