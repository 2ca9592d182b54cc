/*
 * Stand-in for org.atilika.kuromoji.Tokenizer (kuromoji 0.7, not served by any package registry):
 * a thin adapter over its successor com.atilika.kuromoji.ipadic.Tokenizer, which is. Only the
 * members CAMUtil.convertAlphabet calls.
 */
package org.atilika.kuromoji;

import java.util.ArrayList;
import java.util.List;

public class Tokenizer {
	private final com.atilika.kuromoji.ipadic.Tokenizer tokenizer = new com.atilika.kuromoji.ipadic.Tokenizer();

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		public Tokenizer build() {
			return new Tokenizer();
		}
	}

	public List<Token> tokenize(String text) {
		List<Token> list = new ArrayList<Token>();
		for (com.atilika.kuromoji.ipadic.Token t : tokenizer.tokenize(text)) {
			list.add(new Token(t));
		}
		return list;
	}
}
