/*
 * Runs one browse of shared printers through the printers manager's manual discovery and turns its
 * callbacks into handler messages for a screen. A stack of opened server names (parents) picks the
 * host of each search. browse, open and goUp all end in run, which destroys the previous discovery
 * handle before starting a new one with the current domain, login and password. The discovery
 * answers through onStart, onPrintersFound, onAccountsFound, onAuthRequired and onFinish, which
 * refill the shared copy-on-write lists and post messages; onAuthRequired blocks its thread on a
 * latch until authorize answers. browse must come first, since run does nothing until it has set a
 * context.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torrofen.intentapi.Result;
import com.torrofen.printhand.App;
import com.torrofen.printservice.Account;
import com.torrofen.printservice.DiscoverHandle;
import com.torrofen.printservice.ManualDiscoverCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeSMB;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The browse of Windows shared printers for the older printer screens, on the older engine's
 * search by address (PrintersManager.discoverManual): at the top it lists the printers every
 * computer of the network shares to anyone, and as servers the computers that want a login; a
 * server opened asks for a login (message 5, answered by {@link #authorize}) and lists its
 * printers. The screen's handler is told: 1 when a search starts, 0 with the printers found (a list
 * of Printer), 4 with the servers (a list of ServerEntry), then 2 when it ended well or 3 with the
 * Result when it failed.
 */
public class SmbSearch implements ManualDiscoverCallback {

    /**
     * The what codes of the messages send posts: MSG_PRINTERS and MSG_SERVERS carry a fresh list
     * as obj, MSG_FAILED the Result, and the others null.
     */
    public static final int MSG_PRINTERS = 0;
    public static final int MSG_STARTED = 1;
    public static final int MSG_FINISHED = 2;
    public static final int MSG_FAILED = 3;
    public static final int MSG_SERVERS = 4;
    public static final int MSG_AUTH_REQUIRED = 5;

    /** The last browse of the run, or null before the first one. */
    public static SmbSearch current;

    /** A computer (or workgroup) of the browse that can be opened. */
    public static class ServerEntry {
        /**
         * onAccountsFound, the only code shown that fills servers, always passes false for
         * workgroup, and open copies domain into the search's domain.
         */
        public final String name;
        public final String domain;
        public final boolean workgroup;

        public ServerEntry(String name, String domain, boolean workgroup) {
            this.name = name;
            this.domain = domain;
            this.workgroup = workgroup;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // Lets a list adapter that shows items by toString display the computer's name.
            return name;
        }
    }

    /**
     * Read once per send, so a handler swapped in by setHandler is used from the next message on;
     * null drops messages.
     */
    private volatile Handler handler;
    private Context context;
    /**
     * Copy-on-write lists, so the getters' copies and the callbacks' clear-and-refill can overlap
     * without a ConcurrentModificationException.
     */
    private final List<Printer> printers = new CopyOnWriteArrayList<>();
    private final List<ServerEntry> servers = new CopyOnWriteArrayList<>();
    /**
     * The last entry is the host searched; an empty stack means the whole network (host null).
     */
    private final List<String> parents = new CopyOnWriteArrayList<>();
    private DiscoverHandle task;
    /**
     * Sent with every discoverManual call; open and goUp clear login and password so a login given
     * for one server is not reused for the next, while domain stays until another server is
     * opened.
     */
    private String login;
    private String password;
    private String domain;
    /**
     * Non-null only while onAuthRequired waits; authAnswered records whether authorize gave a
     * login (true) or cancelled (false).
     */
    private CountDownLatch authLatch;
    private boolean authAnswered;

    public SmbSearch(Handler handler) {
        this.handler = handler;
    }

