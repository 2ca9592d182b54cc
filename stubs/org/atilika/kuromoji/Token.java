/*
 * Stand-in for org.atilika.kuromoji.Token (kuromoji 0.7, not served by any package registry):
 * wraps com.atilika.kuromoji.ipadic.Token. Only the member CAMUtil.convertAlphabet calls.
 */
package org.atilika.kuromoji;

public class Token {
	private final com.atilika.kuromoji.ipadic.Token token;

	Token(com.atilika.kuromoji.ipadic.Token token) {
		this.token = token;
	}

	public String getReading() {
		return token.getReading();
	}
}
