/*
 * Turns a Message that carries a web response into a success or error callback on a
 * ResponseListener. Four response types are recognised, and each gets the same check. A header
 * whose e equals 200 passes the whole response object to onSuccess. Any other e is passed to
 * onError as the code. A missing header, or a null message or object, is reported as
 * Integer.MIN_VALUE. Objects of any other type produce no callback at all. A null listener makes
 * every path silent.
 */
package app.net;

import android.os.Handler;
import android.os.Message;

import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseDevList;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;

public class ResponseHandler extends Handler {
    private ResponseListener mListener;

    /**
     * The listener may be null; each callback site below checks for that before calling.
     */
    public ResponseHandler(ResponseListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // The unbraced if/else nesting returns in both inner branches, so nothing below runs for a
        // null message or null obj, whether or not a listener is set.
        if (null == msg || null == msg.obj)
            if (null != mListener) {
                // Integer.MIN_VALUE marks "no usable response" here and again wherever the header
                // is absent, which keeps it apart from the header's e codes.
                mListener.onError(Integer.MIN_VALUE);
                return;
            } else
                return;
        // Each branch casts to its own type only to reach the header field h. A new response type
        // needs its own branch, or it falls through with no callback.
        if (msg.obj instanceof ResponseCommon) {
            ResponseCommon response = (ResponseCommon) msg.obj;
            if (response.h != null) {
                if (response.h.e == 200) {
                    if (null != mListener)
                        mListener.onSuccess(response);
                } else {
                    if (null != mListener)
                        mListener.onError(response.h.e);
                }
            } else {
                if (null != mListener)
                    mListener.onError(Integer.MIN_VALUE);
            }
        } else if (msg.obj instanceof ResponseServer) {
            ResponseServer response = (ResponseServer) msg.obj;
            if (response.h != null) {
                if (response.h.e == 200) {
                    if (null != mListener)
                        mListener.onSuccess(response);
                } else {
                    if (null != mListener)
                        mListener.onError(response.h.e);
                }
            } else {
                if (null != mListener)
                    mListener.onError(Integer.MIN_VALUE);
            }
        } else if (msg.obj instanceof ResponseQueryUserInfo) {
            ResponseQueryUserInfo response = (ResponseQueryUserInfo) msg.obj;
            if (response.h != null) {
                if (response.h.e == 200) {
                    if (null != mListener)
                        mListener.onSuccess(response);
                } else {
                    if (null != mListener)
                        mListener.onError(response.h.e);
                }
            } else {
                if (null != mListener)
                    mListener.onError(Integer.MIN_VALUE);
            }
        }else if (msg.obj instanceof ResponseDevList) {
            ResponseDevList response = (ResponseDevList) msg.obj;
            if (response.h != null) {
                if (response.h.e == 200) {
                    if (null != mListener)
                        mListener.onSuccess(response);
                } else {
                    if (null != mListener)
                        mListener.onError(response.h.e);
                }
            } else {
                if (null != mListener)
                    mListener.onError(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * onSuccess gets the response object itself, which the receiver must cast. onError gets either
     * the header's e value or Integer.MIN_VALUE.
     */
    public interface ResponseListener {

        void onSuccess(Object message);

        void onError(int code);
    }

}
