package jp.brisalor.cam.config;

import java.awt.Color;
import java.util.LinkedHashMap;

/**
 * Label name to colour; keeps insertion order and adds no members.
 */
public class LabelMap extends LinkedHashMap<String, Color>{
}
