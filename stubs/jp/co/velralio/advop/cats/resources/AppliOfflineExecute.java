/*
 * Stand-in for the CATS client's answer to an application offline request (see CatsClient).
 */
package jp.co.velralio.advop.cats.resources;

public class AppliOfflineExecute {
    private final int mResult;

    public AppliOfflineExecute(int result) {
        mResult = result;
    }

    /** 0 when the request was accepted. */
    public int getResult() {
        return mResult;
    }
}
