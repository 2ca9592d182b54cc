/*
 * Raw HashSet subclass with no added members; duplicates are dropped and order is unspecified.
 */
package jp.brisalor.cam.config;

import java.util.HashSet;

public class MemoList extends HashSet {
}
