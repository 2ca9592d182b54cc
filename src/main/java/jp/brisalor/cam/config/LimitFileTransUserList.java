/*
 * Raw ArrayList subclass with no added members; elements are untyped and may repeat.
 */
package jp.brisalor.cam.config;

import java.util.ArrayList;

public class LimitFileTransUserList extends ArrayList{
}