    /**
     * Also keeps the instance in current, where other code can reach it and reattach a handler
     * with setHandler.
     */
    public static SmbSearch create(Handler handler) {
        current = new SmbSearch(handler);
        return current;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public List<Printer> getPrinters() {
        return new ArrayList<>(printers);
    }

    public List<ServerEntry> getServers() {
        return new ArrayList<>(servers);
    }

    /** How many of the servers listed are workgroups (the engine's browse lists computers only). */
    public int getWorkgroupCount() {
        int count = 0;
        for (ServerEntry server : servers) {
            if (server.workgroup) {
                count++;
            }
        }
        return count;
    }

    /** The servers opened, from the top down; empty at the top of the browse. */
    public List<String> getParents() {
        return new ArrayList<>(parents);
    }

    /** Starts the browse again from the level shown now. */
    public SmbSearch browse(Context context) {
        // Keeps the application context, which run casts to App to reach the printers manager;
        // with an empty stack the search covers the whole network.
        this.context = context.getApplicationContext();
        run(parents.isEmpty() ? null : parents.get(parents.size() - 1));
        return this;
    }

    /** Opens a server: its printers are listed once a login is given. */
    public void open(ServerEntry server) {
        // Pushed before run so that onAccountsFound can recognise the opened server among the
        // accounts by comparing it with the top of the stack.
        parents.add(server.name);
        domain = server.domain;
        // The first search of a server goes without a login; if the server wants one,
        // MSG_AUTH_REQUIRED follows.
        login = null;
        password = null;
        run(server.name);
    }

    /** Back to the level above (the top shows the whole network again). */
    public void goUp() {
        // At the top the stack stays empty and the network is searched again.
        if (!parents.isEmpty()) {
            parents.remove(parents.size() - 1);
        }
        login = null;
        password = null;
        run(parents.isEmpty() ? null : parents.get(parents.size() - 1));
    }

    /**
     * The answer to message 5: the login to use, or null (cancel) to give up this server. A search
     * waiting for a password goes on with it.
     */
    public void authorize(String login, String password) {
        // Stored first, so either the waiting search or a new run picks them up.
        this.login = login;
        this.password = password;
        CountDownLatch latch = authLatch;
        // A search blocked in onAuthRequired is released rather than restarted; a null login makes
        // it return null. With no waiting search, the opened server is searched again with the
        // login, and a cancel does nothing more.
        if (latch != null) {
            authAnswered = login != null;
            latch.countDown();
        } else if (login != null && !parents.isEmpty()) {
            run(parents.get(parents.size() - 1));
        }
    }

    /**
     * A printer shared as {@code path} by the computer {@code host}, set by hand: it is added to the
     * printers of the browse (the handler gets the list, then 2). Returns OK, or the failure (also
     * sent as 3) when the address is not usable.
     */
    public Result addPrinter(String path, String host, String login, String password) {
        // An empty host or path sends MSG_FAILED and returns the failure without touching the
        // list.
        if (host == null || host.length() == 0 || path == null || path.length() == 0) {
            Result result = Result.DISCOVER_ERROR;
            result.setType(com.torrofen.intentapi.ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE);
            send(MSG_FAILED, result);
            return result;
        }
        String address = "smb://" + host + "/" + path;
        Printer printer = new Printer(3);
        printer.title = path;
        printer.model = path;
        printer.online = true;
        printer.capabilities = new Hashtable<String, String>();
        printer.description = "\\\\" + host + "\\" + path;
        // An empty login is passed as null; the transport's id also becomes the printer's id.
        TransportTypeSMB transport = new TransportTypeSMB(address, null, login != null && login.length() > 0 ? login : null, password);
        printer.id.add(transport.getId());
        printer.addTransportType(transport);
        // The printer added by hand joins the found ones, but the next onStart or onPrintersFound
        // clears it.
        printers.add(printer);
        send(MSG_PRINTERS, new ArrayList<>(printers));
        send(MSG_FINISHED, null);
        return Result.OK;
    }

    private void run(String host) {
        if (context == null) {
            return;
        }
        if (task != null) {
            task.destroy();
        }
        // A null host searches the top of the network.
        task = ((App) context).getPrintersManager().discoverManual(this, domain, login, password, host);
        task.start();
    }

    @Override
    public void onStart() {
        // Cleared before MSG_STARTED, so the getters return empty lists while a new search runs.
        printers.clear();
        servers.clear();
        send(MSG_STARTED, null);
    }

    @Override
    public void onPrintersFound(List<PrinterBase> found) {
        // Keeps only Printer instances and drops other PrinterBase kinds.
        List<Printer> list = new ArrayList<>();
        for (PrinterBase printer : found) {
            if (printer instanceof Printer) {
                list.add((Printer) printer);
            }
        }
        printers.clear();
        printers.addAll(list);
        send(MSG_PRINTERS, list);
    }

    @Override
    public void onAccountsFound(List<Account> accounts) {
        // An opened server that shows up among the accounts asks for MSG_AUTH_REQUIRED instead of
        // being listed again.
        boolean opened = !parents.isEmpty();
        List<ServerEntry> list = new ArrayList<>();
        for (Account account : accounts) {
            if (opened && account.getTitle().equals(parents.get(parents.size() - 1))) {
                // the server opened wants a login
                send(MSG_AUTH_REQUIRED, null);
                continue;
            }
            list.add(new ServerEntry(account.getTitle(), account.getDomain(), false));
        }
        // Example: with server "pc1" opened and accounts [pc1], only MSG_AUTH_REQUIRED is sent and
        // the previous servers stay in place.
        if (!list.isEmpty()) {
            servers.clear();
            servers.addAll(list);
            send(MSG_SERVERS, list);
        }
    }

    @Override
    public String onAuthRequired() {
        // Blocks the discovery's thread until authorize counts down; if this ran on the handler's
        // own thread, message 5 could not be handled while it waits.
        authLatch = new CountDownLatch(1);
        authAnswered = false;
        send(MSG_AUTH_REQUIRED, null);
        try {
            authLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Cleared in every case, so a later authorize starts a new search instead of counting
            // down a finished latch.
            authLatch = null;
        }
        // Only the password is returned; the login stays in its field for later runs.
        return authAnswered ? password : null;
    }

    @Override
    public void onFinish(Result result) {
        // A null result counts as success.
        if (result == null || result == Result.OK) {
            send(MSG_FINISHED, null);
        } else {
            send(MSG_FAILED, result);
        }
    }

    private void send(int what, Object obj) {
        Handler target = handler;
        if (target != null) {
            Message message = target.obtainMessage(what, obj);
            target.sendMessage(message);
        }
    }
}
