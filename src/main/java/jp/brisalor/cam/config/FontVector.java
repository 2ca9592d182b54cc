/*
 * Raw Vector subclass with no added members; its inherited methods are synchronized.
 */
package jp.brisalor.cam.config;

import java.util.Vector;

public class FontVector extends Vector{
}
