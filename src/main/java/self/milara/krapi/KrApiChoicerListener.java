/*
 * Callback interface with a single method that reports completion, taking no arguments.
 */
package self.milara.krapi;

public interface KrApiChoicerListener {
    void onComplete();
}
