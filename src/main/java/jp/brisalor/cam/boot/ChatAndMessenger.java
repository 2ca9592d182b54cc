/*
 * Entry point that forwards its arguments unchanged to Bootstrap.main.
 */
package jp.brisalor.cam.boot;

public class ChatAndMessenger {

	public static void main(String[] args) {
		Bootstrap.main(args);
	}

}
