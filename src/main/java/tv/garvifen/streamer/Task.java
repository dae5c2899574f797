/*
 * Queued unit of work: perform runs it, error receives a failure message.
 */
package tv.garvifen.streamer;

public interface Task {
    
    void perform();
    void error(String errorMsg);
    
}
