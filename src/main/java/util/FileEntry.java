/*
 * Models one explorer row whose type decides its icon, its sort rank and how it compares;
 * fileIcons is indexed by type. Every constructor funnels into the first one. That constructor
 * copies one location into path, id, link and remoteId, resolves TYPE_FILE from the name through
 * getFileType and derives the rank. Later steps only overwrite fields, and setType keeps the rank
 * in step with a changed type. Entries travel between screens as Parcelables, written and read
 * field by field in one fixed order.
 */
package util;

import android.os.Parcel;
import android.os.Parcelable;

import com.hammermill.premium.R;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.printhand.PrintCapabilities;

import org.json.JSONObject;

import java.util.Locale;

/**
 * One row of the older file and cloud explorers: a folder, a file, the link to the parent folder
 * or an Evernote note, notebook or stack. The type says which:
 * {@link #TYPE_FOLDER}, {@link #TYPE_FILE} (a file the app can't print), the printable kinds
 * {@link #TYPE_PDF} to {@link #TYPE_POWERPOINT}, {@link #TYPE_PARENT} and the Evernote kinds.
 * A file given as {@link #TYPE_FILE} gets the kind its name tells.
 */
public class FileEntry implements Parcelable {

    /**
     * The values double as indexes into fileIcons, so a new type needs a matching icon at its
     * position.
     */
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_PDF = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_TEXT = 4;
    public static final int TYPE_HTML = 5;
    public static final int TYPE_WORD = 6;
    public static final int TYPE_EXCEL = 7;
    public static final int TYPE_POWERPOINT = 8;
    public static final int TYPE_PARENT = 9;
    public static final int TYPE_NOTE = 10;
    public static final int TYPE_STACK = 11;
    public static final int TYPE_NOTEBOOK = 12;
    public static final int TYPE_SHARED_NOTEBOOK = 13;

    /** The icon of each type, by type. */
    public static final int[] fileIcons = {
            R.drawable.accounts_ic_folder,
            R.drawable.ic_file_unknown,
            R.drawable.ic_file_pdf,
            R.drawable.ic_image_placeholder,
            R.drawable.ic_file_text,
            R.drawable.ic_file_html,
            R.drawable.ic_file_doc,
            R.drawable.ic_file_xls,
            R.drawable.ic_file_ppt,
            R.drawable.accounts_ic_up,
            R.drawable.icon_document,
            R.drawable.accounts_ic_folder,
            R.drawable.accounts_ic_folder,
            R.drawable.accounts_ic_folder,
    };

    /**
     * Google Drive's folder MIME type, which marks a listing item as a folder.
     */
    private static final String DRIVE_FOLDER_TYPE = "application/vnd.google-apps.folder";

    /** Where the entry is: a file path, a folder's or note's id, or a download address. */
    public String path;
    /**
     * Starts equal to the location; equality and hashing rest on it.
     */
    public String id;
    /**
     * Where the contents are fetched from; a Drive file may leave it null when it offers no
     * download.
     */
    public String link;
    /** The id of the file on its cloud service. */
    public String remoteId;
    public String name;
    /** A second line: size and date of a file, or an error's text. */
    public String description;
    /** The folder a search match was found in, shown above the first match of each folder. */
    public String title;
    /**
     * A TYPE_FILE given to a constructor is replaced by the kind the name tells, when there is
     * one.
     */
    public int type;
    /** Folders (and the parent link) sort before files. */
    public int rank;
    /**
     * Set together with rank, to the same value.
     */
    public int sortOrder;
    /** An icon of the entry's own (a SugarSync folder's icon), shown instead of its type's; 0 for none. */
    public int icon;

    /** An entry whose path, id and link are all {@code location}. */
    public FileEntry(String location, String name, int type) {
        this.path = location;
        this.id = location;
        this.link = location;
        this.remoteId = location;
        this.name = name;
        // E.g. TYPE_FILE with the name "Report.PDF" gives TYPE_PDF; a folder type is kept even if
        // its name has an extension.
        this.type = type == TYPE_FILE ? getFileType(name) : type;
        // Folder-like types (folder, parent, stack and the notebooks) get rank 0, all others 1.
        this.rank = isFolderLike(this.type) ? 0 : 1;
        this.sortOrder = this.rank;
    }

    /** A folder with an icon of its own. */
    public FileEntry(String location, String name, int type, int icon) {
        this(location, name, type);
        this.icon = icon;
    }

    /** A file of the device, described by its size and the date it was last changed. */
    public FileEntry(String path, String name, int type, long size, String date) {
        this(path, name, type);
        // E.g. 1536 bytes and a date d give "1.5 KB, d"; a null or empty date leaves just the
        // size.
        this.description = formatSize(size) + (date != null && date.length() > 0 ? ", " + date : "");
    }

    /** A search match (or a message row, with no path): its path, name and folder. */
    public FileEntry(String path, String name, String folder) {
        this(path, name, TYPE_FILE);
        // Resolved as TYPE_FILE, so the name's extension decides the kind.
        this.title = folder;
    }

    /** The root folder of a cloud service. */
    public FileEntry(String rootId) {
        // The id also serves as the name.
        this(rootId, rootId, TYPE_FOLDER);
    }

