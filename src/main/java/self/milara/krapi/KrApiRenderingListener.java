/*
 * Callbacks the rendering sends to its host: session closing, chosen examples, progress count,
 * finished HTML and blur removal.
 */
package self.milara.krapi;

public interface KrApiRenderingListener {
    void closeSessionButton();
    void onChoiceExample(String pod_name, String example_field, String example);
    void onChoiceExample(String pod_name, String example_field, String[] examples);
    void onCountProgressBar(int countPods);
    void fullHtmlComplete(String html);
    void removeBlurredClicked();
}
