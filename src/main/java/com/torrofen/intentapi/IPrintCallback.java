/*
 * Declares callbacks for the progress of a print run: start, job and page steps, a cancel poll,
 * and the final Result with the number of jobs left.
 */
package com.torrofen.intentapi;

import android.os.IInterface;

public interface IPrintCallback extends IInterface {

	public void start();
	
	public void finish(Result result, int jobsLeft);

	public boolean needCancel();

	public void startingPrintJob();

	public void preparePage(int page);

	public void sendingPage(int page, int size);

	public void finishingPrintJob();

}
