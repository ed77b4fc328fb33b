/*
 * Accumulates an order-sensitive SHA-256 and record count over strings, so two passes over records
 * can be compared.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class RecordDigest {

	private final MessageDigest digest;
	private long count;

	RecordDigest() {
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	void append(String record) {
		digest.update(record.getBytes(StandardCharsets.UTF_8));
		// The zero byte separates records, so "ab","c" and "a","bc" hash differently.
		digest.update((byte) 0);
		count++;
	}

	void verifyMatches(RecordDigest other, String message) throws IOException {
		// digest() resets both objects, so each pair is compared once.
		if (count != other.count || !MessageDigest.isEqual(digest.digest(), other.digest.digest())) {
			throw new IOException(message);
		}
	}

}
