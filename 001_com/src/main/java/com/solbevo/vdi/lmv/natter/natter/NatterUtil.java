/*
 * Wraps one existing connection as a ConnectionIterator that hands it out a single time and always
 * reports the given target.
 */
package com.solbevo.vdi.lmv.natter.natter;

public class NatterUtil {


	public static ConnectionIterator singletonConnectionIterator(final String target, final NatterConnection connection) {
		return new ConnectionIterator() {
			protected boolean consumed = false;

			@Override
			public SendableConnection nextConnection() {
				// After the first call every later call returns null, which ends the iteration.
				if (consumed) {
					return null;
				}

				consumed = true;
				return connection;
			}

			@Override
			public String getTarget() {
				return target;
			}};
	}

}
