/*
 * Checked error whose message the request classes show as a toast.
 */
package self.milara.krapi;

public class KrApiException extends Exception {
	public KrApiException(String detailMessage) {
		super(detailMessage);
	}
}
