package app.printing;

public abstract class UnitConverter {

	/**
	 * Points (1/72 inch) to pixels at the given resolution.
	 * @return Coordinate in pixels
	 */
	public static int pointsToPixels(int points, int resX) {
		// Multiplies before dividing so integer truncation happens once, e.g. 36 points at 300 dpi
		// gives 10800 / 72 = 150 pixels.
		return (points * resX) / 72;
	}

}
