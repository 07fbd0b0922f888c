/*
 * A source that callers can open as a stream over a part's loaded bytes.
 */
package mailclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * The loaded content of a message part (decoded from its transfer encoding).
 */
public interface MessageBody {

	InputStream getInputStream() throws IOException;
}
