/*
 * Callback that lets fetched data objects tell a screen to refresh.
 */
package fi.dalnovik.client;

public interface UpdateListener {
	public void updateView(String viewName);
	public void delayedUpdate();
}
