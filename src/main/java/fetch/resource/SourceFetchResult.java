/*
 * Holds a decoded image, its MIME type and the source it came from; ResourceFetcher returns it for
 * resources that are not XML. It compares, hashes and prints by value over these three fields.
 */
package fetch.resource;

import decode.DataSource;
import decode.DecodedImage;

import lang.Intrinsics;

public final class SourceFetchResult implements FetchResult {

    private final DecodedImage data;
    private final DataSource dataSource;
    /**
     * May be null: hashCode maps a null type to 0 and equals compares it with areEqual, so a null
     * type is handled consistently.
     */
    private final String mimeType;

    public SourceFetchResult(DecodedImage decodedImage, String str, DataSource dataSource) {
        this.data = decodedImage;
        this.mimeType = str;
        this.dataSource = dataSource;
    }


    public final DataSource getDataSource() {
        return this.dataSource;
    }

    public final DecodedImage getData() {
        return this.data;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceFetchResult)) {
            return false;
        }
        SourceFetchResult sourceFetchResult = (SourceFetchResult) obj;
        // Results are equal when data and mimeType match by value and dataSource is the same enum
        // constant.
        return Intrinsics.areEqual(this.data, sourceFetchResult.data) && Intrinsics.areEqual(this.mimeType, sourceFetchResult.mimeType) && this.dataSource == sourceFetchResult.dataSource;

    }

    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31, the same fields equals
        // compares, so equal results hash alike.
        int iHashCode = this.data.hashCode() * 31;
        String str = this.mimeType;
        return ((iHashCode + (str == null ? 0 : str.hashCode())) * 31) + this.dataSource.hashCode();
    }

    public String toString() {
        return "SourceFetchResult(source=" + this.data + ", mimeType=" + this.mimeType + ", dataSource=" + this.dataSource + ')';
    }
}
