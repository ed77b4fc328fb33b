// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

/**
 * A view whose lifetime the host manages: before closing it the host asks {@link #isDisposable()},
 * and only then calls {@link #dispose()}.
 */
public interface Disposable {

	/**
	 * Releases what the view holds.
	 */
	void dispose();

	/**
	 * @return true if the view may be closed now
	 */
	boolean isDisposable();
}
