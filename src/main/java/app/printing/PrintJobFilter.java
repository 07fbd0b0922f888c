/*
 * Predicate that decides whether a job matches, given its id, start page, result and retry count.
 */
package app.printing;

public interface PrintJobFilter {

    boolean matches(Integer jobId, Integer fromPage, PrintResult result, Integer retryCount);

}
