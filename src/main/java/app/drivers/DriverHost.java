package app.drivers;

import android.content.Context;

import app.analytics.AnalyticsLogger;
import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PrinterDriver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract interface to a source of printer drivers. This provides methods
 * to list available devices and to match a printer to available devices.
 */
public abstract class DriverHost {
    /**
     * Prefix of every DriverEntry id this host creates. Some subclasses append a variant suffix,
     * and DriverTable appends "|" and a line number.
     */
    public final String sourceId;

    public abstract PrinterDriver createDriver(String jsonValue, String uriToUse);

    /** Find a list of devices matching the query for this source.
     * @param context
     * @param query Printer attributes to look for.
     * @return A list of matched devices. */
    public abstract List matchDevices(Context context, PrinterQuery query);

    /**
     * @param context
     * @return A list of available drivers.
     */
    public abstract List listDevices(Context context);

    public DriverHost(String sId) {
        sourceId = sId;
    }

    /**
     * Abstract superclass for drivers which encapsulates the process of
     * listing and looking up printers by name.
     */

    abstract static class DriverTable {
        /**
         * One shared zero-length array, so the default splitNames and splitAliases allocate
         * nothing per call.
         */
        private static final String[] EMPTY = new String[0];

        private final String assetPath;

        private final DriverHost source;

        /**
         * The whole alias is tried first. Split names are tried only if it fails, and the loop
         * stops at the first hit, so each alias adds at most one entry.
         */
        private void addMatches(List list, String alias,
                PrinterQuery query, int line) {
            if (addMatch(list, alias, alias, query, line))
                return;
            for (String modalias : splitNames(alias))
                if (addMatch(list, modalias, alias, query, line))
                    return;
        }

        /**
         * The entry keeps the unsplit alias as its value even when a split name matched. The id is
         * sourceId + "|" + line, e.g. "src|3". Returns true only if an entry was added.
         */
        private boolean addMatch(List list, String alias, String jsonValue, PrinterQuery query, int line) {
            int score = scoreModel(alias, query);
            if (score != -1)
                list.add(new DriverEntry(source.sourceId, source.sourceId + "|"
                        + line, jsonValue, score));
            return score != -1;
        }

        /**
         * Returns -1 for no match and 0 for an exact name; subclasses may widen this.
         */
        int scoreModel(String jsonValue, PrinterQuery query) {
            if (query.hasExactName(jsonValue))
                return 0;
            return -1;
        }

        String[] splitNames(String alias) {
            return EMPTY;
        }

        DriverTable(DriverHost source, String assetPath) {
            this.assetPath = assetPath;
            this.source = source;
        }

        /**
         * The first two lines are read and dropped. getLineNumber still counts them, so the first
         * data line gets number 3 in entry ids.
         */
        private LineNumberReader openDataFile(Context context)
                throws IOException {
            LineNumberReader reader = new LineNumberReader(
                    new InputStreamReader(
                            context.getAssets().open(
                                    assetPath)), 8 * 1024);
            // Skip the first two lines.
            reader.readLine();
            reader.readLine();
            return reader;
        }

        /**
         * Get a list of all entries without wildcards from the asset.
         */
        final List readEntries(Context context) {
            LineNumberReader reader;
            List entries = new ArrayList();
            try {
                reader = openDataFile(context);
                // Reading stops at end of file or at the first empty line. Every line before that
                // must contain "|"; only the text before it is used, split on ";".
                for (String line; (line = reader.readLine()) != null
                        && line.length() > 0;) {
                    String[] fields = line.substring(0, line.indexOf("|"))
                            .split(";");
                    for (String alias : fields) {
                        // Aliases with "*" are left out because they are only filled in against a
                        // query in matchEntries.
                        if (!alias.contains("*")) {
                            // Split forms are added before the full alias, and all of them share
                            // this line's id.
                            for (String modalias : splitAliases(alias))
                                entries.add(new DriverEntry(source.sourceId,
                                        source.sourceId + "|"
                                                + reader.getLineNumber(),
                                        modalias));
                            entries.add(new DriverEntry(source.sourceId,
                                    source.sourceId + "|"
                                            + reader.getLineNumber(), alias));
                        }
                    }
                }
                reader.close();

            } catch (IOException e) {
                // On a read error, the entries gathered so far are still returned.
                AnalyticsLogger.recordException(e);
            }
            return entries;
        }

        String[] splitAliases(String alias) {
            return EMPTY;
        }

        /**
         * Get the entries of the asset that match the query. Wildcards in an
         * entry are filled in from the words of the line's first field.
         */
        final List matchEntries(Context context, PrinterQuery query) {
            List result = new ArrayList();
            LineNumberReader reader;
            try {
                reader = openDataFile(context);
                for (String line; (line = reader.readLine()) != null
                        && line.length() > 0;) {
                    String[] fields = line.substring(0, line.indexOf("|"))
                            .split(";");
                    if (fields.length > 0) {
                        // Each "*" is replaced, in order, by the next word of the first field. For
                        // first field "Acme P100", the descriptor "* *s" becomes "Acme P100s".
                        // Stars beyond the word count stay as they are.
                        String[] printerNames = fields[0].split(" ");
                        for(String fieldDescriptor: fields){
                            int i = 0;
                            while(fieldDescriptor.contains("*") && i < printerNames.length) {
                                fieldDescriptor = fieldDescriptor.replaceFirst("\\*", printerNames[i]);
                                i++;
                            }
                            // Split forms are matched before the whole descriptor, and each may
                            // add its own entry, so one line can give several entries with the
                            // same id.
                            for(String modelName : splitAliases(fieldDescriptor))
                                addMatches(result, modelName, query,
                                        reader.getLineNumber());
                            addMatches(result, fieldDescriptor, query,
                                    reader.getLineNumber());
                        }
                    }
                }
                reader.close();

            } catch (IOException e) {
                AnalyticsLogger.recordException(e);
            }
            return result;
        }
    }
}
