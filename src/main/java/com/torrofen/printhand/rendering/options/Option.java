/*
 * A single user-selectable print setting: a key, a title resource, and parallel lists of values
 * and label resources. selectedIndex picks the entry. Subclasses supply the lists, and the context
 * turns resource ids into text.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class Option implements Parcelable {
  private Context context;
  private String key;
  private int titleRes;
  private List<String> values;
  private List<Integer> labelRes;
  /**
   * -1 means nothing is selected; getSelectedValue and getSelectedLabel then return null instead
   * of indexing the lists.
   */
  private int selectedIndex = -1;
  
  public Option() {
  }
  
  protected Option(Context context, String key, int titleRes, List<String> values, List<Integer> labelRes) {
    this.context = context.getApplicationContext();
    this.key = key;
    this.titleRes = titleRes;
    this.values = values;
    this.labelRes = labelRes;
  }
  
  public void setContext(Context context) {
    this.context = context;
  }
  
  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }
  
  public void setSelectedValue(String value) {
    // indexOf gives -1 for a value that is not in the list, which clears the selection.
    this.selectedIndex = values.indexOf(value);
  }
  
  public String getKey() {
    return key;
  }
  
  public String getTitle() {
    return context.getString(titleRes);
  }
  
  public String getSelectedValue() {
    return selectedIndex != -1 ? values.get(selectedIndex) : null; 
  }

  public String getSelectedLabel() {
    return selectedIndex != -1 ? context.getString(labelRes.get(selectedIndex)) : null; 
  }

  public List<String> getValues() {
    return values;
  }

  public String getLabelAt(int index) {
    return context.getString(labelRes.get(index));
  }

  public String getValueAt(int index) {
    return values.get(index);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor reads these back in the same order. The context is not written, so an
    // unparceled option needs setContext before getTitle or any label call.
    dest.writeString(key);
    dest.writeInt(titleRes);
    dest.writeInt(selectedIndex);
    dest.writeStringList(values);
    dest.writeList(labelRes);
  }

  protected Option(Parcel in) {
    key = in.readString();
    titleRes = in.readInt();
    selectedIndex = in.readInt();
    values = in.createStringArrayList();
    labelRes = new ArrayList<Integer>();
    in.readList(labelRes, Integer.class.getClassLoader());
  } 

}
