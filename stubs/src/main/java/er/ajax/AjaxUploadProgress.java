/* Stand-in for the Project Wonder class er.ajax.AjaxUploadProgress, written from this project's callers. */
package er.ajax;

/**
 * The state of a file upload; a page marks it failed with the reason.
 */
public class AjaxUploadProgress {

    private Exception _failure;

    public AjaxUploadProgress() {
    }

    /** The reason the upload failed, or null. */
    public Exception failure() {
        return _failure;
    }

    public void setFailure(Exception failure) {
        _failure = failure;
    }

    public boolean isFailed() {
        return _failure != null;
    }
}
