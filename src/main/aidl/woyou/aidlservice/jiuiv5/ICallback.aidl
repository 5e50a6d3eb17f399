package woyou.aidlservice.jiuiv5;

// The printer service reports the result of a command through this callback.
interface ICallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
