/*
 * Connects a preview screen to a document renderer and the currently ready printer, and reports
 * progress to the screen as numbered messages on a Handler. The constructor reads the source from
 * an Intent; setHandler and setContext must come before open, which builds or reuses the renderer,
 * takes the page size from the printer and sets a render listener. Rendering events, layout
 * changes and library downloads are each turned into message codes. The renderer, page size and
 * source details survive parceling, but the handler, context, printer and listener do not, so a
 * restored instance needs setHandler, setContext and open again.
 */
package com.torrofen.printhand.preview.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torrofen.download.Downloader;
import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.rendering.PageSource;
import com.torrofen.printhand.rendering.RendererFactory;
import com.torrofen.printhand.rendering.RenderingV2;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.utils.Library;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DriverContext;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.Profile;
import com.torrofen.printservice.core.Printer;

import java.util.ArrayList;
import java.util.List;

public class Controller implements Parcelable{

	private Handler handler;
	private PrinterBase printer;
	private RenderingV2 renderer;
	private Context context;

	private String sourceName;
	private ContextType jobType;
	private String sourcePath;

	public Rect bounds;

	public int height;
	public int width;

	private RenderingV2.RenderCallback renderListener;

	private boolean ready = false;

	private Pair<Integer, Integer> pageRange;
	
	/**
	 * Posts code 1 only once onStart has set ready, so layout changes found before rendering
	 * starts are dropped rather than sent.
	 */
	private RenderingV2.UpdateListener readyCallback = new RenderingV2.UpdateListener() {
		
		public void onUpdate() {
			if (!ready) return;
			handler.sendEmptyMessage(1);
		}

	};

	private RenderingV2.UpdateListener changeCallback = new RenderingV2.UpdateListener() {

		public void onUpdate() {
			handler.sendEmptyMessage(2);
		}
	};
	
	/**
	 * The older engine's printer reports readiness itself (its device is set up and not failed).
	 * Printing stays blocked while the app is not paid for: the premium check the built app gates
	 * printing with (App.renderSession, as AppPrintService and the older previews use).
	 */
	public boolean isReady() {
		// A PrinterBase that is not a Printer counts as ready, so the result then depends only on
		// the printer being present and the premium check.
		return printer != null && (!(printer instanceof Printer) || ((Printer) printer).isReady()) && !isPrintingBlocked();
	}

	/** Printing is blocked for unpaid users (the premium gate). */
	private static boolean isPrintingBlocked() {
		return !((App) PrintHand.getContext()).getRenderSession().isPremium();
	}

	public boolean hasPrinter() {
		return printer != null;
	}

	public String getPrinterName() {
		return printer != null ? printer.getTitle() : null;
	}

	public String getPrinterAddress() {
		return printer instanceof Printer ? ((Printer) printer).getAddress() : null;
	}

	public String getPrinterLocation() {
		return printer != null ? printer.getDescription() : null;
	}

	public String getPrinterModel() {
		return printer instanceof Printer ? ((Printer) printer).getDeviceModel() : null;
	}

	public Controller(Intent intent){
		IntentParser ir = new IntentParser(intent);
		ir.parse();
		sourceName = ir.getSourceName();
		jobType = ir.getJobType();
		sourcePath = ir.getSourcePath();
	}

	public void setHandler(Handler h){
		this.handler = h;
	}

	public void setContext(Context c){
		// The controller keeps the application context, while the renderer gets the context passed
		// in here; open later gives the renderer the application context again.
		this.context = c.getApplicationContext();
		if (renderer != null)
			renderer.setContext(c);
	}

	public void scanPrinter() {
		// The older engine's current printer, once it has a driver.
		printer = ((App) PrintHand.getContext()).getPrintersManager().getReadyPrinter();
		if (printer != null) {
			printer.selectContext(jobType);
			DriverContext pageFormat = printer.getDriverContext();
			int w = pageFormat.getPaperWidth();
			int h = pageFormat.getPaperHeight();
			Rect b = pageFormat.getPrintableArea();
			// The new size is compared with the stored one before it is overwritten, so code 1 is
			// only posted when the paper size or printable area actually changed.
			if (h != height || w != width || !b.equals(bounds)){
				readyCallback.onUpdate();
			}			
			this.height = h;
			this.width = w;
			this.bounds = b;
		} else {
			this.width = RenderingV2.pageWidth;
			this.height = RenderingV2.pageHeight;
			this.bounds = new Rect(0, 0, width, height);
		}
		// The renderer may not exist yet on a first call, so the page size is stored here and
		// applied once open has created the renderer.
		if (renderer != null)
			renderer.setPrintableArea(width, height, bounds);
		System.out.println("!! scanPrinter");
	}

