// Stand-in for the Weex engine of the uni-app host: what the host hands a new component.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    public final String ref;
    public final String componentType;

    public BasicComponentData(String ref, String componentType) {
        this.ref = ref;
        this.componentType = componentType;
    }
}
