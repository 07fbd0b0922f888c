/*
 * Turns a printer's driver options into Android printer capabilities once the driver is ready, and
 * reports the printer's status to the discovery session. The registry calls onFinish, and the work
 * is posted to the main thread. There, paper, color, resolution and duplex options are translated
 * and the session is updated. When capabilities exist, a reachability probe runs on the service's
 * single-thread executor, and its result is posted back to the main thread as an idle or
 * unavailable status.
 */
package com.torrofen.printhand;

import android.graphics.Rect;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.Collections;

import util.OptionFormatter;

import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.Option;

import com.torrofen.printservice.core.Printer;

import logging.ErrorLogger;

import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;

class PrinterCapabilitiesListener implements DriverInstallListener {
    final DiscoverySession discoverySession;
    final PrinterId printerId;
    final Printer device;
    final PrinterInfo printerInfo;

    PrinterCapabilitiesListener(DiscoverySession discoverySession, PrinterId printerId, Printer printerDevice, PrinterInfo printerInfo) {
        this.discoverySession = discoverySession;
        this.printerId = printerId;
        this.device = printerDevice;
        this.printerInfo = printerInfo;
    }

    /**
     * Re-adds the printer with only its status changed; addPrinters updates the existing entry
     * with the same id.
     */
    private void addPrinterWithStatus(PrinterInfo printerInfo, int status) {
        discoverySession.addPrinters(Collections.singletonList(
                new PrinterInfo.Builder(printerInfo).setStatus(status).build()));
    }

    private void reportStatus(final Printer device, final PrinterInfo printerInfo) {
        boolean online;
        try {
            // Opening the transport is the only reachability test, and any exception counts as
            // offline. This runs on the service's single executor thread, so a slow open delays
            // later tasks there, including document rendering.
            device.openTransport();
            online = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            online = false;
        }

        final int status = online ? PrinterInfo.STATUS_IDLE : PrinterInfo.STATUS_UNAVAILABLE;
        discoverySession.service.mainHandler.post(() -> addPrinterWithStatus(printerInfo, status));
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int i) {
    }

    @Override
    public void onFinish(Result driverInfo) {
        discoverySession.service.mainHandler.post(() -> buildCapabilities(driverInfo, printerId, device, printerInfo));
    }

