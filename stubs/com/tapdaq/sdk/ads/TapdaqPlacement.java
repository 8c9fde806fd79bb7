// Stand-in for the Tapdaq SDK (ad mediation service): a placement tag (the stand-in serves every
// creative type on it).
package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.List;

public class TapdaqPlacement {
    private final String tag;

    private TapdaqPlacement(String tag) {
        this.tag = tag;
    }

    public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag) {
        return new TapdaqPlacement(tag);
    }

    public String getTag() {
        return tag;
    }
}
