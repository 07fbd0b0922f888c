/*
 * Turns a PPD and an option string into a CUPS raster page header, then streams pages under it.
 * The constructor reads the PPD through Ppd, picks one choice per option, tokenizes each choice's
 * code with PostScript and runs it in execute, whose setpagedevice dictionaries reach the shared
 * header buffer through setPageDevice; the chosen paper size is applied last. Callers write the
 * sync word once with writeFileHeader, then per page call writePageHeader, which fixes width,
 * color layout and line buffer, and writePageStripe until cupsHeight lines are out.
 */
package com.torrofen.printservice.cups;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Writes a CUPS raster stream for a CUPS raster filter (hpcups, rastertoqpdl ...) that reads it on
 * its standard input: the sync word "RaSt" (uncompressed lines), then for every page a 1796-byte
 * page header ({@code cups_page_header2_t}, as CUPS 1.2 and later write for every raster version)
 * followed by {@code cupsHeight} lines of {@code cupsBytesPerLine} bytes. Numbers are written in
 * little-endian order, the native order of the devices the filters run on; CUPS readers accept
 * either order by the sync word.
 * <p>
 * The header is filled like CUPS's {@code cupsRasterInterpretPPD}: the PostScript code of the chosen
 * choice of every option of the PPD (its default, or the one named in the options) is run in
 * order of {@code *OrderDependency}, and its {@code <<...>>setpagedevice} dictionaries set the
 * header fields; the chosen page size gives the page size, margins and imaging box. The caller
 * gives the bitmap size of each page; ARGB pixels are converted to the PPD's color space, and to
 * one bit per color through an 8x8 clustered-dot screen.
 */
public class RasterFile {

	/** 3x3 clustered-dot order: the dot grows from the center outwards. */
	public static final int[][] cluster_template_3x = {
			{ 6, 8, 4 },
			{ 1, 0, 3 },
			{ 5, 2, 7 } };

	/** 4x4 clustered-dot order: the dot grows from the center outwards. */
	public static final int[][] cluster_template_4x = {
			{ 12, 5, 6, 13 },
			{ 4, 0, 1, 7 },
			{ 11, 3, 2, 8 },
			{ 15, 10, 9, 14 } };

	private static final int SYNC = 0x52615374;	// "RaSt"
	/**
	 * 256 bytes of media strings, 81 four-byte numbers (324 bytes) and 19 strings of 64 bytes
	 * (1216): 256 + 324 + 1216 = 1796.
	 */
	private static final int HEADER_SIZE = 1796;
	/** Byte offset of the first number of the header, after the four 64-byte media strings. */
	private static final int WORDS = 256;
	/** Byte offset of cupsString[0], after the 81 numbers. */
	private static final int STRINGS = WORDS + 81 * 4;

	// word indexes of the header fields
	private static final int ADVANCE_DISTANCE = 0, ADVANCE_MEDIA = 1, COLLATE = 2, CUT_MEDIA = 3, DUPLEX = 4, HW_RESOLUTION = 5,
			IMAGING_BOUNDING_BOX = 7, INSERT_SHEET = 11, JOG = 12, LEADING_EDGE = 13, MARGINS = 14, MANUAL_FEED = 16,
			MEDIA_POSITION = 17, MEDIA_WEIGHT = 18, MIRROR_PRINT = 19, NEGATIVE_PRINT = 20, NUM_COPIES = 21, ORIENTATION = 22,
			OUTPUT_FACE_UP = 23, PAGE_SIZE = 24, SEPARATIONS = 26, TRAY_SWITCH = 27, TUMBLE = 28, WIDTH = 29, HEIGHT = 30,
			MEDIA_TYPE = 31, BITS_PER_COLOR = 32, BITS_PER_PIXEL = 33, BYTES_PER_LINE = 34, COLOR_ORDER = 35, COLOR_SPACE = 36,
			COMPRESSION = 37, ROW_COUNT = 38, ROW_FEED = 39, ROW_STEP = 40, NUM_COLORS = 41, BORDERLESS_SCALING_FACTOR = 42,
			CUPS_PAGE_SIZE = 43, CUPS_IMAGING_BBOX = 45, CUPS_INTEGER = 49, CUPS_REAL = 65;

	// color spaces and orders this writer produces
	private static final int CSPACE_W = 0, CSPACE_RGB = 1, CSPACE_K = 3, CSPACE_CMY = 4, CSPACE_CMYK = 6, CSPACE_RGBW = 17,
			CSPACE_SW = 18, CSPACE_SRGB = 19, CSPACE_ADOBERGB = 20;
	/**
	 * Chunked puts each pixel's colors side by side; banded writes one full line per color in
	 * turn. writePageHeader rejects any other order.
	 */
	private static final int ORDER_CHUNKED = 0, ORDER_BANDED = 1;

