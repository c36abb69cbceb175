/*
 * Stand-in for droidQuery's Function, which no package registry serves: a callback that $.ajax
 * calls on the main thread with its result.
 */
package self.philbrown.droidQuery;

public interface Function {
    void invoke($ $, Object... args);
}
