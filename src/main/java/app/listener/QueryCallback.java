package app.listener;

/**
 * Progress and outcome of an asynchronous request.
 */
public interface QueryCallback {
    void onStart();

    void onFinish();

    void onSuccess(Object response);

    void onError(Object response);

    void onCancel(Object response);

    void onTimeout(Object response);
}
