/*
 * Robolectric shadow that makes service-intent validation do nothing, so the app can start and
 * stop services with implicit intents.
 */
package cn.hi8;

import android.content.Intent;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric's ShadowContextImpl.validateServiceIntent throws "Service Intent must be explicit" for
 * any intent without component/package, regardless of targetSdkVersion. Real Android only does that
 * for targetSdkVersion >= 21. This shadow restores the pre-Lollipop behaviour.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class LenientServiceIntentShadow extends ShadowContextImpl {
    /**
     * An empty body lets an intent with neither component nor package reach the service instead of
     * throwing.
     */
    @Override
    protected void validateServiceIntent(Intent service) {
        // accept implicit intents (targetSdkVersion 8)
    }
}
