// Stand-in for the Tapdaq SDK (ad mediation service): the placements the app uses.
package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.Arrays;
import java.util.List;

public class TapdaqConfig {
    List<TapdaqPlacement> placements = Arrays.asList();

    public TapdaqConfig(Context context) {
    }

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        this.placements = Arrays.asList(placements);
        return this;
    }
}