    /** A file or folder of a cloud service. */
    public FileEntry(CloudFile file) {
        this(file.getFileId(), file.getFileName(), file.isFolder() ? TYPE_FOLDER : TYPE_FILE);
    }

    /**
     * An item of a Google Drive (v2) file listing: a folder is opened by its id, a file is fetched
     * from its download address, or from its PDF export when it is a Google document.
     */
    public FileEntry(JSONObject item) {
        // A missing id or title becomes an empty string through optString.
        this(item.optString("id"), item.optString("title"), TYPE_FILE);
        if (DRIVE_FOLDER_TYPE.equals(item.optString("mimeType"))) {
            setType(TYPE_FOLDER);
            // A folder is opened by its id, so link is pointed at it.
            link = id;
        } else {
            String download = item.optString("downloadUrl", null);
            JSONObject exportLinks = item.optJSONObject("exportLinks");
            // The PDF export is used only when there is no direct download, and only then is the
            // type forced to PDF.
            if (download == null && exportLinks != null && exportLinks.has("application/pdf")) {
                download = exportLinks.optString("application/pdf");
                setType(TYPE_PDF);
            }
            link = download;
            // A size of -1 marks a missing size and leaves no description; 0 still gives "0 B".
            long size = item.optLong("fileSize", -1);
            description = size >= 0 ? formatSize(size) : null;
        }
    }

    protected FileEntry(Parcel in) {
        // Fields are read in exactly the order that writeToParcel writes them; changing one order
        // without the other mixes up the fields.
        path = in.readString();
        id = in.readString();
        link = in.readString();
        remoteId = in.readString();
        name = in.readString();
        description = in.readString();
        title = in.readString();
        type = in.readInt();
        rank = in.readInt();
        sortOrder = in.readInt();
        icon = in.readInt();
    }

    private void setType(int type) {
        // Keeps rank and sortOrder in step with the new type, as the main constructor does.
        this.type = type;
        this.rank = isFolderLike(type) ? 0 : 1;
        this.sortOrder = this.rank;
    }

    private static boolean isFolderLike(int type) {
        return type == TYPE_FOLDER || type == TYPE_PARENT || type == TYPE_STACK
                || type == TYPE_NOTEBOOK || type == TYPE_SHARED_NOTEBOOK;
    }

    /**
     * The kind of a file by its name's extension, as the built screens tell them
     * ({@link PrintCapabilities#mimeHelper}); {@link #TYPE_FILE} for a kind the app can't print.
     */
    public static int getFileType(String fileName) {
        if (fileName == null) {
            return TYPE_FILE;
        }
        // Only the last dot counts: "a.tar.pdf" gives "pdf", and a name with no dot gives
        // TYPE_FILE.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return TYPE_FILE;
        }
        // Lower-cased with the root locale, so the extension checks see one spelling.
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        PrintCapabilities.MimeTypes types = PrintCapabilities.mimeHelper;
        // The kinds are checked in this order and the first match wins.
        if (types.isPdfExtension(extension)) {
            return TYPE_PDF;
        } else if (types.isImageExtension(extension)) {
            return TYPE_IMAGE;
        } else if (types.isTextExtension(extension)) {
            return TYPE_TEXT;
        } else if (types.isHtmlExtension(extension)) {
            return TYPE_HTML;
        } else if (types.isWordExtension(extension)) {
            return TYPE_WORD;
        } else if (types.isExcelExtension(extension)) {
            return TYPE_EXCEL;
        } else if (types.isPowerPointExtension(extension)) {
            return TYPE_POWERPOINT;
        }
        return TYPE_FILE;
    }

    /** A size in bytes as "512 B", "12 KB" or "3.4 MB". */
    static String formatSize(long size) {
        // Below 1024 the bare byte count is shown, negative sizes included.
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides at least once, then again while the value is 1024 or more and a larger unit is
        // left. TB is the cap, so 2048 TB stays "2048 TB".
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // Below 10 one decimal is kept, and from 10 up the value is rounded: 1536 gives "1.5 KB",
        // and 12800 gives 12.5 and so "13 KB".
        return (value < 10 ? String.format(Locale.ROOT, "%.1f", value) : String.valueOf(Math.round(value))) + " " + units[unit];
    }

    /** The same entry: the same type at the same place. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileEntry)) {
            return false;
        }
        FileEntry other = (FileEntry) o;
        // Compares only whether both entries are folder-like and their ids. A PDF and a text file
        // with one id are equal, while a folder and a file never are.
        return isFolderLike(type) == isFolderLike(other.type)
                && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which agrees with equals since equal entries share an id.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(id);
        dest.writeString(link);
        dest.writeString(remoteId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeInt(rank);
        dest.writeInt(sortOrder);
        dest.writeInt(icon);
    }

    /**
     * Lets the platform rebuild entries from a Parcel through the protected constructor.
     */
    public static final Creator<FileEntry> CREATOR = new Creator<FileEntry>() {
        @Override
        public FileEntry createFromParcel(Parcel in) {
            return new FileEntry(in);
        }

        @Override
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };
}
