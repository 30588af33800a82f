package co.com.allevo.gospecialconductor.crouton;

/**
 * Implement to be notified about lifecycle changes in croutons.
 */
public interface LifecycleCallback {

    /**
     * Called when the crouton view is added to the window.
     */
    void onDisplayed();

    /**
     * Called when the crouton is hidden and the view removed from the window.
     */
    void onRemoved();
}
