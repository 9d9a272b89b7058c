/*
 * Single-method callback, so a lambda can receive the install result.
 */
package game.download;

import game.download.process.PackageProcessor;

public interface ProcessCallback extends PackageProcessor.Callback {

    void onProcessed(Object installResult);
}
