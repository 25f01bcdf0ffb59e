// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android;

public interface FailureCallback<E> {
    void onFailure(E error);
}
