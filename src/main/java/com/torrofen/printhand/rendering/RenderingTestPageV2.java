/*
 * A stand-alone one-page renderer with no document behind it. It reports one page and, after
 * setListener, offers a scale option and an orientation option. Loading and rendering do nothing,
 * and page sizes and render tasks are null. Only the base class's part is parcelled.
 */
package com.torrofen.printhand.rendering;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.options.Orientation;
import com.torrofen.printhand.rendering.options.ScaleType;

import java.util.ArrayList;
import java.util.List;

public class RenderingTestPageV2 extends RenderingV2 {

	public static final Parcelable.Creator<RenderingTestPageV2> CREATOR = new Parcelable.Creator<RenderingTestPageV2>() {
		@Override
		public RenderingTestPageV2 createFromParcel(Parcel source) {
			return new RenderingTestPageV2(source);
		}

		@Override
		public RenderingTestPageV2[] newArray(int size) {
			return new RenderingTestPageV2[size];
		}
	};

	@Override
	public void loadDocument(String filePath) {
		return;
	}

	@Override
	public void setListener(RenderCallback callback) {
		// Options are built only once, so a later call keeps any selections already changed. They
		// start at preset indexes: 0 for scale and 1 for orientation.
		if (options == null) {
			options = new ArrayList<Option>();
			Option scale = new ScaleType(context);
			scale.setSelectedIndex(0);
			options.add(scale);
			Option orientation = new Orientation(context);
			orientation.setSelectedIndex(1);
			options.add(orientation);
		}
	}

	@Override
	public void render() {
		return;
	}

	@Override
	public int getPageCount() {
		return 1;
	}

	@Override
	public List<Option> getOptions() {
		return options;
	}

	@Override
	public Pair<Integer, Integer> getPageSize(int index, int dpi) {
		// Callers get null here rather than a size pair.
		return null;
	}

	@Override
	public PageSource createRenderTask(int pageIndex, int portraitWidth,
			int landscapeWidth, int dpi) {
		return null;
	}

	public RenderingTestPageV2() {
	}

	protected RenderingTestPageV2(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
