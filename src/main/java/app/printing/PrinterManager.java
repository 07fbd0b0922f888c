/*
 * Keeps the current default printer session and a most-recent-first list of printers, loads both
 * from PrinterStorage at construction and saves both after each change. dispatchJob prepares a
 * session that is not ready, choosing a path by its connectionType. Discovery paths run on one
 * background thread: they find the device again (shared host, cloud share, repository, Bluetooth,
 * Wi-Fi Direct, network or cloud server), match it against the session's identifiers and call the
 * matching ActivityPrinter setup method. File output and URI-configured connections are set up
 * inline on the caller's thread. Results come back as PrintResult through ResultCallback.
 * searchPrinters runs a driver lookup on the same worker thread, logs a status to analytics and
 * posts the list to the main thread.
 */
package app.printing;

import kotlin.Pair;
import kotlin.Unit;

import print.session.PrintSession;

import printer.raster2.BusinessPrinterDriver;
import printer.raster2.GenericFilePrinter;
import printer.raster2.PrintHandClientDriver;

import connection.Connection;
import connection.IppConnection;
import connection.LpdConnection;
import connection.ReusableConnection;
import connection.SocketConnection;
import connection.StarMicronicsConnection;
import connection.WprtConnection;

import app.printer.PrinterStorage;

import app.analytics.AnalyticsLogger;
import app.printer.discovery.PrinterDiscovery.CredentialsProvider;
import app.printer.discovery.PrinterDiscovery.ShareListResult;
import app.printer.discovery.PrinterDiscovery.SharedPrinter;
import app.printer.discovery.SharedPrinterEnumeratorKt;
import app.render.PrintConfig;
import app.render.DriverRegistry;
import render.DriverType;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torrofen.printhand.ui.ActivityPrinter;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import printer.discovery.PrinterDiscovery;
import printer.net.LprDiscovery;
import printing.ipp.PrinterProtocol;
import app.lpd.LpdClient;
import socket.SocketExchange;
import print.discovery.PrinterClient;
import printapi.PrinterService;
import repository.PrinterRepository;
import app.wifi.direct.WifiDirectHelper;
import app.print.WsdPrinter;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

import bluetooth.PrinterConnector;

public class PrinterManager {

    /**
     * The list is copy-on-write, so callers iterating the list from getPrinters() are not
     * disturbed by concurrent changes. setDefaultPrinter puts its session at index 0.
     */
    private final List printers = new CopyOnWriteArrayList();

    /**
     * There is one worker thread, so discovery tasks and searches run one at a time in submission
     * order. A long discovery delays every later job and search.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * This handler is used only to deliver search results on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Application application;

    private final CredentialsProvider cloudSession;

    private final PrinterService.ClientAppInfo cloudContext;

    private final ErrorCallback callback;

    private final PrintPreferences preferences;

    private final PrinterSettings settings;

    /**
     * Null when nothing was stored, or after removeSession or setDefaultPrinter(null).
     */
    private PrintSession defaultPrinter;

    public PrinterManager(Application application, PrinterSettings settings,
            PrinterService.ClientAppInfo cloudContext, CredentialsProvider cloudSession, ErrorCallback callback) {
        this.application = application;
        this.settings = settings;
        this.preferences = new PrintPreferences(application);
        this.cloudContext = cloudContext;
        this.cloudSession = cloudSession;
        this.callback = callback;
        // This runs after all final fields are set, because both storage loaders are handed this
        // manager.
        defaultPrinter = PrinterStorage.loadCurrentPrinter(application, this);
        printers.addAll(PrinterStorage.loadRecentPrinters(application, this));
    }

    /**
     * The default is cleared only if it is this exact instance, which is a reference comparison.
     * Removal from the list uses equals. Both the default and the list are saved even when the
     * session was not present.
     */
    public void removeSession(PrintSession session) {
        if (defaultPrinter == session) {
            defaultPrinter = null;
        }
        printers.remove(session);
        PrinterStorage.saveCurrentPrinter(application, defaultPrinter);
        PrinterStorage.saveRecentPrinters(application, printers);
    }

