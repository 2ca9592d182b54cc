/*
 * Plain data holder for one remote peer: its identity, address, RTP port base and TTL, audio and
 * video switches on both sides, and its PlayerFrame.
 */
package jp.brisalor.cam.jmf.rtp;

public class RTPUser{
	public String userid;	// ipmsg-userKey
	public String userName;
	public String addr;
	public int portBase = 24250;
	public int ttl = 1;
	public boolean audioEnabled = true;
	public boolean videoEnabled = true;
	public boolean localAudioEnabled = true;
	public boolean localVideoEnabled = true;

	public PlayerFrame frame;
}
