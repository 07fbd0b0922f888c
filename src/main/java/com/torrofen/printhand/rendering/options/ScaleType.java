/*
 * The scaling setting, saved under the key "scaleType", with the values "crop" and "inside".
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.R;

import java.util.ArrayList;
import java.util.List;

public class ScaleType extends Option {

  private static final List<String> VALUES = new ArrayList<String>();
  private static final List<Integer> LABEL_RES = new ArrayList<Integer>();
  static {
    // Values and label resources are matched by position, so "crop" at index 0 pairs with the
    // outside-scale label.
    VALUES.add("crop");
    LABEL_RES.add(R.string.option_scale_outside);
    VALUES.add("inside");
    LABEL_RES.add(R.string.option_scale_inside);
  }

  public ScaleType(Context context) {
    super(context, "scaleType", R.string.option_scale, 
        VALUES, LABEL_RES);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Parcel uses this to rebuild a ScaleType from the data Option wrote. The lists come back as new
   * lists, not the shared static ones.
   */
  public static final Parcelable.Creator<ScaleType> CREATOR =
      new Parcelable.Creator<ScaleType>() {
    public ScaleType createFromParcel(Parcel in) {
        return new ScaleType(in);
    }

    public ScaleType[] newArray(int size) {
        return new ScaleType[size];
    }
  };

  protected ScaleType(Parcel in) {
      super(in);
  }

}