    /**
     * Discovers hosts and picks the one whose service name, prefixed with "@", ends the session's
     * first identifier. It then lists that host's printers and sets up the one whose ids overlap
     * the session's. If no host or no printer matches, the result is failure 10; an exception
     * gives failure 1.
     */
    private void printViaSharedPrinter(final PrintSession printer, final ResultCallback callback) {
        try {
            // A one-element array lets the lambda hand the matched host back to this method.
            PrinterClient.PrinterHost[] hosts = new PrinterClient.PrinterHost[1];
            PrinterClient.PrinterInfo2 fake = null;
            CompletableDeferred flow = CompletableDeferredKt.CompletableDeferred(null);
            // hosts[0] is read as soon as this call returns, so only hosts reported to the lambda
            // before then can match.
            PrinterClient.startDiscovery(application, preferences.getWifiInitTimeout(), (list) -> {
                for (PrinterClient.PrinterHost host : (List<PrinterClient.PrinterHost>) list) {
                    // Only the first element the identifier set's iterator returns is tested. For
                    // example, "printer@office" matches a host whose service name is "office".
                    if (((String) printer.identifiers.iterator().next()).endsWith("@" + host.getServiceName())) {
                        hosts[0] = host;
                        flow.complete(Unit.INSTANCE);
                        break;
                    }
                }
                return Unit.INSTANCE;
            });
            PrinterClient.PrinterHost host = hosts[0];
            if (host != null) {
                for (PrinterClient.PrinterInfo2 f : (List<PrinterClient.PrinterInfo2>) PrinterClient
                        .listPrintersBlocking(host)) {
                    // The break leaves only the id loop. A later printer in the list that also
                    // matches replaces an earlier one.
                    for (String id : (Set<String>) ActivityPrinter.getSharedPrinterIds(this, f).identifiers) {
                        if (printer.identifiers.contains(id)) {
                            fake = f;
                            break;
                        }
                    }
                }
                if (fake != null) {
                    PrintHandClientDriver.FakeDriverFactory factory = new PrintHandClientDriver.FakeDriverFactory(fake);
                    // The driver group is built from a FakeDriverFactory around the matched
                    // printer, not from a make and model lookup.
                    ActivityPrinter.setupSharedPrinter(printer, fake,
                            DriverRegistry.wrapDriverPack(factory).createDriverGroup("", ""));
                    callback.onResult(PrintResult.success());
                } else {
                    // Each lookup path uses code 10 when discovery gave a result but nothing
                    // matched the session.
                    callback.onResult(PrintResult.failure(10, ""));
                }
            } else {
                callback.onResult(PrintResult.failure(10, ""));
            }
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
            callback.onResult(PrintResult.failure(1, "Get printers failed"));
        }
    }

    /**
     * Enumerates shares on the session's hostName using the cloud credentials and matches them by
     * name against serialNumber. An enumeration error is recorded but does not by itself fail the
     * call: a non-null printer set is still searched.
     */
    private void printViaCloudPrinter(final PrintSession printer, final ResultCallback callback) {
        ShareListResult result = SharedPrinterEnumeratorKt.enumerateSharedPrinters(printer.hostName, cloudSession);
        if (result.getError() != null) {
            AnalyticsLogger.recordException(result.getError());
        }
        if (result.getPrinters() != null) {
            SharedPrinter fake = null;
            // There is no break, so the last share whose name equals serialNumber wins.
            for (SharedPrinter f : (Set<SharedPrinter>) result.getPrinters()) {
                if (f.getName().equals(printer.serialNumber)) {
                    fake = f;
                }
            }
            if (fake != null) {
                ActivityPrinter.setupCloudPrinter(printer, fake, cloudSession,
                        DriverRegistry.findDriver(printer.getMake(), printer.getModel()));
                callback.onResult(PrintResult.success());
            } else {
                callback.onResult(PrintResult.failure(10, ""));
            }
        } else {
            // A null printer set gives code 3, whether or not an error was recorded above.
            callback.onResult(PrintResult.failure(3, "Get printers failed"));
        }
    }

