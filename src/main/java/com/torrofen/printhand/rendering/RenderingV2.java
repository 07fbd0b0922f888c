/*
 * Base for document renderers that a print screen drives. A subclass loads a document, reports its
 * page count and page sizes, builds per-page render tasks and keeps a list of Option objects. Each
 * option value is stored and reloaded by key through an IOptionsManager, and a change fires the
 * refresh listener given to setCallbacks. Only the options, the printable area and the manager
 * travel through a Parcel, so after unparceling setContext must be called again.
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.IOptionsManager;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.options.OptionFactory;
import com.torrofen.printhand.rendering.utils.Library;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RenderingV2 implements Parcelable {

  public interface RenderCallback {
    public void onStart();
    public void onComplete();
    public void onLibrariesNeeded(Library[] libs);
    public void onMessage(String... messages);
  }

  public interface UpdateListener {
    public void onUpdate();    
  }
  
  public static int pageWidth = 612;
  public static int pageHeight = 792;

  protected Context context;
  protected int printableWidth;
  protected int printableHeight;
  protected Rect printableArea;
  protected UpdateListener refreshCallback;
  protected UpdateListener doneCallback;
  /**
   * Null until a subclass or the Parcel constructor creates it; removeOption and hasOption allow
   * null, but addOption does not.
   */
  protected ArrayList<Option> options;
  protected IOptionsManager optionsManager;

  public RenderingV2() {
  }

  public abstract void setListener(RenderCallback listener);

  protected String sourceName;

  /** The document's name as the source screen shows it. */
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  /**
   * The part of the requested page range (0-based, both ends included) that the document has,
   * e.g. 0..100 of a 3-page document gives 0..2.
   */
  public Pair<Integer, Integer> getPageRange(int from, int to) {
    // This only clamps the range. With an empty document last is -1, so 0..5 gives 0..-1, and a
    // range like 4..2 comes back unchanged.
    int last = getPageCount() - 1;
    return Pair.create(Math.max(0, from), Math.min(to, last));
  }

  public void setContext(Context context) {
    // The context is not written to the Parcel, so this is how an unparceled renderer and its
    // options get one back; a null options list or manager is skipped.
    this.context = context;
    if (options != null) {
      for (Option option : options) {
        option.setContext(context);
      }
    }
    if (optionsManager != null) {
      optionsManager.setContext(context);
    }
  }

  public void setCallbacks(UpdateListener refresh, UpdateListener done) {
    this.refreshCallback = refresh;
    this.doneCallback = done;
  }

  public abstract void loadDocument(String url);

  public abstract int getPageCount();

  public abstract Pair<Integer, Integer> getPageSize(int pageIndex, int scaleType);

  public abstract PageSource createRenderTask(int dpi, int pageIndex, int width, int height);

  public void setPrintableArea(int printableWidth, int printableHeight,  Rect printableArea) {
    this.printableWidth = printableWidth;
    this.printableHeight = printableHeight;
    this.printableArea = printableArea;
  }

  public void setOptionsManager(IOptionsManager optionsManager) {
    this.optionsManager = optionsManager;
  }

  public void setOptionValue(Option option, int selected) {
    // Both a manager and setCallbacks must be set first, or this throws a NullPointerException.
    // The index is saved before the refresh listener fires, so a redraw sees the new value.
    option.setSelectedIndex(selected);
    optionsManager.saveOption(option);
    refreshCallback.onUpdate();
  }

  public abstract List<Option> getOptions();

  /**
   * Try to remove option from list.
   * @param optionKey Option.getKey()
   * @return Was option removed or not
   */
  protected boolean removeOption(String optionKey) {
    if (options != null) {
      for (Iterator<Option> iterator = options.iterator(); iterator.hasNext();) {
        if (iterator.next().getKey().equals(optionKey)) {
          iterator.remove();
          return true;
        }
      }
    }
    return false;    
  }

  protected boolean hasOption(String optionKey) {
    if (options != null) {
      for (Option option : options) {
        if (option.getKey().equals(optionKey)) {
          return true;
        }
      }
    }
    return false;    
  }
  
  /**
   * Add option to list
   * @param optionKey Option.getKey()
   */
  protected void addOption(String optionKey) {
    Option option = OptionFactory.createOption(optionKey, context);
    String value = optionsManager.loadOptionValue(option); 
    // With nothing stored, the first entry in the option's value list becomes the selection.
    if (value == null) {
      option.setSelectedIndex(0);
    } else {
      // A stored value that is not among the option's values makes setSelectedValue set -1, which
      // reads back as no selection.
      option.setSelectedValue(value);
    }
    options.add(option);
  }

  protected File getInternalDir(String path) {
    File dir = context.getFilesDir();
    if (path != null) {
      dir = new File(dir, path);
    }
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }
  
  protected File getExternalDir(String path) {
    File[] roots = {
      Environment.getExternalStorageDirectory(),
      new File("/mnt/sdcard"),
      new File("/mnt/media"),
    };
    String root = null;
    // Takes the first candidate, in the order listed, that exists and can be both read and
    // written; if none does, the fixed "/sdcard" path is used.
    for (File file : roots) {
        if (file.exists() && file.canRead() && file.canWrite()) {
            root = file.getAbsolutePath();
            break;
        }
    }
    if (root == null) {
      root = "/sdcard";
    }
    File dir;
    if (Build.VERSION.SDK_INT >= 8) {
      dir = new File(root);
    } else {
      dir = new File(root + "/PrintService/files");
    }
    if (path != null) {
      dir = new File(dir, path);
    }
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }  

  public static void collectGarbage() {
    // VMRuntime is looked up by reflection. If the class is absent this step is skipped, and a
    // missing method only prints a stack trace; the standard calls below still run either way.
    Class<?> vmRuntimeClass = null;
    try {
        vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
    } catch (ClassNotFoundException cfne) {
    }
    if (vmRuntimeClass != null) {
        try {
            Method getRt = vmRuntimeClass.getMethod("getRuntime", new Class[0]);
            Object vmRt = getRt.invoke(null, new Object[0]);
            Method gc = vmRuntimeClass.getMethod("gcSoftReferences", new Class[0]);
            gc.invoke(vmRt, new Object[0]);
            gc = vmRuntimeClass.getMethod("runFinalizationSync", new Class[0]);
            gc.invoke(vmRt, new Object[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Two more collection passes follow with 100 ms pauses, so the calling thread is blocked for
    // at least 200 ms.
    Runtime.getRuntime().gc();
    Runtime.getRuntime().runFinalization();
    try {
      Thread.sleep(100);
    } catch (Throwable th) {
      th.printStackTrace();
    }
    System.gc();
    try {
      Thread.sleep(100);
    } catch (Throwable th) {
      th.printStackTrace();
    }
    System.gc();
}
  
  public File getCacheDir() {
    File cacheDir;
    // From API level 8 the external cache is used, falling back to the internal cache when it is
    // null; older versions use a path under getExternalDir.
    if (Build.VERSION.SDK_INT >= 8) {
      cacheDir = context.getExternalCacheDir();
      if (cacheDir == null) {
        cacheDir = context.getCacheDir();
      }
    } else {
      cacheDir = new File(getExternalDir(null) + "/PrintHand/cache");
    }    
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    return cacheDir;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
      System.out.println("!! writeToParcel rend");
      // The Parcel constructor below must read in this same order: options, width, height, area,
      // manager. The source name, context and callbacks are not written.
      dest.writeList(options);
      dest.writeInt(printableWidth);
      dest.writeInt(printableHeight);
      dest.writeParcelable(printableArea, flags);
      dest.writeParcelable(optionsManager, flags);
  }

  protected RenderingV2(Parcel in) {
    System.out.println("!! from parcel rend");
      options = new ArrayList<Option>();
      // readList rebuilds each Option through its subclass's CREATOR, so every Option subclass
      // placed in the list needs one.
      in.readList(options, getClass().getClassLoader());
      printableWidth = in.readInt();
      printableHeight = in.readInt();
      printableArea = in.readParcelable(Rect.class.getClassLoader());
      optionsManager = in.readParcelable(IOptionsManager.class.getClassLoader());
  }

  public abstract void render();

}
