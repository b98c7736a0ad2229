/*
 * Declares the native entry points of the client: create a client id, send a function tagged with
 * an event id, receive events into parallel arrays with a timeout, execute a function
 * synchronously, and install a log handler capped at a maximum verbosity.
 */
package it.ixterix.tdnative;

import it.ixterix.jni.TdApi;

public class NativeClient {
    protected static native int createNativeClient();
    protected static native void nativeClientSend(int nativeClientId, long eventId, TdApi.Function function);
    protected static native int nativeClientReceive(int[] clientIds, long[] eventIds, TdApi.Object[] events, double timeout);
    protected static native TdApi.Object nativeClientExecute(TdApi.Function function);
    protected static native void nativeClientSetLogMessageHandler(int maxVerbosityLevel, LogMessageHandler logMessageHandler);
    public interface LogMessageHandler {
        void onLogMessage(int verbosityLevel, String message);
    }
}
