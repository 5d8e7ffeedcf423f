/*
 * Builds a table indexed by Proxy.Type ordinal for switch statements: DIRECT maps to 1 and HTTP to
 * 2, while other types stay 0. A NoSuchFieldError leaves that slot at 0.
 */
package app.net.call;

import java.net.Proxy;

public abstract class ProxyTypeSwitchMap {
    public static final int[] $SwitchMap$java$net$Proxy$Type;

    static {
        int[] ordinals = new int[Proxy.Type.values().length];
        try {
            ordinals[Proxy.Type.DIRECT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[Proxy.Type.HTTP.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$java$net$Proxy$Type = ordinals;
    }
}
