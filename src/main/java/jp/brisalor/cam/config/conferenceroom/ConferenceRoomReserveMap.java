/*
 * A raw HashMap subclass that adds no members, so it behaves exactly as HashMap.
 */
package jp.brisalor.cam.config.conferenceroom;

public class ConferenceRoomReserveMap extends java.util.HashMap {
}