	/** The page header; cupsWidth, cupsHeight and the values computed from them are set per page. */
	private final ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);

	/**
	 * Per-page state, copied from the header by writePageHeader and read by writePageStripe and
	 * toColors; before the first page header there is no width or line buffer.
	 */
	private int width;
	private int height;
	private int numColors;
	private int bitsPerColor;
	private int colorSpace;
	private int colorOrder;
	private int bytesPerColorLine;
	/**
	 * One output line, kept across lines and pages and reallocated only when the line length
	 * changes.
	 */
	private byte[] line;
	/**
	 * The 8x8 screen for one-bit output, indexed by output line & 7 and x & 7; filled once in the
	 * constructor.
	 */
	private final int[][] thresholds = new int[8][8];

	/**
	 * Reads the PPD (plain or gzip-compressed) and fills the page header from its defaults and the
	 * {@code options}, a space-separated list of {@code Option=Choice} pairs.
	 */
	public RasterFile(File ppd, String options) throws IOException {
		// CUPS defaults
		setWord(NUM_COPIES, 1);
		// 612 x 792 points is 8.5 x 11 inches at 72 points per inch, the Letter size named below.
		setWord(PAGE_SIZE, 612);
		setWord(PAGE_SIZE + 1, 792);
		setWord(HW_RESOLUTION, 100);
		setWord(HW_RESOLUTION + 1, 100);
		setWord(BITS_PER_COLOR, 1);
		setWord(COLOR_ORDER, ORDER_CHUNKED);
		setWord(COLOR_SPACE, CSPACE_K);
		setReal(BORDERLESS_SCALING_FACTOR, 1f);
		setReal(CUPS_PAGE_SIZE, 612f);
		setReal(CUPS_PAGE_SIZE + 1, 792f);
		setReal(CUPS_IMAGING_BBOX + 2, 612f);
		setReal(CUPS_IMAGING_BBOX + 3, 792f);
		// cupsPageSizeName sits at 580 + 16 * 64 + 128 = 1732, the last 64 bytes of the header.
		setString(STRINGS + 16 * 64 + 128, "Letter");

		Ppd description = new Ppd(ppd);
		Map<String, String> chosen = new HashMap<String, String>();
		if (options != null) {
			// E.g. "PageSize=A4 Duplex=DuplexNoTumble" gives pagesize -> A4 and duplex ->
			// DuplexNoTumble; tokens without '=' or starting with '=' are dropped, a repeated
			// option keeps its last value, and an empty string yields one empty token that is
			// dropped.
			for (String option : options.trim().split("\\s+")) {
				int eq = option.indexOf('=');
				if (eq > 0) {
					chosen.put(option.substring(0, eq).toLowerCase(Locale.US), option.substring(eq + 1));
				}
			}
		}

		// the chosen choice of every option, run in order of its OrderDependency
		List<String[]> selected = new ArrayList<String[]>();
		// Options in the PPD's *OpenUI order; the lowercased lookup makes the caller's option
		// names case-insensitive.
		for (String keyword : description.choices.keySet()) {
			String choice = chosen.get(keyword.toLowerCase(Locale.US));
			// like CUPS, PageRegion is only used when it is asked for
			if (choice == null && !"PageRegion".equals(keyword)) {
				// PPD defaults are looked up by the keyword exactly as the PPD spells it.
				choice = description.defaults.get(keyword);
			}
			// A choice the PPD doesn't list, or an option without choice lines, gives no code, and
			// the option is left out.
			String code = choice == null ? null : description.getCode(keyword, choice);
			if (code != null) {
				selected.add(new String[] { keyword, code });
			}
		}
		final Map<String, Float> order = description.order;
		// Collections.sort is stable, so options with the same order keep their PPD order.
		Collections.sort(selected, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return Float.compare(orderOf(a[0]), orderOf(b[0]));
			}

			private float orderOf(String keyword) {
				Float value = order.get(keyword);
				// An option without *OrderDependency sorts as 10.
				return value == null ? 10f : value;
			}
		});
		// Later code overwrites header fields set by earlier code, so the highest order wins.
		for (String[] choice : selected) {
			execute(choice[1]);
		}

		// the page size, margins and imaging box of the chosen size
		String size = chosen.get("pagesize");
		// The size comes from PageSize, else PageRegion in the options, else the PPD default.
		if (size == null) size = chosen.get("pageregion");
		if (size == null) size = description.defaults.get("PageSize");
		// With no size, or no PaperDimension for it, the Letter defaults or a PageSize set by a
		// choice's code stay.
		float[] dimension = size == null ? null : description.getNumbers(description.paperDimensions, size, 2);
		if (dimension != null) {
			float[] area = description.getNumbers(description.imageableAreas, size, 4);
			if (area == null) {
				// Without an ImageableArea the whole sheet is printable, so the margins are zero.
				area = new float[] { 0, 0, dimension[0], dimension[1] };
			}
			// Read after the choices ran, so a cupsBorderlessScalingFactor in their code applies
			// here; the float fields keep the unscaled points.
			float scale = getReal(BORDERLESS_SCALING_FACTOR);
			setReal(CUPS_PAGE_SIZE, dimension[0]);
			setReal(CUPS_PAGE_SIZE + 1, dimension[1]);
			// E.g. a PaperDimension of 595 842 with factor 1.05 gives 624 x 884, truncated.
			setWord(PAGE_SIZE, (int) (dimension[0] * scale));
			setWord(PAGE_SIZE + 1, (int) (dimension[1] * scale));
			// The imageable area's lower-left corner gives the left and bottom margins.
			setWord(MARGINS, (int) (area[0] * scale));
			setWord(MARGINS + 1, (int) (area[1] * scale));
			for (int i = 0; i < 4; i++) {
				setWord(IMAGING_BOUNDING_BOX + i, (int) (area[i] * scale));
				setReal(CUPS_IMAGING_BBOX + i, area[i]);
			}
			// Stores the PPD's spelling of the size, not the caller's.
			setString(STRINGS + 16 * 64 + 128, description.getChoiceName(description.paperDimensions, size));
		}

		// the screen for one-bit output, from the 4x4 cluster: two black and two white clusters
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Level k (1..64) becomes threshold 254 - k * 255 / 65, from 251 at level 1 down
				// to 3 at level 64. The top-left and bottom-right quadrants take the odd and even
				// levels 1..32, so the two black clusters grow from their centers together.
				thresholds[i][j] = 254 - (cluster_template_4x[i][j] * 2 + 1) * 255 / 65;
				thresholds[i + 4][j + 4] = 254 - (cluster_template_4x[i][j] * 2 + 2) * 255 / 65;
				// The other two quadrants take levels 33..64 from 15 minus the template mirrored
				// across its anti-diagonal, so their centers fill last and light areas keep white
				// clusters until nearly black. E.g. lightness 200 sets a dot only where the
				// threshold exceeds 200, levels 1..13: 13 of 64 cells.
				thresholds[i + 4][j] = 254 - ((15 - cluster_template_4x[3 - j][3 - i]) * 2 + 33) * 255 / 65;
				thresholds[i][j + 4] = 254 - ((15 - cluster_template_4x[3 - j][3 - i]) * 2 + 34) * 255 / 65;
			}
		}
	}

	/** Starts the stream: the sync word of an uncompressed raster. */
	public void writeFileHeader(OutputStream os) throws IOException {
		// Lowest byte first, the same little-endian order as the header numbers, which is how
		// readers tell the byte order.
		os.write(new byte[] { (byte) SYNC, (byte) (SYNC >> 8), (byte) (SYNC >> 16), (byte) (SYNC >> 24) });
	}

	/**
	 * Starts a page of {@code width} x {@code height} pixels: sets cupsWidth and cupsHeight, the
	 * bits per pixel, colors and bytes per line that follow from them as CUPS computes them, and
	 * writes the header. The page's lines follow through {@link #writePageStripe}.
	 */
	public void writePageHeader(OutputStream os, int width, int height) throws IOException {
		// A zero or negative size would give an empty or negative line length.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("page of " + width + "x" + height + " pixels");
		}
		// Read back from the header, so they reflect the PPD defaults and any cupsBitsPerColor,
		// cupsColorSpace or cupsColorOrder the choices set.
		bitsPerColor = getWord(BITS_PER_COLOR);
		colorSpace = getWord(COLOR_SPACE);
		colorOrder = getWord(COLOR_ORDER);
		switch (colorSpace) {
		case CSPACE_W:
		case CSPACE_K:
		case CSPACE_SW:
			numColors = 1;
			break;
		case CSPACE_RGB:
		case CSPACE_CMY:
		case CSPACE_SRGB:
		case CSPACE_ADOBERGB:
			numColors = 3;
			break;
		case CSPACE_CMYK:
		case CSPACE_RGBW:
			numColors = 4;
			break;
		default:
			throw new IOException("CUPS raster color space " + colorSpace + " is not supported");
		}
		// Eight bits works for every space; one bit only for one- and four-color spaces, so e.g.
		// 1-bit RGB is rejected.
		if (bitsPerColor != 8 && !(bitsPerColor == 1 && numColors != 3)) {
			throw new IOException("CUPS raster of " + bitsPerColor + " bits per color is not supported for color space " + colorSpace);
		}
		if (colorOrder != ORDER_CHUNKED && colorOrder != ORDER_BANDED) {
			throw new IOException("CUPS raster color order " + colorOrder + " is not supported");
		}
		// E.g. CMYK at 1 bit, 2480 pixels wide: chunked gives 4 bits per pixel and (4 * 2480 + 7)
		// / 8 = 1240 bytes per line; banded gives 1 bit per pixel and 310 bytes per color, times 4
		// = 1240.
		int bitsPerPixel = colorOrder == ORDER_CHUNKED ? bitsPerColor * numColors : bitsPerColor;
		int bytesPerLine = (bitsPerPixel * width + 7) / 8;
		// Each color band is rounded up to whole bytes, so in banded order every band starts on a
		// byte boundary.
		bytesPerColorLine = (bitsPerColor * width + 7) / 8;
		if (colorOrder == ORDER_BANDED) {
			bytesPerLine *= numColors;
		}
		this.width = width;
		this.height = height;
		setWord(WIDTH, width);
		setWord(HEIGHT, height);
		setWord(NUM_COLORS, numColors);
		setWord(BITS_PER_PIXEL, bitsPerPixel);
		setWord(BYTES_PER_LINE, bytesPerLine);
		if (line == null || line.length != bytesPerLine) {
			line = new byte[bytesPerLine];
		}
		// The whole buffer goes out, including every field the constructor set; cupsHeight lines
		// must follow.
		os.write(header.array());
	}

	/**
	 * Writes {@code rows} lines of the page, starting at line {@code y}, from ARGB pixels of the
	 * page width (as {@code Bitmap.getPixels} gives them). {@code scale} repeats every pixel that
	 * many times across and down, for a page header given {@code scale} times the bitmap size; the
	 * callers give 1.
	 */
	public void writePageStripe(OutputStream os, int[] pixels, int y, int rows, int scale) throws IOException {
		// The page width must be a whole multiple of scale; e.g. a 200-pixel page with scale 2
		// reads 100 pixels per bitmap row.
		if (scale < 1 || width % scale != 0) {
			throw new IllegalArgumentException("scale " + scale + " for a page " + width + " pixels wide");
		}
		int sourceWidth = width / scale;
		int[] color = new int[4];
		// Writes rows * scale output lines; the stripes of a page must add up to its cupsHeight.
		for (int row = 0; row < rows; row++) {
			for (int repeat = 0; repeat < scale; repeat++) {
				// The screen row follows the output line number, so with consecutive y each stripe
				// continues the pattern where the previous one stopped.
				int[] screen = thresholds[((y + row) * scale + repeat) & 7];
				// One-bit output ORs bits into the line, so it must start at zero; this also
				// leaves the padding bits at the end clear.
				Arrays.fill(line, (byte) 0);
				for (int x = 0; x < width; x++) {
					// The pixels start at the stripe's first row, not at page line y: stripe row
					// r, output column x reads pixels[r * sourceWidth + x / scale].
					toColors(pixels[row * sourceWidth + x / scale], color);
					for (int c = 0; c < numColors; c++) {
						if (bitsPerColor == 8) {
							// E.g. RGB chunked, x = 10, c = 1 lands at byte 31; banded at byte
							// width + 10.
							int index = colorOrder == ORDER_CHUNKED ? x * numColors + c : c * bytesPerColorLine + x;
							line[index] = (byte) color[c];
						} else {
							// a dot where the lightness falls below the screen
							boolean light = colorSpace == CSPACE_W || colorSpace == CSPACE_SW || colorSpace == CSPACE_RGBW;
							int lightness = light ? color[c] : 255 - color[c];
							// Thresholds run from 3 to 251, so lightness 255 never makes a dot and
							// 0 always does.
							boolean dot = lightness < screen[x & 7];
							// W and RGBW set their bits for light, the ink spaces for a dot
							if (dot != light) {
								// E.g. banded with 310-byte bands, c = 1 and x = 5 give bit 2485:
								// byte 310, mask 0x04.
								int bit = colorOrder == ORDER_CHUNKED ? x * numColors + c : c * bytesPerColorLine * 8 + x;
								// Most significant bit first: the first pixel of a byte is 0x80.
								line[bit >> 3] |= (byte) (0x80 >> (bit & 7));
							}
						}
					}
				}
				os.write(line);
			}
		}
	}

	/** Converts an ARGB pixel to the values of the color space: lightness for W and RGB(W), ink otherwise. */
	private void toColors(int pixel, int[] color) {
		// Alpha is ignored: a transparent pixel prints as its RGB value.
		int r = (pixel >> 16) & 0xFF;
		int g = (pixel >> 8) & 0xFF;
		int b = pixel & 0xFF;
		switch (colorSpace) {
		case CSPACE_W:
		case CSPACE_SW:
			// Weighted gray with 31, 61 and 8 percent; pure red gives 255 * 31 / 100 = 79, and 176
			// as K.
			color[0] = (r * 31 + g * 61 + b * 8) / 100;
			break;
		case CSPACE_K:
			color[0] = 255 - (r * 31 + g * 61 + b * 8) / 100;
			break;
		case CSPACE_CMY:
			color[0] = 255 - r;
			color[1] = 255 - g;
			color[2] = 255 - b;
			break;
		case CSPACE_CMYK:
			// E.g. (200, 100, 50): k = 55, then C 0, M 100, Y 150, K 55; the brightest channel
			// always gets no color ink.
			int k = 255 - Math.max(r, Math.max(g, b));
			color[0] = 255 - r - k;
			color[1] = 255 - g - k;
			color[2] = 255 - b - k;
			color[3] = k;
			break;
		case CSPACE_RGBW:
			// the CMYK separation above, inverted: the colors without their black, and white as
			// the absence of black (0 where black ink goes)
			int black = 255 - Math.max(r, Math.max(g, b));
			// E.g. (200, 100, 50): black 55 gives R 255, G 155, B 105 and W 200.
			color[0] = r + black;
			color[1] = g + black;
			color[2] = b + black;
			color[3] = 255 - black;
			break;
		default:
			// RGB, sRGB and AdobeRGB pass through unchanged; writePageHeader lets no other space
			// reach here.
			color[0] = r;
			color[1] = g;
			color[2] = b;
		}
	}

	private void setWord(int index, int value) {
		// Word i lives at byte 256 + 4 * i; e.g. PageSize (24) at bytes 352..355, cupsInteger[0]
		// (49) at 452.
		header.putInt(WORDS + index * 4, value);
	}

	private int getWord(int index) {
		return header.getInt(WORDS + index * 4);
	}

	private void setReal(int index, float value) {
		header.putFloat(WORDS + index * 4, value);
	}

	private float getReal(int index) {
		return header.getFloat(WORDS + index * 4);
	}

	/** A string field: at most 63 bytes and a terminating zero. */
	private void setString(int offset, String value) {
		// Characters outside ISO-8859-1 become '?', as getBytes replaces them.
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		int length = Math.min(bytes.length, 63);
		// All 64 bytes are rewritten, so a shorter string leaves no tail of an earlier longer one,
		// and byte 63 is always zero.
		for (int i = 0; i < 64; i++) {
			header.put(offset + i, i < length ? bytes[i] : 0);
		}
	}

	/** Runs the PostScript code of a choice: only dictionaries given to setpagedevice count. */
	private void execute(String code) {
		// A value stack of numbers, strings, names, marks, dictionaries and arrays; it is
		// discarded when the code ends.
		List<Object> stack = new ArrayList<Object>();
		PostScript ps = new PostScript(code);
		Object token;
		while ((token = ps.next()) != null) {
			if (token instanceof Operator) {
				String name = ((Operator) token).name;
				if ("<<".equals(name) || "[".equals(name)) {
					stack.add(token);
				} else if (">>".equals(name)) {
					// A '>>' without an open '<<' is ignored.
					int mark = lastMark(stack, "<<");
					if (mark < 0) continue;
					Map<String, Object> dict = new LinkedHashMap<String, Object>();
					// Values are taken in pairs from just above the mark; a pair whose key is not
					// a name is skipped but still consumed, and a trailing odd value is dropped.
					// E.g. "<</HWResolution[300 300]>>setpagedevice" builds {HWResolution: [300,
					// 300]} and sets words 5 and 6 to 300.
					for (int i = mark + 1; i + 1 < stack.size(); i += 2) {
						if (stack.get(i) instanceof Name) {
							dict.put(((Name) stack.get(i)).name, stack.get(i + 1));
						}
					}
					// Removes the mark and everything above it before the result is pushed.
					truncate(stack, mark);
					stack.add(dict);
				} else if ("]".equals(name)) {
					int mark = lastMark(stack, "[");
					if (mark < 0) continue;
					List<Object> array = new ArrayList<Object>(stack.subList(mark + 1, stack.size()));
					truncate(stack, mark);
					stack.add(array);
				} else if ("setpagedevice".equals(name)) {
					// Only a dictionary on top of the stack is applied; otherwise setpagedevice
					// does nothing.
					if (!stack.isEmpty() && stack.get(stack.size() - 1) instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> dict = (Map<String, Object>) stack.remove(stack.size() - 1);
						setPageDevice(dict);
					}
				} else if ("true".equals(name) || "false".equals(name)) {
					stack.add(Boolean.valueOf(name));
				} else if ("null".equals(name)) {
					stack.add(Operator.NULL);
				} else if ("pop".equals(name)) {
					// pop on an empty stack is ignored.
					if (!stack.isEmpty()) stack.remove(stack.size() - 1);
				}
				// other operators do not change the page header
			} else {
				stack.add(token);
			}
		}
	}

	/**
	 * Index of the nearest mark of that kind from the top, or -1, so nested brackets close
	 * innermost first.
	 */
	private static int lastMark(List<Object> stack, String mark) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Object o = stack.get(i);
			if (o instanceof Operator && mark.equals(((Operator) o).name)) return i;
		}
		return -1;
	}

	private static void truncate(List<Object> stack, int size) {
		while (stack.size() > size) stack.remove(stack.size() - 1);
	}

	/** Sets the header fields named in a setpagedevice dictionary, as CUPS does. */
	private void setPageDevice(Map<String, Object> dict) {
		for (Map.Entry<String, Object> entry : dict.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A null value leaves the field as it was.
			if (value == Operator.NULL) continue;
			// Keys are matched exactly and unknown keys are ignored; the four media strings sit at
			// bytes 0, 64, 128 and 192.
			if ("MediaClass".equals(key)) setString(0, text(value));
			else if ("MediaColor".equals(key)) setString(64, text(value));
			else if ("MediaType".equals(key)) setString(128, text(value));
			else if ("OutputType".equals(key)) setString(192, text(value));
			else if ("AdvanceDistance".equals(key)) setNumber(ADVANCE_DISTANCE, value);
			else if ("AdvanceMedia".equals(key)) setNumber(ADVANCE_MEDIA, value);
			else if ("Collate".equals(key)) setNumber(COLLATE, value);
			else if ("CutMedia".equals(key)) setNumber(CUT_MEDIA, value);
			else if ("Duplex".equals(key)) setNumber(DUPLEX, value);
			else if ("HWResolution".equals(key)) setNumbers(HW_RESOLUTION, 2, value);
			else if ("InsertSheet".equals(key)) setNumber(INSERT_SHEET, value);
			else if ("Jog".equals(key)) setNumber(JOG, value);
			else if ("LeadingEdge".equals(key)) setNumber(LEADING_EDGE, value);
			else if ("ManualFeed".equals(key)) setNumber(MANUAL_FEED, value);
			else if ("MediaPosition".equals(key) || "cupsMediaPosition".equals(key)) setNumber(MEDIA_POSITION, value);
			else if ("MediaWeight".equals(key)) setNumber(MEDIA_WEIGHT, value);
			else if ("MirrorPrint".equals(key)) setNumber(MIRROR_PRINT, value);
			else if ("NegativePrint".equals(key)) setNumber(NEGATIVE_PRINT, value);
			else if ("NumCopies".equals(key)) setNumber(NUM_COPIES, value);
			else if ("Orientation".equals(key)) setNumber(ORIENTATION, value);
			else if ("OutputFaceUp".equals(key)) setNumber(OUTPUT_FACE_UP, value);
			else if ("PageSize".equals(key) && value instanceof List && ((List<?>) value).size() == 2) {
				// Only a two-number array is used; it sets the integer page size and the
				// cupsPageSize floats, and the constructor later replaces both when the PPD knows
				// the chosen size.
				setNumbers(PAGE_SIZE, 2, value);
				setReal(CUPS_PAGE_SIZE, number(((List<?>) value).get(0)));
				setReal(CUPS_PAGE_SIZE + 1, number(((List<?>) value).get(1)));
			}
			else if ("Separations".equals(key)) setNumber(SEPARATIONS, value);
			else if ("TraySwitch".equals(key)) setNumber(TRAY_SWITCH, value);
			else if ("Tumble".equals(key)) setNumber(TUMBLE, value);
			else if ("cupsMediaType".equals(key)) setNumber(MEDIA_TYPE, value);
			else if ("cupsBitsPerColor".equals(key)) setNumber(BITS_PER_COLOR, value);
			else if ("cupsColorOrder".equals(key)) setNumber(COLOR_ORDER, value);
			else if ("cupsColorSpace".equals(key)) setNumber(COLOR_SPACE, value);
			else if ("cupsCompression".equals(key)) setNumber(COMPRESSION, value);
			else if ("cupsRowCount".equals(key)) setNumber(ROW_COUNT, value);
			else if ("cupsRowFeed".equals(key)) setNumber(ROW_FEED, value);
			else if ("cupsRowStep".equals(key)) setNumber(ROW_STEP, value);
			else if ("cupsBorderlessScalingFactor".equals(key)) setReal(BORDERLESS_SCALING_FACTOR, number(value));
			else if (key.startsWith("cupsInteger") && index(key, 11) >= 0) setNumber(CUPS_INTEGER + index(key, 11), value);
			else if (key.startsWith("cupsReal") && index(key, 8) >= 0) setReal(CUPS_REAL + index(key, 8), number(value));
			else if (key.startsWith("cupsString") && index(key, 10) >= 0) setString(STRINGS + index(key, 10) * 64, text(value));
			else if ("cupsMarkerType".equals(key)) setString(STRINGS + 16 * 64, text(value));
			else if ("cupsRenderingIntent".equals(key)) setString(STRINGS + 16 * 64 + 64, text(value));
			else if ("cupsPageSizeName".equals(key)) setString(STRINGS + 16 * 64 + 128, text(value));
		}
	}

	/** The number 0..15 after {@code prefix} in {@code key}, or -1. */
	private static int index(String key, int prefix) {
		// E.g. "cupsInteger3" with prefix 11 gives 3, so word 52; "cupsInteger16" or
		// "cupsIntegerX" gives -1 and the key is ignored.
		try {
			int i = Integer.parseInt(key.substring(prefix));
			return i >= 0 && i < 16 ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void setNumber(int index, Object value) {
		// The cast truncates toward zero: 300.0 gives 300, 1.7 gives 1; strings and names give 0.
		setWord(index, (int) number(value));
	}

	private void setNumbers(int index, int count, Object value) {
		// Anything but an array of exactly count entries is ignored.
		if (value instanceof List && ((List<?>) value).size() == count) {
			for (int i = 0; i < count; i++) {
				setWord(index + i, (int) number(((List<?>) value).get(i)));
			}
		}
	}

	private static float number(Object value) {
		if (value instanceof Number) return ((Number) value).floatValue();
		// Booleans count as 1 and 0, so /Duplex true sets the word to 1; any other non-number is
		// 0.
		if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
		return 0;
	}

	private static String text(Object value) {
		// Both /Name and (string) give their text; other values give an empty string.
		if (value instanceof Name) return ((Name) value).name;
		return value instanceof String ? (String) value : "";
	}

	/** A literal name, /Name. */
	private static final class Name {
		final String name;

		Name(String name) {
			this.name = name;
		}
	}

	/** An executable name or a bracket. */
	private static final class Operator {
		/**
		 * One shared instance marks a PostScript null, told apart from real values by identity.
		 */
		static final Operator NULL = new Operator("null");
		final String name;

		Operator(String name) {
			this.name = name;
		}
	}

	/** Splits PostScript code into numbers, strings, names and operators; procedures are skipped. */
	private static final class PostScript {
		private final String code;
		private int pos;

		PostScript(String code) {
			this.code = code;
		}

		/**
		 * Returns Integer, Double, String, Name, Operator, or null at the end of the code;
		 * whitespace, comments and whole procedures are consumed without a token.
		 */
		Object next() {
			while (pos < code.length()) {
				char c = code.charAt(pos);
				if (Character.isWhitespace(c)) {
					pos++;
				} else if (c == '%') {
					while (pos < code.length() && code.charAt(pos) != '\n' && code.charAt(pos) != '\r') pos++;
				} else if (c == '{') {
					// a procedure is not run: skip it with its nested procedures and strings
					int depth = 0;
					// Counts braces from the opening one; the loop ends when depth returns to 0 or
					// the code runs out, so an unclosed procedure swallows the rest.
					do {
						char d = code.charAt(pos);
						if (d == '(') {
							// A string inside a procedure is read whole so its braces don't count;
							// continue goes straight to the loop test.
							readString();
							continue;
						}
						if (d == '{') depth++;
						else if (d == '}') depth--;
						pos++;
					} while (depth > 0 && pos < code.length());
				} else if (c == '(') {
					return readString();
				} else if (c == '<' && pos + 1 < code.length() && code.charAt(pos + 1) == '<') {
					pos += 2;
					return new Operator("<<");
				} else if (c == '>' && pos + 1 < code.length() && code.charAt(pos + 1) == '>') {
					pos += 2;
					return new Operator(">>");
				} else if (c == '<') {
					// A hex string: whitespace removed, two digits per character; with no '>' it
					// runs to the end of the code.
					int end = code.indexOf('>', pos);
					if (end < 0) end = code.length();
					String hex = code.substring(pos + 1, end).replaceAll("\\s", "");
					pos = end + 1;
					StringBuilder s = new StringBuilder();
					for (int i = 0; i < hex.length(); i += 2) {
						// An odd final digit gets a 0 appended, so <abc> yields the codes 0xab and
						// 0xc0.
						String digits = i + 1 < hex.length() ? hex.substring(i, i + 2) : hex.substring(i) + "0";
						try {
							s.append((char) Integer.parseInt(digits, 16));
						} catch (NumberFormatException e) {
							// A non-hex digit ends the string there.
							break;
						}
					}
					return s.toString();
				} else if (c == '[' || c == ']') {
					pos++;
					return new Operator(String.valueOf(c));
				} else if (c == '/') {
					pos++;
					// The name is the word after '/', up to the next delimiter; a lone '/' gives
					// an empty name.
					return new Name(readWord());
				} else {
					String word = readWord();
					// An empty word means a delimiter none of the cases above takes, such as ')',
					// '}' or a lone '>'; it is skipped.
					if (word.length() == 0) {
						pos++;
						continue;
					}
					try {
						// Radix numbers base#digits: 16#1F gives 31, 2#101 gives 5; a bad base or
						// digit falls through to the operator below.
						if (word.indexOf('#') > 0) {
							int hash = word.indexOf('#');
							return Integer.parseInt(word.substring(hash + 1), Integer.parseInt(word.substring(0, hash)));
						}
						// A sign and digits parse as Integer; other numbers such as 0.5 or 1e3 as
						// Double.
						if (word.matches("[+-]?\\d+")) return Integer.parseInt(word);
						return Double.parseDouble(word);
					} catch (NumberFormatException e) {
						// Anything that is not a number, such as setpagedevice or true, becomes an
						// operator for execute.
						return new Operator(word);
					}
				}
			}
			return null;
		}

		private String readWord() {
			// A word runs up to whitespace or one of the PostScript delimiters.
			int start = pos;
			while (pos < code.length() && "()<>[]{}/% \t\r\n\f".indexOf(code.charAt(pos)) < 0) pos++;
			return code.substring(start, pos);
		}

		/** A (string) with balanced parentheses and backslash escapes. */
		private String readString() {
			StringBuilder s = new StringBuilder();
			int depth = 0;
			// Skips the opening parenthesis; the string ends at the ')' that balances it, or at
			// the end of the code.
			pos++;
			while (pos < code.length()) {
				char c = code.charAt(pos++);
				if (c == '\\' && pos < code.length()) {
					char e = code.charAt(pos++);
					switch (e) {
					case 'n': s.append('\n'); break;
					case 'r': s.append('\r'); break;
					case 't': s.append('\t'); break;
					case 'b': s.append('\b'); break;
					case 'f': s.append('\f'); break;
					// A backslash before a line break drops both.
					case '\r': case '\n': break;
					default:
						// Up to three octal digits: \101 gives character 65; other escaped
						// characters stand for themselves, so \( gives '('.
						if (e >= '0' && e <= '7') {
							int value = e - '0';
							for (int i = 0; i < 2 && pos < code.length() && code.charAt(pos) >= '0' && code.charAt(pos) <= '7'; i++) {
								value = value * 8 + code.charAt(pos++) - '0';
							}
							s.append((char) value);
						} else {
							s.append(e);
						}
					}
				} else if (c == '(') {
					depth++;
					s.append(c);
				} else if (c == ')') {
					// Only the ')' at depth 0 ends the string; inner ones are kept.
					if (depth-- == 0) break;
					s.append(c);
				} else {
					s.append(c);
				}
			}
			return s.toString();
		}
	}

	/**
	 * What the header needs of a PPD: the code of each option's choices, the defaults, the order
	 * of the options, and the dimensions and imageable areas of the page sizes.
	 */
	private static final class Ppd {
		/** Option keyword -> choice -> PostScript code, for the options opened by *OpenUI. */
		final Map<String, Map<String, String>> choices = new LinkedHashMap<String, Map<String, String>>();
		/**
		 * Choice lines of every keyword, UI option or not, keyed by keyword then choice; joined to
		 * choices after reading.
		 */
		final Map<String, Map<String, String>> codes = new HashMap<String, Map<String, String>>();
		/**
		 * Default choice per option from *DefaultX lines, keyed without the prefix:
		 * *DefaultPageSize gives PageSize.
		 */
		final Map<String, String> defaults = new HashMap<String, String>();
		/**
		 * Order value per option keyword, from *OrderDependency.
		 */
		final Map<String, Float> order = new HashMap<String, Float>();
		/**
		 * Size name -> "width height" in points.
		 */
		final Map<String, String> paperDimensions = new LinkedHashMap<String, String>();
		/**
		 * Size name -> "llx lly urx ury" in points.
		 */
		final Map<String, String> imageableAreas = new LinkedHashMap<String, String>();

		Ppd(File file) throws IOException {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				// Peeks at two bytes and rewinds; 0x1f 0x8b is the gzip signature.
				in.mark(2);
				int b1 = in.read();
				int b2 = in.read();
				in.reset();
				if (b1 == 0x1f && b2 == 0x8b) {
					in = new GZIPInputStream(in);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				String line;
				while ((line = reader.readLine()) != null) {
					// Only lines starting with '*' carry data; '*%' lines are comments.
					if (!line.startsWith("*") || line.startsWith("*%")) continue;
					int colon = line.indexOf(':');
					if (colon < 0) continue;
					// The head is the text between '*' and the first colon, the value the rest.
					String head = line.substring(1, colon).trim();
					String value = line.substring(colon + 1).trim();
					if (value.startsWith("\"")) {
						// a quoted value runs to the next quote, over several lines if need be
						StringBuilder quoted = new StringBuilder(value.substring(1));
						// A value whose closing quote is on a later line collects those lines,
						// joined by newlines; text after the closing quote is dropped, and with no
						// closing quote the value runs to the end of the file.
						while (quoted.indexOf("\"") < 0) {
							String next = reader.readLine();
							if (next == null) break;
							quoted.append('\n').append(next);
						}
						int end = quoted.indexOf("\"");
						value = end < 0 ? quoted.toString() : quoted.substring(0, end);
					}
					// E.g. head "PageSize A4/A4 Sheet" gives keyword PageSize and option A4; the
					// text after '/' is dropped.
					int space = head.indexOf(' ');
					String keyword = space < 0 ? head : head.substring(0, space);
					String option = space < 0 ? "" : head.substring(space + 1).trim();
					int slash = option.indexOf('/');
					if (slash >= 0) option = option.substring(0, slash).trim();

					if ("OpenUI".equals(keyword)) {
						// "*OpenUI *PageSize/Media Size" gives PageSize; the first *OpenUI of a
						// keyword fixes its position.
						String ui = option.startsWith("*") ? option.substring(1) : option;
						if (!choices.containsKey(ui)) choices.put(ui, null);
					} else if ("OrderDependency".equals(keyword)) {
						// E.g. "20 AnySetup *PageSize" stores 20 for PageSize; a non-number first
						// part is skipped.
						String[] parts = value.split("\\s+");
						if (parts.length >= 3 && parts[2].startsWith("*")) {
							try {
								order.put(parts[2].substring(1), Float.parseFloat(parts[0]));
							} catch (NumberFormatException e) {
								// not a number: the option keeps the default order
							}
						}
					} else if ("PaperDimension".equals(keyword)) {
						paperDimensions.put(option, value);
					} else if ("ImageableArea".equals(keyword)) {
						imageableAreas.put(option, value);
					} else if (keyword.startsWith("Default") && option.length() == 0) {
						defaults.put(keyword.substring(7), value);
					} else if (option.length() > 0) {
						// Any other line with an option is a choice: *Duplex DuplexNoTumble adds
						// DuplexNoTumble with its code under Duplex; a repeated choice keeps the
						// last code.
						Map<String, String> map = codes.get(keyword);
						if (map == null) {
							map = new LinkedHashMap<String, String>();
							codes.put(keyword, map);
						}
						map.put(option, value);
					}
				}
			} finally {
				in.close();
			}
			// Runs after the whole file is read, so choice lines may come before or after their
			// *OpenUI; options without choice lines map to null.
			for (String ui : new ArrayList<String>(choices.keySet())) {
				choices.put(ui, codes.get(ui));
			}
		}

		/** The code of a choice, matched without regard to case, or null. */
		String getCode(String keyword, String choice) {
			// The option keyword must match exactly; only the choice is case-insensitive.
			Map<String, String> map = choices.get(keyword);
			if (map == null) return null;
			String name = getChoiceName(map, choice);
			return name == null ? null : map.get(name);
		}

		/** The name of {@code choice} as the PPD spells it, or null when it is not there. */
		String getChoiceName(Map<String, String> map, String choice) {
			// The first name in PPD order that matches wins.
			for (String name : map.keySet()) {
				if (name.equalsIgnoreCase(choice)) return name;
			}
			return null;
		}

		/** {@code count} numbers of a size's entry, or null. */
		float[] getNumbers(Map<String, String> map, String size, int count) {
			String name = getChoiceName(map, size);
			String value = name == null ? null : map.get(name);
			if (value == null) return null;
			String[] parts = value.trim().split("\\s+");
			// Extra numbers are ignored; too few, or one that isn't a number, gives null.
			if (parts.length < count) return null;
			float[] numbers = new float[count];
			try {
				for (int i = 0; i < count; i++) numbers[i] = Float.parseFloat(parts[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			return numbers;
		}
	}
}
