/*
 * Stand-in for the CATS client's system configuration resource (see CatsClient).
 */
package jp.co.velralio.advop.cats.resources;

public class Sysconfig {
    private final int mHddConnect;

    public Sysconfig(int hddConnect) {
        mHddConnect = hddConnect;
    }

    /** 1 when the HDD is connected, 0 when not. */
    public int getHddConnect() {
        return mHddConnect;
    }
}
