/*
 * Callback that receives an address string with the UnsatisfiedLinkError raised for it.
 */
package app.printing;

public interface ErrorCallback {

	void onError(String address, UnsatisfiedLinkError link);

}
