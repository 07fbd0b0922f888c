/*
 * Callback for one print job. The job reports start, then startPage and setPageProgress for each
 * page, then startSending, finishSending, and finally finish with the result and page counts.
 * isCancelled lets the job learn of a cancel. Implementers write only the six abstract steps and
 * isCancelled. Every other method is a default that forwards to one of them, so a driver can call
 * whichever name it uses.
 */
package com.torrofen.printservice;

import com.torrofen.intentapi.Result;

/**
 * Follows one print job through a driver: preparing, each page, sending, and the end result.
 * The caller that starts the job implements the six steps; the drivers report each step under
 * several names, which all lead to these.
 */
public interface JobMonitor {

	/** The job starts: pages are being prepared. */
	void start();

	/** Page {@code page} (0-based) is being prepared or sent. */
	void startPage(int page);

	/** Page {@code page} is {@code progress} percent done. */
	void setPageProgress(int page, int progress);

	/** The driver starts sending data to the printer. */
	void startSending();

	/** The driver has handed all data to the printer. */
	void finishSending();

	/** The job ended with {@code result}; {@code printed} of {@code pages} pages were sent. */
	void finish(Result result, int pages, int printed);

	/**
	 * The only question a driver asks the monitor; true means the job is to stop.
	 */
	boolean isCancelled();

	/**
	 * Other spellings of the cancel question; both give isCancelled's answer.
	 */
	default boolean isCanceled() { return isCancelled(); }
	default boolean needCancel() { return isCancelled(); }

	/**
	 * All of these lead to start, so calling two of them, for example begin and then onPrepare,
	 * reports the start twice.
	 */
	default void begin() { start(); }
	default void beginPrint() { start(); }
	default void startJob() { start(); }
	default void startPrinting() { start(); }
	default void startPreparing() { start(); }
	default void startingPrintJob() { start(); }
	default void jobStarted() { start(); }
	default void onStart() { start(); }
	default void onJobStart() { start(); }
	default void onPrintStart() { start(); }
	default void onPrepare() { start(); }
	default void prepare() { start(); }
	default void preparing() { start(); }
	/**
	 * reset does nothing beyond calling start.
	 */
	default void reset() { start(); }

	/**
	 * These forward the page number unchanged, so it stays 0-based. setCurrentPage and
	 * setCurrentItem also count as a page start each time they are called.
	 */
	default void pageStarted(int page) { startPage(page); }
	default void onPageStart(int page) { startPage(page); }
	default void preparePage(int page) { startPage(page); }
	default void startingPage(int page) { startPage(page); }
	default void setCurrentPage(int page) { startPage(page); }
	default void setCurrentItem(int page) { startPage(page); }

	/**
	 * sendingPage also lands here, so progress while sending is reported as page progress with the
	 * same page and percent.
	 */
	default void onPageProgress(int page, int progress) { setPageProgress(page, progress); }
	default void pageProgress(int page, int progress) { setPageProgress(page, progress); }
	default void setProgress(int page, int progress) { setPageProgress(page, progress); }
	default void sendingPage(int page, int progress) { setPageProgress(page, progress); }

	/**
	 * connecting counts as the start of sending, so no separate connecting step reaches the
	 * monitor.
	 */
	default void connecting() { startSending(); }
	default void onSending() { startSending(); }
	default void onSendingStart() { startSending(); }
	default void sending() { startSending(); }
	default void sendingPages() { startSending(); }
	default void sendingStarted() { startSending(); }

	/**
	 * The no-argument finish and its twins end only the sending step. The job's end comes from
	 * finish(Result, int, int), and Java picks between the same-named methods by their arguments.
	 */
	default void finish() { finishSending(); }
	default void finishJob() { finishSending(); }
	default void finishingPrintJob() { finishSending(); }
	default void jobSent() { finishSending(); }
	default void onPagesSent() { finishSending(); }
	default void onSendingDone() { finishSending(); }
	default void sendingFinished() { finishSending(); }

	/**
	 * These keep the argument order result, pages, printed, so finished(r, 5, 3) reports 3 of 5
	 * pages sent.
	 */
	default void finishJob(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void finished(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void finishing(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void finishingPrintJob(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void jobFinished(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void notifyFinished(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void onFinish(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void onJobFinish(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void onJobFinished(Result result, int pages, int printed) { finish(result, pages, printed); }
	default void setResult(Result result, int pages, int printed) { finish(result, pages, printed); }
}
