/*
 * A plain value object with public final fields, built once for each driver offer and never
 * changed afterwards.
 */
package print.session;

/**
 * One driver a DriverHost offers for a printer model. The id names the driver mode (sourceId plus
 * an optional suffix, or sourceId + "|" + line for table drivers); the score says how well it
 * matched a query: 0 exact model, 1 likely, 2 generic.
 */
public class DriverEntry {
    public final String sourceId;
    public final String id;
    public final String name;
    public final int score;

    public DriverEntry(String sourceId, String id, String name, int score) {
        this.sourceId = sourceId;
        this.id = id;
        this.name = name;
        this.score = score;
    }

    /** An entry of a driver list, not matched against a printer. */
    public DriverEntry(String sourceId, String id, String name) {
        // List entries get score 0, the same value an exact model match has.
        this(sourceId, id, name, 0);
    }
}
