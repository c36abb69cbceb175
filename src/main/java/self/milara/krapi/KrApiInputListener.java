/*
 * Two input callbacks, onAddOk and onChoicer, neither of which takes arguments.
 */
package self.milara.krapi;

public interface KrApiInputListener {
    void onAddOk();
    void onChoicer();
}
