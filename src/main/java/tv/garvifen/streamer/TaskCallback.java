package tv.garvifen.streamer;

/**
 * inherit from this instead Task when interested in result data
 *
 * @param <T> data type to return on perform
 */
public abstract class TaskCallback<T> implements Task {
    
    public void perform() {
    }
    
    public void error(String errorMsg) {
    }
    
    /**
     * Receives the result. The inherited perform() and error do nothing unless overridden.
     */
    public abstract void perform(T result);
}
