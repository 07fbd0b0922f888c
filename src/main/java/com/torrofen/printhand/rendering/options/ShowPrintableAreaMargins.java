/*
 * A yes/no setting saved under the key "show_pr_area_margins" and labelled as whether to show the
 * printable-area margins.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.R;

import java.util.ArrayList;
import java.util.List;

public class ShowPrintableAreaMargins extends Option {

  private static final List<String> VALUES = new ArrayList<String>();
  private static final List<Integer> LABEL_RES = new ArrayList<Integer>();
  static {
    // "no" is added first, so index 0 means no. The value and label lists must grow together to
    // stay paired.
    VALUES.add("no");
    LABEL_RES.add(R.string.option_show_printable_area_margins_no);
    VALUES.add("yes");
    LABEL_RES.add(R.string.option_show_printable_area_margins_yes);
  }
  
  /**
   * All instances share the static VALUES and LABEL_RES lists, since Option keeps the references
   * it is given.
   */
  public ShowPrintableAreaMargins(Context context) {
    super(context, "show_pr_area_margins", R.string.option_show_printable_area_margins, 
        VALUES, LABEL_RES);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Parcel calls this to recreate the option; the context is not restored and must be set again.
   */
  public static final Parcelable.Creator<ShowPrintableAreaMargins> CREATOR =
      new Parcelable.Creator<ShowPrintableAreaMargins>() {
    public ShowPrintableAreaMargins createFromParcel(Parcel in) {
        return new ShowPrintableAreaMargins(in);
    }

    public ShowPrintableAreaMargins[] newArray(int size) {
        return new ShowPrintableAreaMargins[size];
    }
  };

  protected ShowPrintableAreaMargins(Parcel in) {
      super(in);
  }

}
