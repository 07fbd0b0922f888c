/*
 * A Parcelable record of a transferred file, carried as a CloudReceiver broadcast extra.
 */
package cloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of a cloud service a {@link CloudReceiver} hears about: its title and mime type.
 */
public class CloudData implements Parcelable {

	private final String title;
	private final String mimeType;

	public CloudData(String title, String mimeType) {
		this.title = title;
		this.mimeType = mimeType;
	}

	/**
	 * Reads in the same order writeToParcel writes, title then mime type, so the two methods must
	 * change together.
	 */
	protected CloudData(Parcel in) {
		title = in.readString();
		mimeType = in.readString();
	}

	public String getTitle() {
		return title;
	}

	/** The file's mime type ("application/octet-stream" when the service gave none). */
	public String getMimeType() {
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The raw mime type is written, null included, so the default is applied only when it is
		// read through getMimeType.
		dest.writeString(title);
		dest.writeString(mimeType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The creator Android uses to rebuild a CloudData from a parcel, such as the broadcast extra.
	 */
	public static final Creator<CloudData> CREATOR = new Creator<CloudData>() {
		@Override
		public CloudData createFromParcel(Parcel in) {
			return new CloudData(in);
		}

		@Override
		public CloudData[] newArray(int size) {
			return new CloudData[size];
		}
	};
}
