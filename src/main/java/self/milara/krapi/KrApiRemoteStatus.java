/*
 * Four values a remote answer's status can take: OK, ERROR, CHOICER, REDIRECTOR.
 */
package self.milara.krapi;

public enum KrApiRemoteStatus {
    OK, ERROR, CHOICER, REDIRECTOR
}
