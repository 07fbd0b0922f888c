/*
 * Base of every search. The constructor names the daemon thread after the class; a subclass's run
 * calls super.run first, then runs its discovery under a timer that completes the shared stop
 * deferred. Printers reach the listener through found, either directly or through report and
 * reporter, which drop repeats across the full lists the discoveries resend. Destroy sets the
 * destroyed flag, completes stop and interrupts the thread, and finished sends the end once.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * A search that runs on its own thread for at most {@code timeout} ms. {@link #run} reports the
 * start to the listener (subclasses call it first); {@link #found} passes a printer on,
 * {@link #finished} reports the end. The built discoveries (coroutines) run through
 * {@link #runDiscovery}, which ends them when the time is up or the task is destroyed.
 */
public abstract class DiscoverThread extends Thread implements DiscoverTask {

	protected final Context context;
	protected final int timeout;
	protected final DiscoverListener listener;
	/** Ids of the printers looked for, or null for every printer. */
	protected final Set<String> search;
	/**
	 * Written by destroy on another thread and read by the callbacks, hence volatile; once it is
	 * set, no printer is passed on.
	 */
	protected volatile boolean destroyed;
	/** Completed when the search must end: at the timeout or on {@link #destroy}. */
	protected final CompletableDeferred<Unit> stop = CompletableDeferredKt.CompletableDeferred(null);
	/**
	 * Guarded by the lock of finished.
	 */
	private boolean finishReported;
	/**
	 * Keys of the printers already passed on; synchronized so callbacks on any thread share it.
	 */
	private final Set<String> reported = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

	public DiscoverThread(Context context, int timeout, DiscoverListener listener) {
		this(context, timeout, listener, null);
	}

	public DiscoverThread(Context context, int timeout, DiscoverListener listener, Set<String> search) {
		this.context = context;
		this.timeout = timeout;
		this.listener = listener;
		this.search = search;
		setName(getClass().getSimpleName());
		// A daemon thread does not keep the process alive if a search hangs.
		setDaemon(true);
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.onTaskStarted(getName());
		}
	}

	/** Passes a printer on unless the task was destroyed or the printer is not one looked for. */
	protected void found(PrinterBase printer) {
		if (listener != null && !destroyed && isSearched(printer)) {
			listener.onPrinterFound(printer);
		}
	}

	/**
	 * Passes a printer of a built discovery on when it is new or has changed; the built
	 * discoveries give their whole list again on each change.
	 */
	protected void report(Printer printer) {
		if (printer == null) {
			return;
		}
		StringBuilder key = new StringBuilder();
		// The key joins the ids, title, model and each transport's name and address. A printer
		// whose address changes is passed on again, while the same printer in the next full list
		// is not.
		key.append(printer.id).append('|').append(printer.title).append('|').append(printer.model);
		for (com.torrofen.printservice.core.transporttype.TransportType tt : printer.listTransportTypes) {
			key.append('|').append(tt.getName()).append('=').append(tt.getAddress());
		}
		if (reported.add(key.toString())) {
			found(printer);
		}
	}

	/**
	 * The callback a built discovery gives its whole list to after each change: each item is
	 * reported as the printer {@code toPrinter} makes of it (null is skipped), an error is logged.
	 */
	protected <T> Function2<List<? extends T>, Throwable, Unit> reporter(final java.util.function.Function<T, Printer> toPrinter) {
		return (list, error) -> {
			if (list != null) {
				for (T found : new ArrayList<T>(list)) {
					if (found != null) {
						report(toPrinter.apply(found));
					}
				}
			}
			if (error != null) {
				MemoryUtils.log(getName(), String.valueOf(error));
			}
			return Unit.INSTANCE;
		};
	}

	/** The result of a search that failed with {@code e}: DISCOVER_ERROR of {@code type}, with e's message. */
	protected static Result failure(ResultType type, Exception e) {
		type.setMessage(e.getMessage());
		Result result = Result.DISCOVER_ERROR;
		result.setType(type);
		return result;
	}

	/** Runs a built discovery (see {@link #runDiscovery}), logs its failure and reports the end. */
	protected void discoverAndFinish(Function2<CoroutineScope, Continuation<? super Object>, Object> discovery) {
		try {
			runDiscovery(discovery);
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
		} finally {
			finished();
		}
	}

	/** Whether the printer is one this search looks for. */
	protected boolean isSearched(PrinterBase printer) {
		// A null or empty search set accepts every printer; otherwise one shared id is enough.
		if (search == null || search.isEmpty()) {
			return true;
		}
		for (String id : ((Printer) printer).id) {
			if (search.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/** Reports the end to the listener, once. */
	protected synchronized void finished() {
		if (listener != null && !finishReported) {
			finishReported = true;
			listener.onTaskFinished(getName());
		}
	}

	@Override
	public void destroy() {
		// The destroyed flag is set first so callbacks stop passing printers on. Completing stop
		// ends the discoveries, and the interrupt makes a blocked runBlocking throw
		// InterruptedException.
		destroyed = true;
		stop.complete(Unit.INSTANCE);
		cancel();
		interrupt();
	}

	/** Stops what the task itself runs (sockets, receivers); called by {@link #destroy}. */
	public abstract void cancel();

	/**
	 * Runs a built discovery (a suspending call given the continuation) on this thread until it
	 * returns; see {@link #runUntilStopped}.
	 */
	protected Object runDiscovery(final Function2<CoroutineScope, Continuation<? super Object>, Object> discovery) throws InterruptedException {
		final Object[] result = new Object[1];
		final InterruptedException[] interrupted = new InterruptedException[1];
		runUntilStopped(new Runnable() {
			@Override
			public void run() {
				try {
					// runBlocking throws the checked InterruptedException, which a Runnable can't
					// throw; it is kept here and rethrown after the timer is cancelled.
					result[0] = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, discovery);
				} catch (InterruptedException e) {
					interrupted[0] = e;
				}
			}
		});
		if (interrupted[0] != null) {
			throw interrupted[0];
		}
		return result[0];
	}

	/**
	 * Runs a blocking built discovery on this thread. {@link #stop} is completed after
	 * {@code timeout} ms; the discovery is given {@link #discoveryLimit()} as its own limit so
	 * that it ends through the stop signal.
	 */
	protected void runUntilStopped(Runnable discovery) {
		Timer timer = new Timer(getName() + " timeout", true);
		// Math.max guards the schedule, which rejects a negative delay; a negative timeout stops
		// the search at once.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Completing a stop that destroy already completed has no effect.
				stop.complete(Unit.INSTANCE);
			}
		}, Math.max(timeout, 0));
		try {
			discovery.run();
		} finally {
			// Cancelling the timer keeps it from firing after the task is done; stop may then stay
			// uncompleted.
			timer.cancel();
		}
	}

	/** The limit given to the built discoveries: a second past this task's own. */
	protected long discoveryLimit() {
		// With a timeout of 5000 ms the discoveries get 6000 ms, so the stop at 5000 ends them
		// first; a negative timeout gives 1000.
		return Math.max(timeout, 0) + 1000L;
	}
}
