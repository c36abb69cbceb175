/*
 * Callbacks for a session's progress: next, tick, success, stopped attempts, completion.
 */
package self.milara.krapi;

public interface KrApiCheckerListener {
    void onNext(KrApiSession krApiSession);
    void onSessionSuccess();
    void onComplete();
    void onTick(KrApiSession krApiSession);
    void onStopAttempts();
}
