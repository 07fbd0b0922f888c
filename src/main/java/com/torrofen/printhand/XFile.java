/*
 * Models one entry of a file list (a folder or a file of some kind) with an icon type that indexes
 * iconIds. It is built from JSON file metadata, from a CloudFile, or from explicit values. The
 * mime type or the file-name extension picks the icon type, and FeatureFlags.isSupported() decides
 * whether non-image documents are recognised at all. Instances are Parcelable, so the same fields
 * can be rebuilt on the other side of a Parcel.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.printhand.util.FeatureFlags;
import com.torrofen.printhand.util.Formatter;
import com.hammermill.premium.R;

import org.json.JSONException;
import org.json.JSONObject;

public class XFile implements Parcelable {

	// Indexed by iconType
	public static final int[] iconIds = { 
		R.drawable.icon_folder,
		R.drawable.icon_file_unknown,
		R.drawable.icon_file_image,
		R.drawable.icon_file_pdf,
		R.drawable.icon_file_word,
		R.drawable.icon_file_excel,
		R.drawable.icon_file_txt,
		R.drawable.icon_file_ppt,
		R.drawable.icon_file_hwp,
		R.drawable.icon_up,
		R.drawable.icon_notes,
		R.drawable.icon_notepads,
		R.drawable.icon_notepad,
		R.drawable.icon_notepad,
	};
	
	public int isFile;
	public int iconType;
	public String title;
	public String link;
	public int pageCount;
	public String details;

 	public String thumbnailPath;
	
	public CloudFile cloudFile;
	
	protected XFile() {
		
	}
	
	/**
	 * Any exception, including a missing "title" or "mimeType", is caught and printed, so the
	 * object keeps whatever fields were set before the failure.
	 */
	public XFile(JSONObject json) {
		try {
			title = json.getString("title");
			String mimeType = json.getString("mimeType");

			// An empty mime type gives an unknown file with no link, because the link lookup below
			// runs only when iconType is above 1.
			if (mimeType == null || mimeType.length() <= 0) {
				iconType = 1;
				isFile = 1;
			} else if ("application/vnd.google-apps.folder".equals(mimeType)) {
				iconType = 0;
				isFile = 0;
				link = json.getString("id");
			} else {
				if ("application/pdf".equals(mimeType)) {
					iconType = 3;
				} else if ("application/msword".equals(mimeType) || mimeType.indexOf(".document") >= 0) {
					iconType = 4;
				} else if ("application/vnd.ms-excel".equals(mimeType) || 
						"application/vnd.google-apps.form".equals(mimeType) || 
						mimeType.indexOf("sheet") >= 0) {
					iconType = 5;
				} else if ("text/plain".equals(mimeType)) {
					iconType = 6;
				} else if ("application/vnd.ms-powerpoint".equals(mimeType) || mimeType.indexOf("presentation") >= 0) {
					iconType = 7;
				} else if ("application/vnd.google-apps.drawing".equals(mimeType) || 
						"application/vnd.google-apps.photo".equals(mimeType) || 
						mimeType.indexOf("image") >= 0) {
					iconType = 2;
				} else {
					iconType = 1;
				}
				
				isFile = 1;
			}

			// Only recognised types (above 1) get a link. Folders already have their id, and
			// unknown files keep link null.
			if (iconType > 1) {
				
				try {
					link = json.getString("downloadUrl");
				} catch (JSONException e) {
					// Without a direct download URL, an export link is taken instead: JPEG for
					// images, PDF for every other recognised type. If neither exists, the link
					// stays null.
					try {
						String mimeTypeRequested;
						if (iconType == 2) {
							mimeTypeRequested = "image/jpeg";
						} else {
							mimeTypeRequested = "application/pdf";
						}
						link = json.getJSONObject("exportLinks").getString(mimeTypeRequested);
					} catch (JSONException eee) {
						link = null;
					}
				}
							
				// When the flag check fails, every non-image type is downgraded to an unknown file
				// without a link; images keep theirs.
				if (!FeatureFlags.isSupported()) {
					if (iconType != 2) {
						iconType = 1;
						isFile = 1;
						link = null;
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The link is the cloud file's id, and the icon comes from the file-name extension unless the
	 * entry is a folder.
	 */
	public XFile(CloudFile cloudFile) {
		this.isFile = cloudFile.isFile() ? 1 : 0;
		this.title = cloudFile.getFileName();
		this.link = cloudFile.getFileId();
		if (cloudFile.isFolder()) {
			this.iconType = 0;
		} else {
			this.iconType = getIconTypeByName(title);
		}
		this.cloudFile = cloudFile;
	}
	
	public XFile(String link, String title, String thumbnailPath) {
		this.isFile = 1;
		this.title = title;
		this.link = link;
		this.iconType = getIconTypeByName(title);
		this.thumbnailPath = thumbnailPath;
	}
	
	public XFile(String link, String title, int iconType) {
		this.isFile = iconType;
		this.title = title;
		this.link = link;
		this.iconType = iconType;
	}

	public XFile(String link, String title, int iconType, int pages) {
		this.isFile = iconType;
		this.title = title;
		this.link = link;
		this.iconType = iconType;
		this.pageCount = pages;
	}

	/**
	 * The iconType argument only fills isFile, because the icon is recomputed from the title.
	 * details joins the formatted size and the description with a bullet.
	 */
	public XFile(String link, String title, int iconType, long size, String description) {
		this.isFile = iconType;
		this.title = title;
		this.link = link;
		this.iconType = getIconTypeByName(title);
		details = Formatter.formatSize(size) + " \u2022 " + description;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XFile)) {
			return false;
		}
		XFile file = (XFile) o;
		// Only iconType, title and link are compared; isFile, pageCount, details, thumbnailPath
		// and cloudFile are ignored.
		return (iconType == file.iconType
				&& (title == null ? file.title == null : title.equals(file.title))
				&& (link == null ? file.link == null : link.equals(file.link)));
	}

    /**
     * Uses the text after the last dot, lowercased. "Report.DOCX" gives "docx", which maps to 4
     * when the flag check passes and to 1 when it fails, since only image extensions are checked
     * without it. A null name, a name with no dot, or one ending in a dot ("a.") returns 1.
     */
    public static int getIconTypeByName(String name) {
    	if (name != null) {
	    	int index = name.lastIndexOf('.');
	    	if (index >= 0) {
	    		String extension = name.substring(index + 1).toLowerCase();
	    		if (FeatureFlags.isSupported()) {
		    		if ("pdf".equals(extension)) {
		    			return 3;
		    		} else if ("doc".equals(extension) || "docx".equals(extension)) {
		    			return 4;
		    		} else if ("xls".equals(extension) || "xlsx".equals(extension)) {
		    			return 5;
		    		} else if ("txt".equals(extension)) {
		    			return 6;
		    		} else if ("ppt".equals(extension) || "pptx".equals(extension)) {
		    			return 7;
		    		} else if ("hwp".equals(extension)) {
		    			return 8;
		    		}
	    		}
	    		if ("jpg".equals(extension) || "png".equals(extension) || "gif".equals(extension) || "bmp".equals(extension) || "jpe".equals(extension) || "jpeg".equals(extension)) {
		    		return 2;
		    	}
	    	}
    	}
    	return 1;
    }
    
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	public XFile(Parcel in) {
		isFile = in.readInt();
		iconType = in.readInt();
		title = in.readString();
		link = in.readString();
		details = in.readString();
		thumbnailPath = in.readString();
		pageCount = in.readInt();
		cloudFile = in.readParcelable(CloudFile.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isFile);
		dest.writeInt(iconType);
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(details);
		dest.writeString(thumbnailPath);
		dest.writeInt(pageCount);
		dest.writeParcelable(cloudFile, flags);
	}

	public static final Creator<XFile> CREATOR = new Creator<XFile>() {
		@Override
		public XFile createFromParcel(Parcel in) {
			return new XFile(in);
		}

		@Override
		public XFile[] newArray(int size) {
			return new XFile[size];
		}
	};

}