	public void open() {

		// A renderer restored from a parcel or left over from an earlier open is kept, so its
		// options and state carry over.
		if (renderer == null) {
			// Initialize the renderer
			renderer = RendererFactory.create(sourcePath);
			renderer.setOptionsManager(new OptionsManager(sourcePath));
			renderer.setSourceName(sourceName);
		}

		// Link to the UI
		renderer.setContext(context);
		renderer.setCallbacks(readyCallback, changeCallback);
		
		scanPrinter();

		// Listen for rendering events
		renderListener = new RenderingV2.RenderCallback() {

			public void onStart() {

				ready = true;

				if (printer != null) {
					// Asks the renderer for pages 0 to 100 and keeps the resulting range for the
					// print job: the older engine's printer takes the pages with the job
					// (PrinterBase.print) rather than a range set beforehand.
					Pair<Integer, Integer> range = renderer.getPageRange(0, 100);
					pageRange = range;
				}

				handler.sendEmptyMessage(3);
				
				handler.sendEmptyMessage(10);

				System.out.println("!! pages " + renderer.getPageCount());
			}

			public void onComplete() {
				handler.sendEmptyMessage(4);
				handler.sendEmptyMessage(10);
			}

			public void onMessage(String... message) {
				handler.sendEmptyMessage(5);
				handler.sendEmptyMessage(10);
			}

			public void onLibrariesNeeded(Library[] ls) {
				Message m = handler.obtainMessage(6);
				// The libraries go into the message data under the key "libraries", so the
				// receiver can pass them back to installLibraries.
				Bundle d = new Bundle();
				d.putParcelableArray("libraries", ls);
				m.setData(d);
				handler.sendMessage(m);
				handler.sendEmptyMessage(10);
			}

		};

		// Start the rendering
		handler.sendEmptyMessage(8);
		// Code 8 is posted before the listener is attached, so the handler sees it before any
		// render event.
		renderer.setListener(renderListener);

	}

	public void close(){
		if (renderer != null){
			// RenderingV2.render() ends the rendering and releases the engine.
			renderer.render();
			// Dropping the reference makes the next open create a new renderer from sourcePath.
			renderer = null;
		}
	}

	public void setOption(Option option, int index){
		renderer.setOptionValue(option, index);
	}

	public void setViewport(int width, int height, Rect bounds) {
		this.width = width;
		this.height = height;
		this.bounds = bounds;

		// Code 1 is posted only after rendering has started, and this method needs open to have
		// created the renderer first.
		readyCallback.onUpdate();

		renderer.setPrintableArea(width, height, bounds);
	}

	public void installLibraries(final Library[] libraries) {

		// Downloads run off the calling thread and report only through the handler: code 8 at the
		// start, code 9 with the percent in arg1, code 11 after all succeed and code 12 with a
		// "message" entry on failure. Code 10 is always sent last. With an empty array the
		// messages are just 8, 11 and 10.
		Thread t = new Thread() {

			@Override
			public void run() {
				handler.sendEmptyMessage(8);
				Downloader dm = new Downloader(context, "PH");
				try {
					for (Library lib : libraries) {
						dm.download("lib", lib.name, lib.version, lib.url, lib.fileName,
								new Downloader.ProgressListener() {

									public void onProgress(int progress) {
										System.out
												.println("!! progress " + progress);
										Message m = handler.obtainMessage(9,
												progress, 0);
										handler.sendMessage(m);
									}
								});
						// Each installed version is stored under the library's name right after
						// its download, so the libraries finished before a failure stay recorded.
						PreferenceManager.getDefaultSharedPreferences(context)
								.edit().putString(lib.name, lib.version).commit();
					}
					handler.sendEmptyMessage(11);
				} catch (Exception e) {
					Message m = handler.obtainMessage(12);
					Bundle d = new Bundle();
					d.putString("message", e.getMessage());
					m.setData(d);
					handler.sendMessage(m);
					e.printStackTrace();
				}
				handler.sendEmptyMessage(10);
			}

		};
		t.start();
	}

	public int getPageCount() {
		return renderer.getPageCount();
	}

	public PageSource renderPage(int pageNum, boolean hq) {

		int w = context.getResources().getDisplayMetrics().widthPixels;
		int h = context.getResources().getDisplayMetrics().heightPixels;
		
		// High quality doubles both sides, so a 1080 by 1920 screen gives a 2160 by 3840 task,
		// four times the pixels.
		if (hq) {
			w = 2*w;
			h = 2*h;
		}
		
		return renderer.createRenderTask(pageNum, w, h, 100);
	}

	public List<Option> getOptions(){
		return renderer.getOptions();
	}

	public List<Profile> getPrintJobs() {
		// With no printer an empty, new list is returned rather than null. The older engine's
		// printer offers its jobs as profiles.
		return printer != null ? printer.getProfiles() : new ArrayList<Profile>();
	}

	/**
	 * The pages the renderer reported on start (first and last index), or null before that.
	 */
	public Pair<Integer, Integer> getPageRange() {
		return pageRange;
	}

	// Parcelable

	private Controller(Parcel p){
		renderer = p.readParcelable(RenderingV2.class.getClassLoader());
		height = p.readInt();
		width = p.readInt();
		bounds = p.readParcelable(Rect.class.getClassLoader());
		sourceName = p.readString();
		sourcePath = p.readString();
		jobType = (ContextType) p.readSerializable();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int f) {
		// The printer, handler, context, listener, ready flag and pageRange are not written, so
		// they reset after restore until the screen sets them up again.
		p.writeParcelable(renderer, f);
		p.writeInt(height);
		p.writeInt(width);
		p.writeParcelable(bounds, f);
		p.writeString(sourceName);
		p.writeString(sourcePath);
		p.writeSerializable(jobType);
	}

	public static final Creator<Controller> CREATOR = new Creator(){

		public Controller createFromParcel(Parcel source) {
			return new Controller(source);
		}

		public Controller[] newArray(int size) {
			return new Controller[size];
		}
	};

}
