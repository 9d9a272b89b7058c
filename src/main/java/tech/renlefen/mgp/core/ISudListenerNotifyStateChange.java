/*
 * Result of a state change: JSON data on success, or a code and a message.
 */
package tech.renlefen.mgp.core;

public interface ISudListenerNotifyStateChange {

    void onSuccess(String dataJson);

    void onFailure(int retCode, String retMsg);
}