    private void buildCapabilities(Result driverInfo, PrinterId printerId, Printer device, PrinterInfo printerInfo) {
        // Any result other than OK leaves the printer without capabilities and shows it as
        // unavailable.
        if (driverInfo != Result.OK) {
            discoverySession.addPrinters(Collections.singletonList(
                    new PrinterInfo.Builder(printerInfo).setStatus(PrinterInfo.STATUS_UNAVAILABLE).build()));
        } else {
            PrinterCapabilitiesInfo.Builder capBuilder =
                    new PrinterCapabilitiesInfo.Builder(printerId);
            int supportedColorModes = 0;
            int defaultColorMode = 0;
            int supportedDuplexModes = 0;
            int defaultDuplexMode = 0;
            boolean hasMediaSize = false;

            for (Option option : device.getOptionList()) {
                switch (option.getId()) {

                    case "paper": {
                        // Margins start at Integer.MAX_VALUE and shrink to the smallest edge found
                        // across all paper sizes, so the minimum margins fit every size. With no
                        // paper values they stay at MAX_VALUE, but hasMediaSize then stays false
                        // and these capabilities are not used.
                        Rect margins = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                        for (OptionValue value : option.getValuesList()) {
                            Paper sizeOption = (Paper) value;
                            // Sizes are in 1/72 inch, and MediaSize takes thousandths of an inch:
                            // a width of 612 becomes 612 * 1000 / 72 = 8500, with integer division
                            // truncating. The default is the value that is the same object as the
                            // option's current value; identity decides, not equality.
                            capBuilder.addMediaSize(
                                    new PrintAttributes.MediaSize(
                                            sizeOption.getId(),
                                            OptionFormatter.getPaperName(discoverySession.service, sizeOption),
                                            sizeOption.width * 1000 / 72,
                                            sizeOption.height * 1000 / 72),
                                    value == option.getValue());
                            margins.left = Math.min(margins.left, sizeOption.printArea.left * 1000 / 72);
                            margins.top = Math.min(margins.top, sizeOption.printArea.top * 1000 / 72);
                            // The right and bottom margins are the gaps between the printable
                            // area's far edges and the paper's width and height.
                            margins.right = Math.min(margins.right,
                                    (sizeOption.width - sizeOption.printArea.right) * 1000 / 72);
                            margins.bottom = Math.min(margins.bottom,
                                    (sizeOption.height - sizeOption.printArea.bottom) * 1000 / 72);
                            hasMediaSize = true;
                        }
                        capBuilder.setMinMargins(new PrintAttributes.Margins(
                                margins.left, margins.top, margins.right, margins.bottom));
                        break;
                    }

                    case "color_mode":
                        for (OptionValue value : option.getValuesList()) {
                            int mode;
                            // Value ids other than color and gray add nothing to the mask; if such
                            // a value is current, the default stays 0.
                            switch (value.getId()) {
                                case "color":
                                    mode = PrintAttributes.COLOR_MODE_COLOR;
                                    break;
                                case "gray":
                                    mode = PrintAttributes.COLOR_MODE_MONOCHROME;
                                    break;
                                default:
                                    mode = 0;
                            }
                            supportedColorModes |= mode;
                            if (value == option.getValue()) {
                                defaultColorMode = mode;
                            }
                        }
                        break;

                    case "printoutmode":
                        for (OptionValue value : option.getValuesList()) {
                            PrintoutMode res = (PrintoutMode) value;
                            // Resolution ids, like the media size ids above, are the option value
                            // ids; applyChosenOptions matches them back to pick driver values when
                            // a job is queued.
                            capBuilder.addResolution(
                                    new PrintAttributes.Resolution(
                                            value.getId(),
                                            OptionFormatter.getResolutionName(discoverySession.service, res),
                                            dpi(res, device, true),
                                            dpi(res, device, false)),
                                    value == option.getValue());
                        }
                        break;

                    case "duplexmode":
                        // The PrintAttributes duplex constants and setDuplexModes exist only from
                        // API 23, so older versions skip this option.
                        if (Build.VERSION.SDK_INT >= 23) {
                            for (OptionValue value : option.getValuesList()) {
                                int mode;
                                switch (value.getId()) {
                                    // Both long-edge ids map to the same mode; unknown ids add 0.
                                    case "DuplexOn":
                                    case "DuplexNoTumble":
                                        mode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                                        break;
                                    case "DuplexTumble":
                                        mode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                                        break;
                                    case "DuplexOff":
                                    case "None":
                                        mode = PrintAttributes.DUPLEX_MODE_NONE;
                                        break;
                                    default:
                                        mode = 0;
                                }
                                supportedDuplexModes |= mode;
                                if (value == option.getValue()) {
                                    defaultDuplexMode = mode;
                                }
                            }
                        }
                        break;
                }
            }

            // A printer offering no recognised color mode, or monochrome only, is given both modes
            // with color as the default. For example, a gray-only option gives mask MONOCHROME,
            // which is replaced by COLOR | MONOCHROME with default COLOR.
            if (supportedColorModes == 0 || supportedColorModes == PrintAttributes.COLOR_MODE_MONOCHROME) {
                defaultColorMode = PrintAttributes.COLOR_MODE_COLOR;
                supportedColorModes = PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME;
            }

            capBuilder.setColorModes(supportedColorModes, defaultColorMode);
            // Duplex modes are set only when at least one recognised duplex value was seen.
            if (Build.VERSION.SDK_INT >= 23 && supportedDuplexModes > 0) {
                capBuilder.setDuplexModes(supportedDuplexModes, defaultDuplexMode);
            }

            // Without any paper size the printer is shown as unavailable, with no capabilities
            // attached.
            if (hasMediaSize) {
                PrinterInfo updatedInfo = new PrinterInfo.Builder(printerInfo)
                        .setCapabilities(capBuilder.build()).build();
                discoverySession.service.executor.execute(() -> reportStatus(device, updatedInfo));
            } else {
                addPrinterWithStatus(printerInfo, PrinterInfo.STATUS_UNAVAILABLE);
            }
        }
    }

    /**
     * A printout mode's resolution ("600" or "600x300", horizontal first); a mode that names none
     * prints at the driver's current resolution.
     */
    private static int dpi(PrintoutMode mode, Printer device, boolean horizontal) {
        // Only a lowercase x separates the two values: "600x300" gives 600 horizontal and 300
        // vertical, while "600X300" fails to parse, is logged and falls back to the driver
        // context.
        String resolution = mode.resolution;
        if (resolution != null && !resolution.trim().isEmpty()) {
            try {
                int separator = resolution.indexOf('x');
                if (separator < 0) {
                    return Integer.parseInt(resolution.trim());
                }
                return Integer.parseInt((horizontal ? resolution.substring(0, separator) : resolution.substring(separator + 1)).trim());
            } catch (NumberFormatException e) {
                ErrorLogger.log(e);
            }
        }
        return horizontal ? device.getDriverContext().getHorizontalResolution() : device.getDriverContext().getVerticalResolution();
    }
}
