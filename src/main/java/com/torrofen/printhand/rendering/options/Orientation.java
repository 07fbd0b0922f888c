/*
 * The page orientation setting, stored under the key "orientation", with auto, portrait and
 * landscape choices.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.R;

import java.util.ArrayList;
import java.util.List;

public class Orientation extends Option {
  
  private static final List<String> VALUES = new ArrayList<String>();
  private static final List<Integer> LABEL_RES = new ArrayList<Integer>();
  static {
    // List order sets each choice's index, so values and labels must be added in pairs. Index 0 is
    // "auto", which is what an option started at index 0 gets.
    VALUES.add("auto");
    LABEL_RES.add(R.string.option_page_orientation_auto);
    VALUES.add("portrait");
    LABEL_RES.add(R.string.option_page_orientation_portrait);
    VALUES.add("landscape");
    LABEL_RES.add(R.string.option_page_orientation_landscape);
  }
  
  public Orientation(Context context) {
    super(context, "orientation", R.string.option_page_orientation, 
        VALUES, LABEL_RES);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Lets Parcel.readList in the renderer rebuild this subclass; the fields come back through
   * Option's Parcel constructor.
   */
  public static final Parcelable.Creator<Orientation> CREATOR =
      new Parcelable.Creator<Orientation>() {
    public Orientation createFromParcel(Parcel in) {
        return new Orientation(in);
    }

    public Orientation[] newArray(int size) {
        return new Orientation[size];
    }
};
  
  protected Orientation(Parcel in) {
      super(in);
  }
  
}
