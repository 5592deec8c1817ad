/*
 * Declares a package-private marker annotation with no members, retained at runtime so reflection
 * can detect it.
 */
package org.synolix.grtpzone.kyori.adventure.audience;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
@Retention(RetentionPolicy.RUNTIME)
@interface ForwardingAudienceOverrideNotRequired {
}
