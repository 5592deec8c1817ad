/*
 * Holds the namespace string "adventure"; the private constructor prevents instances.
 */
package org.synolix.grtpzone.kyori.adventure;

public final class Adventure {
  public static final String NAMESPACE = "adventure";

  private Adventure() {
  }
}
