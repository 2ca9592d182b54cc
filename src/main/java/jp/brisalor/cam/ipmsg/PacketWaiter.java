/*
 * Lets a waiting thread be woken through notification().
 */
package jp.brisalor.cam.ipmsg;

public class PacketWaiter {
    protected boolean notified;
    public synchronized void notification() {
        notified = true;
        notify();
    }
}
