/*
 * Receives the campaigns that passed filtering, delivered on the main thread.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

public interface EligibilityCallback {
    void onResult(List<Campaign> result);
}