    /**
     * Loads repository printers synchronously, passing the Wi-Fi flag from settings, and sets up
     * the printer whose ids overlap the session's.
     */
    private void printViaDiscoveredPrinter(final PrintSession printer, final ResultCallback callback) {
        try {
            PrinterRepository.PrinterInfo fake = null;
            // The last printer with a matching identifier wins
            for (PrinterRepository.PrinterInfo f : (Iterable<PrinterRepository.PrinterInfo>) PrinterRepository
                    .loadPrinters(application, settings.isWifiEnabled())) {
                for (String id : (Set<String>) ActivityPrinter.getRepositoryPrinterIds(this, f).identifiers) {
                    if (printer.identifiers.contains(id)) {
                        fake = f;
                        break;
                    }
                }
            }
            if (fake != null) {
                ActivityPrinter.setupRepositoryPrinter(printer, fake, application, settings,
                        preferences, DriverRegistry.findDriver(printer.getMake(), printer.getModel()));
                callback.onResult(PrintResult.success());
            } else {
                callback.onResult(PrintResult.failure(10, ""));
            }
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
            // Exceptions here report code 2, the same code the Bluetooth path uses.
            callback.onResult(PrintResult.failure(2, "Get printers failed"));
        }
    }

    /**
     * Bluetooth discovery is given the init timeout and the flow deferred. The lambda stores a
     * host whose ids overlap the session's and completes flow.
     */
    private void printViaBluetooth(final PrintSession printer, final ResultCallback callback) {
        try {
            PrinterConnector.PortSettings[] hosts = new PrinterConnector.PortSettings[1];
            CompletableDeferred flow = CompletableDeferredKt.CompletableDeferred(null);
            PrinterConnector.discoverPrinters(application, preferences.getBluetoothInitTimeout(),
                    flow, (list) -> {
                        for (PrinterConnector.PortSettings host : (List<PrinterConnector.PortSettings>) list) {
                            for (String id : (Set<String>) ActivityPrinter.getBluetoothPrinterIds(this, host).identifiers) {
                                if (printer.identifiers.contains(id)) {
                                    hosts[0] = host;
                                    flow.complete(Unit.INSTANCE);
                                    // The break exits only the id loop. A later matching host in
                                    // the same list overwrites hosts[0], and the second
                                    // flow.complete returns false because the deferred is already
                                    // completed.
                                    break;
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    });
            // This is read after discoverPrinters returns. Null means the lambda saw no matching
            // host.
            PrinterConnector.PortSettings fake = hosts[0];
            if (fake != null) {
                ActivityPrinter.setupBluetoothPrinter(printer, fake, application,
                        DriverRegistry.findDriver(printer.getMake(), printer.getModel()));
                callback.onResult(PrintResult.success());
            } else {
                callback.onResult(PrintResult.failure(10, ""));
            }
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
            callback.onResult(PrintResult.failure(2, "Get printers failed"));
        }
    }

    /**
     * Same pattern as the Bluetooth path, but it uses Wi-Fi Direct peers and the Wi-Fi Direct init
     * timeout.
     */
    private void printViaWifiDirect(final PrintSession printer, final ResultCallback callback) {
        try {
            WifiDirectHelper.PeerInfo[] hosts = new WifiDirectHelper.PeerInfo[1];
            CompletableDeferred flow = CompletableDeferredKt.CompletableDeferred(null);
            WifiDirectHelper.discoverPeersAsync(application, preferences.getWifiDirectInitTimeout(), flow,
                    (list) -> {
                        for (WifiDirectHelper.PeerInfo host : (List<WifiDirectHelper.PeerInfo>) list) {
                            for (String id : (Set<String>) ActivityPrinter.getWifiDirectPrinterIds(this, host).identifiers) {
                                if (printer.identifiers.contains(id)) {
                                    hosts[0] = host;
                                    flow.complete(Unit.INSTANCE);
                                    break;
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    });
            WifiDirectHelper.PeerInfo fake = hosts[0];
            if (fake != null) {
                ActivityPrinter.setupWifiDirectPrinter(printer, fake, application, preferences,
                        DriverRegistry.findDriver(printer.getMake(), printer.getModel()));
                callback.onResult(PrintResult.success());
            } else {
                callback.onResult(PrintResult.failure(10, ""));
            }
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
            // Wi-Fi Direct exceptions report code 13.
            callback.onResult(PrintResult.failure(13, "Get printers failed"));
        }
    }

    /**
     * Unlike the other paths, this one tells two cases apart. If discovery never delivered a list,
     * the result is code 1; if a list arrived but nothing matched, the result is code 10. Errors
     * handed to the lambda are recorded rather than caught.
     */
    private void printViaNetwork(final PrintSession printer, final ResultCallback callback) {
        PrinterDiscovery.PrinterInfo2[] hosts = new PrinterDiscovery.PrinterInfo2[1];
        // The flag stays null until a non-null list arrives, even an empty one. That is what
        // separates "no discovery result" from "no match".
        Boolean[] received = new Boolean[1];
        CompletableDeferred flow = CompletableDeferredKt.CompletableDeferred(null);
        PrinterDiscovery.launchDiscovery(application, preferences.getWifiInitTimeout(), flow, (list, ex) -> {
            if (list != null) {
                received[0] = Boolean.TRUE;
                for (PrinterDiscovery.PrinterInfo2 host : (List<PrinterDiscovery.PrinterInfo2>) list) {
                    for (String id : (Set<String>) ActivityPrinter.getNetworkPrinterIds(this, host).identifiers) {
                        if (printer.identifiers.contains(id)) {
                            hosts[0] = host;
                            flow.complete(Unit.INSTANCE);
                            break;
                        }
                    }
                }
            }
            // A list and an error may arrive in the same call; both are handled.
            if (ex != null) {
                AnalyticsLogger.recordException((Exception) ex);
            }
            return Unit.INSTANCE;
        });
        if (received[0] != null) {
            PrinterDiscovery.PrinterInfo2 host = hosts[0];
            if (host != null) {
                ActivityPrinter.setupNetworkPrinter(printer, host, application, preferences,
                        DriverRegistry.findDriver(printer.getMake(), printer.getModel()));
                callback.onResult(PrintResult.success());
            } else {
                callback.onResult(PrintResult.failure(10, ""));
            }
        } else {
            callback.onResult(PrintResult.failure(1, "Get printers failed"));
        }
    }

    /**
     * Reads the server URI and token saved in default preferences. If either is null or empty, it
     * fails with "Not signed" (code 4) before any network call. Otherwise it fetches the printer
     * list, blocking this worker thread, and matches printers by id.
     */
    private void printViaCloudServer(final ResultCallback callback, PrintSession session) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(application);
        String accessUri = shared.getString("auth_printhand_cloud_print_server", null);
        String authToken = shared.getString("auth_printhand_cloud_print_token", null);
        if (!TextUtils.isEmpty(accessUri) && !TextUtils.isEmpty(authToken)) {
            try {
                PrinterService.PrinterListResult2 xcloudPrinterList =
                        PrinterService.fetchPrintersBlocking(cloudContext, accessUri, authToken);
                PrinterService.PrinterInfo2 cloudPrinter = null;
                if (xcloudPrinterList.getJobs() != null) {
                    for (PrinterService.PrinterInfo2 j : (List<PrinterService.PrinterInfo2>) xcloudPrinterList.getJobs()) {
                        // There is no break, so the last printer whose id is among the session's
                        // identifiers wins.
                        if (session.identifiers.contains(j.getId())) {
                            cloudPrinter = j;
                        }
                    }
                    if (cloudPrinter != null) {
                        BusinessPrinterDriver.BusinessDriverFactory factory =
                                new BusinessPrinterDriver.BusinessDriverFactory(cloudContext, cloudPrinter);
                        ActivityPrinter.setupCloudServerPrinter(session, cloudPrinter, cloudContext,
                                DriverRegistry.wrapDriverPack(factory).createDriverGroup("", ""));
                        callback.onResult(PrintResult.success());
                    } else {
                        callback.onResult(PrintResult.failure(10, ""));
                    }
                } else if (xcloudPrinterList.getError() != null) {
                    // The server's error text is passed on as the failure message.
                    callback.onResult(PrintResult.failure(4, xcloudPrinterList.getError()));
                }
            } catch (Exception e) {
                AnalyticsLogger.recordException(e);
                callback.onResult(PrintResult.failure(4, "Get printers failed"));
            }
        } else {
            callback.onResult(PrintResult.failure(4, "Not signed"));
        }
    }

    /**
     * createJob hands this method to every PrintSession. It saves the current default and the
     * whole list, whichever session triggered it.
     */
    private void persistPrinters(PrintSession session) {
        PrinterStorage.saveCurrentPrinter(application, defaultPrinter);
        PrinterStorage.saveRecentPrinters(application, printers);
    }

    /**
     * A null or already-ready session succeeds at once, with no other work. Discovery types are
     * queued on the executor, and their callback fires on that worker thread. Types 11 and 6
     * finish on the caller's thread before this method returns.
     */
    public void dispatchJob(PrintSession session, ResultCallback callback) {
        if (session == null || session.isReady()) {
            callback.onResult(PrintResult.success());
            return;
        }
        switch (session.connectionType) {
            case 5:
                executor.execute(() -> printViaSharedPrinter(session, callback));
                return;
            case 3:
                executor.execute(() -> printViaCloudPrinter(session, callback));
                return;
            case 4:
                executor.execute(() -> printViaDiscoveredPrinter(session, callback));
                return;
            case 8:
                executor.execute(() -> printViaCloudServer(callback, session));
                return;
            case 1:
                executor.execute(() -> printViaBluetooth(session, callback));
                return;
            case 12:
                executor.execute(() -> printViaWifiDirect(session, callback));
                return;
            case 0:
                executor.execute(() -> printViaNetwork(session, callback));
                return;
            case 11:
                // File output needs no discovery. Its driver group comes from the generic file
                // service.
                ActivityPrinter.setupFilePrinter(session, DriverRegistry
                        .wrapDriverPack(new GenericFilePrinter.GenericFileService()).createDriverGroup("", ""));
                callback.onResult(PrintResult.success());
                return;
            case 6: {
                // Connection configured by protocol name and printer URI
                Connection connection = null;
                // For this type, the job name holds the protocol and the user name holds the
                // printer URI.
                String protocol = session.getJobName();
                if (protocol != null) {
                    try {
                        switch (protocol) {
                            case "StarMicronics":
                                connection = new StarMicronicsConnection();
                                break;
                            default:
                                String token = session.getUserName().replaceAll(
                                        "\\s+", "");
                                URI uri = new URI(token);
                                String host = uri.getHost();
                                // getPort() returns -1 when the URI has no explicit port. That
                                // value is passed on unchanged.
                                int port = uri.getPort();
                                String path = uri.getPath();
                                // The leading slash is removed, so "/ipp/print" becomes
                                // "ipp/print" for the LPD, IPP and WPRT targets. getPath() is null
                                // for an opaque URI, and the resulting exception ends as failure
                                // 8.
                                if (path.startsWith("/")) {
                                    path = path.substring(1);
                                }
                                // A protocol not listed here leaves connection null, which leads
                                // to failure 8.
                                switch (protocol) {
                                    case "RAW":
                                        connection = new SocketConnection(host,
                                                new SocketExchange.CommunicateInfo(port),
                                                preferences.rawTimeoutProvider);
                                        break;
                                    case "LPD":
                                        connection = new LpdConnection(host,
                                                new LpdClient.LpdTarget(port, path),
                                                preferences.lpdTimeoutProvider);
                                        break;
                                    case "IPP":
                                        connection = new IppConnection(host, null,
                                                new PrinterProtocol.ProtocolFeatures(port, path),
                                                preferences.ippTimeoutProvider,
                                                application.getExternalCacheDir(), application);
                                        break;
                                    case "BJNP":
                                        connection = new ReusableConnection(host,
                                                new LprDiscovery.LprInfo(port),
                                                preferences.bjnpTimeoutProvider);
                                        break;
                                    case "WPRT":
                                        connection = new WprtConnection(host,
                                                new WsdPrinter.PortInfo(port, path),
                                                preferences.wprtTimeoutProvider,
                                                application.getExternalCacheDir());
                                        break;
                                }
                        }
                    } catch (Exception e) {
                        // URI syntax errors and any other exceptions are recorded and also end as
                        // failure 8.
                        AnalyticsLogger.recordException(e);
                    }
                }
                if (connection != null) {
                    // The session receives an empty map and a single-entry connection list,
                    // together with the driver found by the session's make and model.
                    HashMap map = new HashMap<>();
                    ArrayList connections = new ArrayList<>();
                    connections.add(connection);
                    session.initialize(map, connections,
                            DriverRegistry.findDriver(session.getMake(), session.getModel()));
                    callback.onResult(PrintResult.success());
                } else {
                    callback.onResult(PrintResult.failure(8, ""));
                }
                return;
            }
        }
    }

    /**
     * Runs on the executor. It collects driver handles for the configured search addresses and
     * name, classifies the result for analytics and posts the list to the main thread. The list is
     * posted even after a caught exception or OutOfMemoryError, in which case it may be empty.
     */
    private void searchPrintersNow(PrintConfig config, String filters, ListCallback callback) {
        List list = new ArrayList();
        try {
            list.addAll(DriverRegistry.findDriverHandles(application, settings.getSearchAddresses(),
                    settings.getSearchName(), config));
            String status = "ok";
            // The status depends only on the first entry. For example, a GENERIC first handle logs
            // "only_generic" even if later entries are specific drivers.
            if (list.isEmpty()) {
                status = "not_found";
            } else if (((Pair) list.get(0)).getSecond() == DriverType.GENERIC) {
                status = "only_generic";
            } else if (((Pair) list.get(0)).getSecond() == DriverType.LINKED) {
                status = "ok_soft";
            }
            // The config's model, title, language and command are logged as make, model, device id
            // and description. Null values are replaced with empty strings.
            String make = config.getModel();
            if (make == null) {
                make = "";
            }
            String model = config.getTitle();
            if (model == null) {
                model = "";
            }
            String deviceId = config.getLanguage();
            if (deviceId == null) {
                deviceId = "";
            }
            String description = config.getCommand();
            if (description == null) {
                description = "";
            }
            AnalyticsLogger.logDriverFind(application, status, filters, new AnalyticsLogger
                    .DriverInfo(make, "", model, "", deviceId, description));
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        } catch (OutOfMemoryError e) {
            AnalyticsLogger.recordException(e);
        }
        mainHandler.post(() -> callback.onResult(list));
    }

    /**
     * The search is queued behind any dispatch work already waiting on the single executor thread.
     */
    public void searchPrinters(String filters, PrintConfig customDriver, ListCallback callback) {
        executor.execute(() -> searchPrintersNow(customDriver, filters, callback));
    }

    /**
     * The session is removed and then re-added at index 0, so the list holds it once, most recent
     * first. Passing null clears the default without adding a null entry.
     */
    public void setDefaultPrinter(PrintSession session) {
        printers.remove(session);
        if (session != null) {
            printers.add(0, session);
        }
        defaultPrinter = session;
        PrinterStorage.saveCurrentPrinter(application, session);
        PrinterStorage.saveRecentPrinters(application, printers);
    }

    /**
     * The new session gets this manager's settings, preferences, error callback and
     * persistPrinters. createJob itself does not add the session to the list.
     */
    public PrintSession createJob(int connectionType, Set identifiers, String url, String serial, String name) {
        return new PrintSession(connectionType, identifiers, url, serial, name,
                settings, preferences, callback, this::persistPrinters);
    }

    public PrintSession getDefaultPrinter() {
        return defaultPrinter;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List getPrinters() {
        return printers;
    }

    public PrintPreferences getPreferences() {
        return preferences;
    }

}
