/*
 * The setting saved under the key "printableArea", which chooses between fitting to the paper size
 * and fitting to the printable area.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.R;

import java.util.ArrayList;
import java.util.List;

public class Scale extends Option {

  private static final List<String> VALUES = new ArrayList<String>();
  private static final List<Integer> LABEL_RES = new ArrayList<Integer>();
  static {
    // Each value is paired with its label by index; "fit_paper" comes first, so it is index 0.
    VALUES.add("fit_paper");
    LABEL_RES.add(R.string.option_printable_area_fit_to_paper_size);
    VALUES.add("fit_printable_area");
    LABEL_RES.add(R.string.option_printable_area_fit_to_printable_area);
  }

  public Scale(Context context) {
    super(context, "printableArea", R.string.option_printable_area, 
        VALUES, LABEL_RES);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Parcel needs this to recreate a Scale; the fields come back through Option's Parcel
   * constructor.
   */
  public static final Parcelable.Creator<Scale> CREATOR =
      new Parcelable.Creator<Scale>() {
    public Scale createFromParcel(Parcel in) {
        return new Scale(in);
    }

    public Scale[] newArray(int size) {
        return new Scale[size];
    }
  };

  protected Scale(Parcel in) {
      super(in);
  }

}
