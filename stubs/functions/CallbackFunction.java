// Stand-in for the webview plugin's callback for a Dart answer (not served): the callers ignore the answer.
package functions;

public final class CallbackFunction {
    public CallbackFunction(int kind) {
    }

    public Object invoke(Object result) {
        return null;
    }
}
