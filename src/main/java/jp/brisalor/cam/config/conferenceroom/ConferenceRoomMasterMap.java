/*
 * A raw HashMap subclass whose only addition is a no-argument constructor that calls super.
 */
package jp.brisalor.cam.config.conferenceroom;

public class ConferenceRoomMasterMap extends java.util.HashMap {
    public ConferenceRoomMasterMap() {
        super();
    }

}
