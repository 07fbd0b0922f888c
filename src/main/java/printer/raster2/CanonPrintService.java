/*
 * Acts as a printer driver that offers paper, resolution and duplex choices and turns a print job
 * into a stream of XML command blocks followed by JPEG page data. fillOptions hands capability
 * objects to a sink, and buildJob reads the chosen values back from the request settings. buildJob
 * then gives the job sink a writer lambda. The writer sends StartJob, then one to six
 * SetConfiguration blocks depending on the duplex and gray choices. For each page it sends a
 * SendData header and the raw JPEG bytes, and ends with EndJob. Every block carries the same fixed
 * job ID and is flushed before the next one starts.
 */
package printer.raster2;

import app.printing.ErrorCallback;
import app.drivers.DriverHost;
import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CanonPrintService extends PrinterDriver
{
    public CanonPrintService(DriverHost host, String modelName, String remoteModelName)
    {
        super(host, modelName, remoteModelName, true, false);
    }

    @Override
    protected void fillOptions(Context c, CapabilitiesSink sink)
    {
        // The last string of each entry is what buildJob later reads back as media.extra and sends
        // verbatim as the papersize value.
        MediaCapabilities.PaperSize[] ps = new MediaCapabilities.PaperSize[] {
                new MediaCapabilities.PaperSize("photo4x6", 288, 432, 9, 9, 9, 9, "na_index-4x6_4x6in"),
                new MediaCapabilities.PaperSize("l", 252, 360, 9, 9, 9, 9, "custom_canon_89x127mm"),
                new MediaCapabilities.PaperSize("5x7in", 360, 504, 9, 9, 9, 9, "na_5x7_5x7in"),
                new MediaCapabilities.PaperSize("letter", 612, 792, 9, 9, 9, 9, "na_letter_8.5x11in"),
                new MediaCapabilities.PaperSize("a4", 595, 842, 9, 9, 9, 9, "iso_a4_210x297mm"),
        };
        // The default name "a4" must match one of the entry names above.
        MediaCapabilities mcap = new MediaCapabilities("a4", ps);
        sink.add(mcap);

        // Resolution names also drive the other job settings. Only "photo" selects photographic
        // paper with borderless printing. "normal" and "normal.gray" share 300x300 and differ only
        // in whether the monochrome blocks are sent.
        ResolutionOption.Resolution rs[] = new ResolutionOption.Resolution[] {
                new ResolutionOption.Resolution("normal", 300, 300),
                new ResolutionOption.Resolution("normal.gray", 300, 300),
                new ResolutionOption.Resolution("photo", 600, 600),
        };
        ResolutionOption ropt = new ResolutionOption("normal", rs);
        sink.add(ropt);

        // buildJob only checks whether the name equals "None", so any other entry added here would
        // also turn duplex on.
        DuplexCapabilities.DuplexOption me[] = new DuplexCapabilities.DuplexOption[] {
                new DuplexCapabilities.DuplexOption("None", false),
                new DuplexCapabilities.DuplexOption("DuplexNoTumble", false),
        };
        DuplexCapabilities dcap = new DuplexCapabilities("None", me);
        sink.add(dcap);
    }

    @Override
    protected void buildJob(Context c, ErrorCallback ecb, PrinterDriver.PrintRequest pi, PrinterDriver.JobSink sink)
    {
        // The cache directory is read once, outside the lambda, and every page reuses a temp file
        // inside it.
        final File tmp = c.getExternalCacheDir();
        // The lambda only writes the job when the sink runs it. It receives the output stream and
        // the page source, and everything it writes goes to that single stream in order.
        sink.accept(null, (pids, out, src) -> {
            try
            {
                // For example, choosing "a4" gives media.extra "iso_a4_210x297mm", which becomes
                // the papersize element.
                MediaCapabilities.PaperSize media = pi.settings.get(MediaCapabilities.class).selected;
                String size = (String) media.extra;
                ResolutionOption p = pi.settings.get(ResolutionOption.class);
                String paperType;
                String borderless;

                // Both checks compare case-sensitively against "photo". "normal" and "normal.gray"
                // therefore both give stationery with borderless OFF.
                if (p.selected.name.equals("photo")) {
                    paperType = "photographic";
                } else {
                    paperType = "stationery";
                }

                if (p.selected.name.equals("photo")) {
                    borderless = "ON";
                } else {
                    borderless = "OFF";
                }

                boolean gray = p.selected.name.equals("normal.gray");

                DuplexCapabilities.DuplexOption duplex = pi.settings.get(DuplexCapabilities.class).selected;
                // This exact match decides whether the duplex SetConfiguration blocks below are
                // sent.
                boolean noDuplex = duplex.name.equals("None");
                // StartJob opens the command sequence. Strings are encoded with the platform
                // default charset through getBytes(), which is UTF-8 on Android and matches the
                // declared encoding.
                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                out.write("<ivec:contents>".getBytes());
                out.write("<ivec:operation>StartJob</ivec:operation>".getBytes());
                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                out.write("<ivec:bidi>0</ivec:bidi>".getBytes());
                out.write("</ivec:param_set>".getBytes());
                out.write("</ivec:contents>".getBytes());
                out.write("</cmd>".getBytes());
                // Flushing after each closing cmd tag pushes every command out whole before the
                // next begins. The same pattern repeats after every block.
                out.flush();
                // This base configuration block is always sent, whatever the choices, and carries
                // only paper size, type and borderless mode.
                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                out.write("<ivec:contents>".getBytes());
                out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                out.write(("<ivec:papersize>"+size+"</ivec:papersize>").getBytes());
                out.write(("<ivec:papertype>"+paperType+"</ivec:papertype>").getBytes());
                out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
                out.write("</ivec:param_set>".getBytes());
                out.write("</ivec:contents>".getBytes());
                out.write("</cmd>".getBytes());
                out.flush();
                // With any duplex choice other than "None", the settings block is sent again with
                // duplex on, and then once more with the long-side binding edge; each block
                // repeats the full paper settings.
                if (!noDuplex) {
                    out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                    out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                    out.write("<ivec:contents>".getBytes());
                    out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                    out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                    out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                    out.write(("<ivec:papersize>"+size+"</ivec:papersize>").getBytes());
                    out.write(("<ivec:papertype>"+paperType+"</ivec:papertype>").getBytes());
                    out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
                    out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                    out.write("</ivec:param_set>".getBytes());
                    out.write("</ivec:contents>".getBytes());
                    out.write("</cmd>".getBytes());
                    out.flush();
                    out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                    out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                    out.write("<ivec:contents>".getBytes());
                    out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                    out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                    out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                    out.write(("<ivec:papersize>"+size+"</ivec:papersize>").getBytes());
                    out.write(("<ivec:papertype>"+paperType+"</ivec:papertype>").getBytes());
                    out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
                    out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                    out.write("<ivec:stapleside>longside</ivec:stapleside>".getBytes());
                    out.write("</ivec:param_set>".getBytes());
                    out.write("</ivec:contents>".getBytes());
                    out.write("</cmd>".getBytes());
                    out.flush();
                }
                // The monochrome blocks come after any duplex blocks. Counting the
                // SetConfiguration blocks: none of gray or duplex sends 1, duplex only sends 3,
                // gray only sends 2, and gray with duplex sends 6.
                if (gray) {
                    out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                    out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                    out.write("<ivec:contents>".getBytes());
                    out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                    out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                    out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                    out.write(("<ivec:papersize>"+size+"</ivec:papersize>").getBytes());
                    out.write(("<ivec:papertype>"+paperType+"</ivec:papertype>").getBytes());
                    out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
                    // Each monochrome block still repeats the paper settings, so every
                    // SetConfiguration carries the full set and not just the change.
                    out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                    out.write("</ivec:param_set>".getBytes());
                    out.write("</ivec:contents>".getBytes());
                    out.write("</cmd>".getBytes());
                    out.flush();
                    // The duplex pair is sent again with monochrome included, so the last block in
                    // gray-plus-duplex mode holds every chosen setting at once.
                    if (!noDuplex) {
                        out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                        out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                        out.write("<ivec:contents>".getBytes());
                        out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                        out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                        out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                        out.write(("<ivec:papersize>"+size+"</ivec:papersize>").getBytes());
                        out.write(("<ivec:papertype>"+paperType+"</ivec:papertype>").getBytes());
                        out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
                        out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                        out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                        out.write("</ivec:param_set>".getBytes());
                        out.write("</ivec:contents>".getBytes());
                        out.write("</cmd>".getBytes());
                        out.flush();
                        out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                        out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                        out.write("<ivec:contents>".getBytes());
                        out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                        out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                        out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                        out.write(("<ivec:papersize>"+size+"</ivec:papersize>").getBytes());
                        out.write(("<ivec:papertype>"+paperType+"</ivec:papertype>").getBytes());
                        out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
                        out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                        out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                        out.write("<ivec:stapleside>longside</ivec:stapleside>".getBytes());
                        out.write("</ivec:param_set>".getBytes());
                        out.write("</ivec:contents>".getBytes());
                        out.write("</cmd>".getBytes());
                        out.flush();
                    }
                }
                // The page source calls back once per page, and f.provide delivers that page's
                // bitmap. The page, last and index arguments are not used here. All writes happen
                // on the same stream, in the order the pages arrive.
                src.run(
                        (page, last, f) -> f.provide((index, bitmap) -> {
                            try
                            {
                                // One fixed file name is reused for every page. It is written,
                                // measured, streamed and deleted before the callback returns, so
                                // pages must be handled one after another and not side by side.
                                File tfile = new File(tmp, "printservice.tmp");
                                FileOutputStream tout = new FileOutputStream(tfile);
                                // JPEG at quality 95. The compressed size is known only once the
                                // file is closed, so the file is written before the header.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, tout);
                                tout.close();
                                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                out.write("<ivec:contents>".getBytes());
                                out.write("<ivec:operation>SendData</ivec:operation>".getBytes());
                                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                out.write("<ivec:format>JPEG</ivec:format>".getBytes());
                                // datasize is the exact byte length of the temp file. The printer
                                // is told how many raw bytes follow this header, so the copy below
                                // must send the whole file and nothing more.
                                out.write(("<ivec:datasize>"+tfile.length()+"</ivec:datasize>").getBytes());
                                out.write("</ivec:param_set>".getBytes());
                                out.write("</ivec:contents>".getBytes());
                                out.write("</cmd>".getBytes());
                                out.flush();
                                FileInputStream fis = new FileInputStream(tfile);
                                // The JPEG bytes are copied in chunks of up to 65536 bytes,
                                // straight after the closing cmd tag with no separator. Only the
                                // number of bytes actually read is written.
                                byte[] rbuf = new byte[65536];
                                int nr;
                                while ((nr = fis.read(rbuf)) != -1) {
                                    out.write(rbuf, 0, nr);
                                }
                                fis.close();
                                out.flush();
                                // The temp file is removed after its bytes are sent, so the next
                                // page starts with a fresh file under the same name.
                                tfile.delete();
                            }
                            catch (Throwable e) {
                                // Rethrows unchecked so IOExceptions from file and stream work can
                                // leave the page callback unchanged. They then reach the outer
                                // catch and stop the job before EndJob is written.
                                throw sneakyThrow(e);
                            }
                        })
                );
                // EndJob is written only after src.run returns, which means after every page has
                // been sent.
                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                out.write("<ivec:contents>".getBytes());
                out.write("<ivec:operation>EndJob</ivec:operation>".getBytes());
                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                out.write("</ivec:param_set>".getBytes());
                out.write("</ivec:contents>".getBytes());
                out.write("</cmd>".getBytes());
                out.flush();
            }
            catch (Throwable e) {
                // Any failure in the settings lookup or the writing lands here, and the original
                // throwable is passed to whoever runs the lambda.
                throw sneakyThrow(e);
            }
        });
    }

    // Rethrows any throwable as-is, without wrapping and without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At call sites T is inferred as RuntimeException, so the compiler accepts the unchecked
        // cast, and the erased cast lets any throwable through. The RuntimeException return type
        // is never actually produced. It lets callers write "throw sneakyThrow(e)" so the compiler
        // sees that path end.
        throw (T) thrown;
    }
}
