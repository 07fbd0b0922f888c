// Stand-in part of the native driver runtime of the driver packs (com.torrofen.drv), which can't be
// had: drv_gutenprint's library is an IJS server, and Debian ships none for Gutenprint, so this one
// takes the driver's IJS calls and prints the pages through printer-driver-gutenprint's CUPS raster
// filter, with the PPD that package's driver tool makes for the model.
package com.torrofen.drv;

import com.torrofen.printservice.cups.RasterFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IJS server (protocol 0.35, as libijs serves it) run in this process in place of the pack's
 * library: the commands come on its standard input and the answers go out on its standard output;
 * the printer data goes to its standard error (OutputFD=2, the only output the driver asks for).
 * <p>
 * The parameters: OutputFD=2; NumChan=3, BitsPerSample=8, ColorSpace=DeviceRGB (the rows the
 * driver sends); Width and Height (pixels of a page); Dpi (XxY, the PPD's Resolution of that
 * HWResolution); PaperSize (WxH inches, the PPD's PageSize of that size); DeviceManufacturer;
 * DeviceModel (the Gutenprint driver name, whose PPD {@code gutenprint.5.3 cat} gives);
 * STP_VERSION (the version of the pack's data); and STP_name=value for any other Gutenprint
 * setting: the PPD's option name when it has one (PageSize, MediaType, InputSlot, Duplex ...),
 * else Stpname. Each page becomes a page of the CUPS raster that rastertogutenprint.5.3 reads,
 * with the environment the driver gives (STP_DATA_PATH: the pack's data) and the PPD.
 */
final class GutenprintIjsServer extends Process {
    private static final String DRIVER_TOOL = "/usr/lib/cups/driver/gutenprint.5.3";

    private static final int ACK = 0, NAK = 1, PING = 2, PONG = 3, OPEN = 4, CLOSE = 5, BEGIN_JOB = 6,
            END_JOB = 7, SET_PARAM = 12, BEGIN_PAGE = 14, SEND_DATA_BLOCK = 15, END_PAGE = 16, EXIT = 17;
    private static final int EIO = -2, EPROTO = -3, ERANGE = -4, ECOLORSPACE = -8, EUNKPARAM = -9;
    private static final int VERSION = 35;
    private static final byte[] HELO = {'I', 'J', 'S', '\n', (byte) 0252, 'v', '1', '\n'};
    private static final byte[] RESP = {'I', 'J', 'S', '\n', (byte) 0253, 'v', '1', '\n'};

    private final File filter;
    private final String[] env;
    private final File dir;
    private final StringBuffer log;

    private final OutputStream commandsIn;
    private final InputStream commands;
    private final OutputStream replies;
    private final InputStream repliesOut;
    private final OutputStream output;
    private final InputStream outputOut;
    private final Thread server;
    private volatile Integer status;

    private final Map<String, String> params = new LinkedHashMap<>();
    private File ppd;
    private String ppdText;
    private Process program;
    private OutputStream raster;
    private Thread programOutput;
    private RasterFile rasterFile;
    private int width;
    private int height;
    private int row;
    private final ByteArrayOutputStream rowBytes = new ByteArrayOutputStream();

    GutenprintIjsServer(File filter, String[] env, File dir, StringBuffer log) throws IOException {
        this.filter = filter;
        this.env = env;
        this.dir = dir;
        this.log = log;
        Pipe in = Pipe.open();
        commandsIn = Channels.newOutputStream(in.sink());
        commands = Channels.newInputStream(in.source());
        Pipe answers = Pipe.open();
        replies = Channels.newOutputStream(answers.sink());
        repliesOut = Channels.newInputStream(answers.source());
        Pipe data = Pipe.open();
        output = Channels.newOutputStream(data.sink());
        outputOut = Channels.newInputStream(data.source());
        server = new Thread(this::serve, "IJS server " + filter.getName());
        server.setDaemon(true);
        server.start();
    }

    private void serve() {
        int code = 0;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(commands));
            DataOutputStream out = new DataOutputStream(replies);
            // a client's greeting is answered with the server's; any other start ends the server
            byte[] greeting = new byte[HELO.length];
            in.readFully(greeting);
            if (!Arrays.equals(greeting, HELO)) {
                throw new IOException("not an IJS client's greeting");
            }
            out.write(RESP);
            out.flush();
            while (true) {
                int command = in.readInt();
                int size = in.readInt();
                if (size < 8) {
                    throw new IOException("IJS command " + command + " of " + size + " bytes");
                }
                byte[] args = new byte[size - 8];
                in.readFully(args);
                ByteBuffer arg = ByteBuffer.wrap(args);
                int result;
                switch (command) {
                case PING:
                    out.writeInt(PONG);
                    out.writeInt(12);
                    out.writeInt(VERSION);
                    out.flush();
                    continue;
                case OPEN:
                case BEGIN_JOB:
                case END_JOB:
                case CLOSE:
                    result = 0;
                    break;
                case SET_PARAM: {
                    arg.getInt();
                    int length = arg.getInt();
                    String pair = new String(args, 8, Math.min(length, args.length - 8), StandardCharsets.ISO_8859_1);
                    int zero = pair.indexOf('\0');
                    result = zero < 0 ? EPROTO : setParam(pair.substring(0, zero), pair.substring(zero + 1));
                    break;
                }
                case BEGIN_PAGE:
                    result = beginPage();
                    break;
                case SEND_DATA_BLOCK: {
                    arg.getInt();
                    byte[] data = new byte[arg.getInt()];
                    in.readFully(data);
                    result = sendData(data);
                    break;
                }
                case END_PAGE:
                    result = endPage();
                    break;
                case EXIT:
                    code = endJob();
                    reply(out, 0);
                    return;
                default:
                    result = EPROTO;
                }
                reply(out, result);
            }
        } catch (EOFException e) {
            // the driver closed the connection without EXIT
            code = endJob();
        } catch (IOException e) {
            error("IJS server: " + e.getMessage());
            code = 1;
        } finally {
            if (program != null && program.isAlive()) {
                program.destroy();
            }
            try {
                output.close();
                replies.close();
            } catch (IOException e) {
                // the driver no longer reads the printer data
            }
            synchronized (this) {
                status = code;
                notifyAll();
            }
        }
    }

    private static void reply(DataOutputStream out, int result) throws IOException {
        out.writeInt(result == 0 ? ACK : NAK);
        out.writeInt(result == 0 ? 8 : 12);
        if (result != 0) {
            out.writeInt(result);
        }
        out.flush();
    }

    private void error(String message) {
        log.append("ERROR: ").append(message).append('\n');
    }

    private int setParam(String key, String value) {
        switch (key) {
        case "OutputFD":
            if (!value.equals("2")) return ERANGE;
            break;
        case "NumChan":
            if (!value.equals("3")) return ECOLORSPACE;
            break;
        case "BitsPerSample":
            if (!value.equals("8")) return ECOLORSPACE;
            break;
        case "ColorSpace":
            if (!value.equals("DeviceRGB")) return ECOLORSPACE;
            break;
        case "Width":
        case "Height":
            if (number(value) <= 0) return ERANGE;
            break;
        case "Dpi":
        case "PaperSize":
            if (pair(value) == null) return ERANGE;
            break;
        case "DeviceManufacturer":
        case "STP_VERSION":
            break;
        case "DeviceModel":
            if (!makePpd(value)) return ERANGE;
            break;
        default:
            if (!key.startsWith("STP_") || key.length() == 4) return EUNKPARAM;
        }
        params.put(key, value);
        return 0;
    }

    /** Writes the PPD of a Gutenprint driver (escp2-c80, pcl-...) with the package's driver tool. */
    private boolean makePpd(String model) {
        try {
            File file = File.createTempFile("gutenprint-" + model.replaceAll("[^A-Za-z0-9_.-]", "_"), ".ppd");
            file.deleteOnExit();
            Process tool = new ProcessBuilder(DRIVER_TOOL, "cat", "gutenprint.5.3://" + model + "/expert")
                    .redirectOutput(file).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (tool.waitFor() != 0 || file.length() == 0) {
                error("no Gutenprint driver " + model);
                file.delete();
                return false;
            }
            ppd = file;
            ppdText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            return true;
        } catch (IOException | InterruptedException e) {
            error("Gutenprint driver tool: " + e.getMessage());
            return false;
        }
    }

    private int beginPage() {
        if (!params.containsKey("Width") || !params.containsKey("Height") || ppd == null) {
            error("IJS page without Width, Height or DeviceModel");
            return EPROTO;
        }
        try {
            if (program == null) {
                int result = startProgram();
                if (result != 0) return result;
            }
            width = number(params.get("Width"));
            height = number(params.get("Height"));
            row = 0;
            rowBytes.reset();
            rasterFile.writePageHeader(raster, width, height);
            return 0;
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** Starts rastertogutenprint with the options the parameters name, and the raster stream to it. */
    private int startProgram() throws IOException {
        List<String> options = new ArrayList<>();
        if (params.containsKey("PaperSize")) {
            double[] inches = pair(params.get("PaperSize"));
            String size = findChoice("PaperDimension", "\"\\s*([\\d.]+)\\s+([\\d.]+)", inches[0] * 72, inches[1] * 72, 1);
            if (size == null) {
                error("no paper of " + params.get("PaperSize") + " inches for " + params.get("DeviceModel"));
                return ERANGE;
            }
            options.add("PageSize=" + size);
        }
        if (params.containsKey("Dpi")) {
            double[] dpi = pair(params.get("Dpi"));
            String resolution = findChoice("Resolution", "HWResolution\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)", dpi[0], dpi[1], 0);
            if (resolution == null) {
                error("no resolution of " + params.get("Dpi") + " dpi for " + params.get("DeviceModel"));
                return ERANGE;
            }
            options.add("Resolution=" + resolution);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            if (key.startsWith("STP_") && !key.equals("STP_VERSION")) {
                String name = key.substring(4);
                if (!ppdText.contains("*OpenUI *" + name + "/") && !ppdText.contains("*OpenUI *" + name + ":")) {
                    name = "Stp" + name;
                }
                options.add(name + "=" + param.getValue());
            }
        }
        String optionList = String.join(" ", options);
        rasterFile = new RasterFile(ppd, optionList);
        List<String> environment = new ArrayList<>(env != null ? Arrays.asList(env) : System.getenv().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(java.util.stream.Collectors.toList()));
        environment.add("PPD=" + ppd.getAbsolutePath());
        program = Runtime.getRuntime().exec(new String[]{filter.getAbsolutePath(), "1", "android", "document", "1", optionList},
                environment.toArray(new String[0]), dir);
        raster = new BufferedOutputStream(program.getOutputStream());
        programOutput = copy(program.getInputStream(), output);
        Thread programLog = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(program.getErrorStream(), StandardCharsets.ISO_8859_1))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (!line.startsWith("DEBUG")) {
                        log.append(line).append('\n');
                    }
                }
            } catch (IOException e) {
                // the program has ended
            }
        }, "IJS server log");
        programLog.setDaemon(true);
        programLog.start();
        rasterFile.writeFileHeader(raster);
        return 0;
    }

    /** The choice of a PPD keyword whose value holds the two numbers (within tolerance), or null. */
    private String findChoice(String keyword, String numbers, double first, double second, double tolerance) {
        Matcher matcher = Pattern.compile("(?m)^\\*" + keyword + " ([^/:\\s]+)[^:]*:.*?" + numbers).matcher(ppdText);
        while (matcher.find()) {
            if (Math.abs(Double.parseDouble(matcher.group(2)) - first) <= tolerance
                    && Math.abs(Double.parseDouble(matcher.group(3)) - second) <= tolerance) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private int sendData(byte[] data) {
        if (rasterFile == null) return EPROTO;
        try {
            rowBytes.write(data);
            byte[] bytes = rowBytes.toByteArray();
            int lineLength = width * 3;
            int used = 0;
            int[] pixels = new int[width];
            for (; used + lineLength <= bytes.length; used += lineLength) {
                if (row < height) {
                    for (int x = 0; x < width; x++) {
                        int at = used + x * 3;
                        pixels[x] = 0xff000000 | (bytes[at] & 0xff) << 16 | (bytes[at + 1] & 0xff) << 8 | bytes[at + 2] & 0xff;
                    }
                    rasterFile.writePageStripe(raster, pixels, row++, 1, 1);
                }
            }
            rowBytes.reset();
            rowBytes.write(bytes, used, bytes.length - used);
            return 0;
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** Ends the page, white below the rows the driver sent. */
    private int endPage() {
        if (rasterFile == null) return EPROTO;
        try {
            int[] white = new int[width];
            Arrays.fill(white, 0xffffffff);
            while (row < height) {
                rasterFile.writePageStripe(raster, white, row++, 1, 1);
            }
            raster.flush();
            return 0;
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** Ends the raster and waits for the program to print it; gives its exit status. */
    private int endJob() {
        if (program == null) return 0;
        try {
            raster.close();
            int code = program.waitFor();
            programOutput.join();
            return code;
        } catch (IOException e) {
            failed(e);
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    private int failed(IOException e) {
        error(filter.getName() + ": " + e.getMessage());
        return EIO;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "AxB" as two numbers, or null. */
    private static double[] pair(String value) {
        String[] parts = value.toLowerCase(Locale.US).split("x");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Thread copy(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } catch (IOException e) {
                // the driver no longer takes the printer data
            }
        }, "IJS server output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public OutputStream getOutputStream() {
        return commandsIn;
    }

    @Override
    public InputStream getInputStream() {
        return repliesOut;
    }

    /** The printer data (OutputFD=2). */
    @Override
    public InputStream getErrorStream() {
        return outputOut;
    }

    @Override
    public synchronized int waitFor() throws InterruptedException {
        while (status == null) {
            wait();
        }
        return status;
    }

    @Override
    public int exitValue() {
        Integer code = status;
        if (code == null) {
            throw new IllegalThreadStateException("IJS server still runs");
        }
        return code;
    }

    /**
     * Unlike Process.destroy, which kills the process, this closes the read end of the command
     * pipe and destroys the filter program it started, if any; it does not stop the server thread,
     * whose status is set only when that thread leaves its loop, so waitFor can still block after
     * this.
     */
    @Override
    public void destroy() {
        try {
            commands.close();
        } catch (IOException e) {
            // already closed
        }
        if (program != null) {
            program.destroy();
        }
    }
}
