/*
 * Raw LinkedHashMap subclass with no added members; iteration follows insertion order.
 */
package jp.brisalor.cam.config;

import java.util.LinkedHashMap;

public class FunctControl extends LinkedHashMap{
}
