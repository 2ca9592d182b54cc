package jp.brisalor.cam.config;

import java.util.HashMap;

/**
 * Raw HashMap subtype with no members of its own, giving a separate type.
 */
public class ObserveStateUserMap extends HashMap{
}
